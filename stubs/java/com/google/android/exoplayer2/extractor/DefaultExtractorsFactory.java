package com.google.android.exoplayer2.extractor;

/**
 * Stand-in for ExoPlayer 2's DefaultExtractorsFactory (the ExoPlayer library is not served). The
 * stand-in player reads no containers, so there is nothing to extract with.
 */
public final class DefaultExtractorsFactory {
}
