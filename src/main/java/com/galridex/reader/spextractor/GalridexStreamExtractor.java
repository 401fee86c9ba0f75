/*
 * Holds one listener and answers each Extract call asynchronously through it. Only the failure
 * callback is invoked from this class, never the done one.
 */
package com.galridex.reader.spextractor;

import android.os.Handler;
import android.os.Looper;

import com.galridex.reader.spextractor.model.SPMedia;
import com.galridex.reader.spextractor.model.SPMeta;
import com.galridex.reader.spextractor.model.SPSubtitles;

import java.util.List;

/**
 * Resolves the direct stream urls of a hosted video. The video host cannot be reached from this
 * build, so every extraction reports an ExtractorException on the main thread and the callers
 * fall back to their other players, as they do when the host refuses.
 */
public class GalridexStreamExtractor {

    private final ExtractorListner mListener;

    public GalridexStreamExtractor(ExtractorListner listener) {
        mListener = listener;
    }

    /** Extracts without a signed-in account of the video host. */
    public GalridexStreamExtractor useDefaultLogin() {
        // Returns the same extractor so calls can be chained, as in new
        // GalridexStreamExtractor(l).useDefaultLogin().Extract(id).
        return this;
    }

    public void Extract(String videoId) {
        // Because the call is posted, the listener runs after Extract returns, even when Extract
        // is called on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> mListener.onExtractionGoesWrong(
                new ExtractorException("The video host cannot be reached for " + videoId)));
    }

    public interface ExtractorListner {
        void onExtractionGoesWrong(ExtractorException exc);

        void onExtractionDone(List<SPMedia> audioStreams, List<SPMedia> videoStreams, List<SPSubtitles> subtitles, SPMeta meta);
    }
}
