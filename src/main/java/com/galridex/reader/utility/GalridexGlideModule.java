/*
 * Registers the app with Glide through annotation processing and switches off Glide's scan of
 * AndroidManifest for older module declarations.
 */
package com.galridex.reader.utility;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module: Glide's annotation processor generates GlideApp and GlideRequests in
 * this package from it.
 */
@GlideModule
public final class GalridexGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
