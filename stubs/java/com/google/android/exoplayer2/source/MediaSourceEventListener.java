package com.google.android.exoplayer2.source;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2's MediaSourceEventListener (the ExoPlayer library is not served).
 */
public interface MediaSourceEventListener {

    /**
     * ExoPlayer's version also passes load details.
     */
    void onLoadError(IOException error);
}
