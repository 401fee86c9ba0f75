package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2's TrackSelectionArray (the ExoPlayer library is not served): the
 * selection of each track group.
 */
public final class TrackSelectionArray {

    public final int length;
    private final TrackSelection[] mTrackSelections;

    public TrackSelectionArray(TrackSelection... trackSelections) {
        mTrackSelections = trackSelections;
        length = trackSelections.length;
    }

    public TrackSelection get(int index) {
        return mTrackSelections[index];
    }
}
