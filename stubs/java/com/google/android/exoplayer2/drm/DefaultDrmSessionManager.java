package com.google.android.exoplayer2.drm;

import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for ExoPlayer 2's DefaultDrmSessionManager (the ExoPlayer library is not served). It
 * cannot be reached: FrameworkMediaDrm.newInstance fails first, as the stand-in supports no DRM.
 */
public final class DefaultDrmSessionManager<T> implements DrmSessionManager<T> {

    public interface EventListener {
    }

    /**
     * Ignores every argument, which ExoPlayer's manager keeps to open sessions.
     */
    public DefaultDrmSessionManager(UUID uuid, FrameworkMediaDrm mediaDrm, HttpMediaDrmCallback callback,
                                    HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler,
                                    EventListener eventListener) {
    }
}
