package com.google.android.exoplayer2.metadata;

/**
 * Stand-in for ExoPlayer 2's MetadataOutput (the ExoPlayer library is not served). The stand-in
 * player reads no metadata, so an output gets none.
 */
public interface MetadataOutput {
}
