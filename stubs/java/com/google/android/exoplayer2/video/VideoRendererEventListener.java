package com.google.android.exoplayer2.video;

/**
 * Stand-in for ExoPlayer 2's VideoRendererEventListener (the ExoPlayer library is not served). The
 * stand-in player has no video renderer, so a listener gets no events.
 */
public interface VideoRendererEventListener {
}
