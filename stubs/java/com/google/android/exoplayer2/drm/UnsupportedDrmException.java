package com.google.android.exoplayer2.drm;

/**
 * Stand-in for ExoPlayer 2's UnsupportedDrmException (the ExoPlayer library is not served).
 */
public final class UnsupportedDrmException extends Exception {

    public static final int REASON_UNSUPPORTED_SCHEME = 1;

    public final int reason;

    public UnsupportedDrmException(int reason) {
        this.reason = reason;
    }
}
