package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2's MediaSource (the ExoPlayer library is not served): the media that the
 * stand-in player is prepared with.
 */
public interface MediaSource {

    /**
     * Reads what the media tells of itself (its duration, its tracks), off the main thread. Fails
     * when the media cannot be read.
     */
    Timeline prepareSource() throws IOException;

    /**
     * The tracks that prepareSource found.
     */
    TrackGroupArray getTrackGroups();
}
