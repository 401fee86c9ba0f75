package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.upstream.HttpDataSource;

/**
 * Stand-in for ExoPlayer 2's HttpMediaDrmCallback (the ExoPlayer library is not served). No DRM
 * session is ever opened by the stand-in (FrameworkMediaDrm supports no scheme), so no licence is
 * requested.
 */
public final class HttpMediaDrmCallback {

    public HttpMediaDrmCallback(String defaultLicenseUrl, HttpDataSource.Factory dataSourceFactory) {
    }

    /**
     * Ignored; ExoPlayer sends these properties with licence requests.
     */
    public void setKeyRequestProperty(String name, String value) {
    }
}
