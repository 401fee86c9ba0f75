package com.google.android.exoplayer2.drm;

import java.util.UUID;

/**
 * Stand-in for ExoPlayer 2's FrameworkMediaDrm (the ExoPlayer library is not served). The
 * stand-in player decrypts nothing, so it supports no DRM scheme.
 */
public final class FrameworkMediaDrm {

    private FrameworkMediaDrm() {
    }

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        // In ExoPlayer this succeeds on devices supporting the scheme.
        throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
    }
}
