package com.google.android.exoplayer2.audio;

/**
 * Stand-in for ExoPlayer 2's AudioRendererEventListener (the ExoPlayer library is not served). The
 * stand-in player has no audio renderer, so a listener gets no events.
 */
public interface AudioRendererEventListener {
}
