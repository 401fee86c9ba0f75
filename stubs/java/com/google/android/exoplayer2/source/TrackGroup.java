package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

/**
 * Stand-in for ExoPlayer 2's TrackGroup (the ExoPlayer library is not served): tracks that carry
 * the same content, such as the video variants of a stream.
 */
public final class TrackGroup {

    public final int length;
    private final Format[] mFormats;

    public TrackGroup(Format... formats) {
        // ExoPlayer rejects zero formats; this stub allows them.
        mFormats = formats;
        length = formats.length;
    }

    public Format getFormat(int index) {
        return mFormats[index];
    }
}
