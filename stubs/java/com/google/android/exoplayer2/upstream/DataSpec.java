package com.google.android.exoplayer2.upstream;

import android.net.Uri;

/**
 * Stand-in for ExoPlayer 2's DataSpec (the ExoPlayer library is not served): what to read.
 */
public final class DataSpec {

    /**
     * Only the URI here; ExoPlayer's DataSpec also carries position, length and flags.
     */
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
