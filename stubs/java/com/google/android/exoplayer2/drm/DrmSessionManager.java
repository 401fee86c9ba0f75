package com.google.android.exoplayer2.drm;

/**
 * Stand-in for ExoPlayer 2's DrmSessionManager (the ExoPlayer library is not served).
 */
public interface DrmSessionManager<T> {
}
