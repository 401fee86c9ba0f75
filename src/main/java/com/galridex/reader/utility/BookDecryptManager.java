/*
 * A single lazily created manager whose getAsset always answers null, leaving every request to the
 * web view's own loading.
 */
package com.galridex.reader.utility;

import android.webkit.WebResourceResponse;

/**
 * Serves the assets (images, styles) of the downloaded book that is open in the reader to web
 * views such as the image zoomer. A downloaded book's files are encrypted with keys that only the
 * native library holds (see PdfFileDecryptManager), and this build has no such library, so no
 * book is open here: no asset is served and the web view loads the URL itself.
 */
public class BookDecryptManager {

    private static BookDecryptManager sInstance;

    private BookDecryptManager() {
    }

    /**
     * The manager of the book that is open in the reader.
     */
    public static synchronized BookDecryptManager getInstanceForImageZoom() {
        // Creation is synchronized, so concurrent first calls still share one instance.
        if (sInstance == null) {
            sInstance = new BookDecryptManager();
        }
        return sInstance;
    }

    /**
     * The asset of the open book at this URL, or null when it has none.
     */
    public WebResourceResponse getAsset(String url) {
        // The url is not inspected; every call gives null.
        return null;
    }
}
