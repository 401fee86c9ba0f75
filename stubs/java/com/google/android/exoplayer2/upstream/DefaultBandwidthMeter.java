package com.google.android.exoplayer2.upstream;

import android.os.SystemClock;

/**
 * Stand-in for ExoPlayer 2's DefaultBandwidthMeter (the ExoPlayer library is not served):
 * estimates the bitrate from the bytes and the time of the transfers it is told of, counting
 * overlapping transfers once. Until it has measured, it estimates 1 Mbit/s.
 */
public final class DefaultBandwidthMeter implements TransferListener {

    private static final long INITIAL_BITRATE_ESTIMATE = 1000000;

    private int mActiveTransfers;
    private long mActiveSinceMs;
    private long mBytes;
    private long mTotalBytes;
    private long mTotalElapsedMs;
    private long mBitrateEstimate = INITIAL_BITRATE_ESTIMATE;

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec) {
        if (mActiveTransfers++ == 0) {
            mActiveSinceMs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, int bytesTransferred) {
        mBytes += bytesTransferred;
    }

    @Override
    public synchronized void onTransferEnd(DataSource source) {
        if (--mActiveTransfers > 0) {
            return;
        }
        mTotalBytes += mBytes;
        mTotalElapsedMs += SystemClock.elapsedRealtime() - mActiveSinceMs;
        mBytes = 0;
        if (mTotalElapsedMs > 0) {
            // A running average over every transfer here; ExoPlayer's meter takes a weighted
            // median of recent samples, so old transfers fade out.
            mBitrateEstimate = mTotalBytes * 8000 / mTotalElapsedMs;
        }
    }

    public synchronized long getBitrateEstimate() {
        return mBitrateEstimate;
    }
}
