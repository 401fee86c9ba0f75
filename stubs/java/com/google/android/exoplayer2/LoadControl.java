package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's LoadControl (the ExoPlayer library is not served), the buffering
 * policy that a player is built with. The stand-in player loads no media samples, so it asks its
 * load control nothing.
 */
public interface LoadControl {
}
