/*
 * Abstract so that each caller supplies onExtractionComplete as its result handler. extract then
 * always answers that handler asynchronously on the main thread, with null files and null meta.
 */
package com.galridex.reader.spextractor2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

/**
 * Second resolver of hosted video streams, keyed by format tag. The video host cannot be reached
 * from this build, so every extraction completes on the main thread with no files (null) and the
 * callers fall back to the hosted player.
 */
public abstract class GalridexExtractor {

    /** The context serves a real extraction only; nothing is fetched here. */
    public GalridexExtractor(Context context) {
    }

    /** Called with the streams by format tag, or null when none could be resolved. */
    public abstract void onExtractionComplete(SparseArray<SpFile> ytFiles, VideoMeta videoMeta);

    public void extract(String url, boolean parseDashManifest, boolean includeWebM) {
        // The url and both flags are ignored; because the call is posted, the handler runs after
        // extract returns.
        new Handler(Looper.getMainLooper()).post(() -> onExtractionComplete(null, null));
    }
}
