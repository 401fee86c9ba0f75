package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's Timeline (the ExoPlayer library is not served): the stand-in player
 * plays one window, so its timeline is the media's duration, or C.TIME_UNSET when the media does
 * not tell it (a live stream, or a file whose container the stand-in does not read).
 */
public final class Timeline {

    public final long durationMs;

    public Timeline(long durationMs) {
        this.durationMs = durationMs;
    }
}
