package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2's SsMediaSource (the ExoPlayer library is not served). The stand-in
 * only checks that the manifest can be opened; it does not read it.
 */
public final class SsMediaSource extends BaseMediaSource {

    public SsMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
                         DefaultSsChunkSource.Factory chunkSourceFactory, Handler eventHandler,
                         MediaSourceEventListener eventListener) {
        // Drops chunkSourceFactory, which ExoPlayer's SmoothStreaming source uses to load media
        // chunks.
        super(manifestUri, manifestDataSourceFactory, eventHandler, eventListener);
    }
}
