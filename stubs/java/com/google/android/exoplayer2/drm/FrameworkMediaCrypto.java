package com.google.android.exoplayer2.drm;

/**
 * Stand-in for ExoPlayer 2's FrameworkMediaCrypto (the ExoPlayer library is not served).
 */
public final class FrameworkMediaCrypto {

    private FrameworkMediaCrypto() {
    }
}
