package com.google.android.exoplayer2.text;

/**
 * Stand-in for ExoPlayer 2's Cue (the ExoPlayer library is not served): one caption text.
 */
public final class Cue {

    /**
     * Only the text is kept in this stub; ExoPlayer's Cue also holds layout fields such as line,
     * position and size.
     */
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
