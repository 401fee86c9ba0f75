package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;

/**
 * Stand-in for ExoPlayer 2's TrackSelection (the ExoPlayer library is not served): the track that
 * is played from a group.
 */
public interface TrackSelection {

    /**
     * Only the chosen format here; ExoPlayer's TrackSelection also gives the group, indices and
     * bitrate updates.
     */
    Format getSelectedFormat();

    interface Factory {
        /**
         * Selects among the given track indices of the group.
         */
        TrackSelection createTrackSelection(TrackGroup group, int... tracks);
    }
}
