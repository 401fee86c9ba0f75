package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2's TransferListener (the ExoPlayer library is not served): told of the
 * transfers of data sources.
 */
public interface TransferListener {

    void onTransferStart(DataSource source, DataSpec dataSpec);

    void onBytesTransferred(DataSource source, int bytesTransferred);

    void onTransferEnd(DataSource source);
}
