package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2's ExtractorMediaSource (the ExoPlayer library is not served): a single
 * media file, such as an mp4. The stand-in only checks that it can be opened.
 */
public final class ExtractorMediaSource extends BaseMediaSource {

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory,
                                Handler eventHandler, MediaSourceEventListener eventListener) {
        // Drops extractorsFactory, which ExoPlayer uses to pick the container's extractor.
        super(uri, dataSourceFactory, eventHandler, eventListener);
    }
}
