package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * Stand-in for ExoPlayer 2's ExoPlayerFactory (the ExoPlayer library is not served).
 */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /**
     * The player is made on, and reports to, the calling thread, which must have a looper.
     */
    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultRenderersFactory renderersFactory,
                                                    DefaultTrackSelector trackSelector, LoadControl loadControl) {
        // Only the track selector is kept, unlike the library, which uses every argument.
        return new SimpleExoPlayer(trackSelector);
    }
}
