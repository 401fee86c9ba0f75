package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2's DashMediaSource (the ExoPlayer library is not served). The stand-in
 * only checks that the manifest can be opened; it does not read it.
 */
public final class DashMediaSource extends BaseMediaSource {

    public DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
                           DefaultDashChunkSource.Factory chunkSourceFactory, Handler eventHandler,
                           MediaSourceEventListener eventListener) {
        // Drops chunkSourceFactory, which ExoPlayer's DASH source uses to load media segments.
        super(manifestUri, manifestDataSourceFactory, eventHandler, eventListener);
    }
}
