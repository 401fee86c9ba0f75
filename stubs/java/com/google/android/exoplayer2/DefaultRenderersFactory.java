package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

/**
 * Stand-in for ExoPlayer 2's DefaultRenderersFactory (the ExoPlayer library is not served). The
 * stand-in player decodes and renders nothing, so the factory builds no renderers.
 */
public class DefaultRenderersFactory {

    public @interface ExtensionRendererMode {
    }

    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    /**
     * All arguments are ignored and no renderers are ever built, unlike the library's factory.
     */
    public DefaultRenderersFactory(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                   @ExtensionRendererMode int extensionRendererMode) {
    }
}
