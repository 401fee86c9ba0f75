package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2's ConcatenatingMediaSource (the ExoPlayer library is not served): plays
 * its sources one after another. The stand-in player has a single window, so the list plays as
 * one media whose duration is the sum of the durations (unknown if one is unknown) and whose tracks
 * are the first source's.
 */
public final class ConcatenatingMediaSource implements MediaSource {

    private final MediaSource[] mMediaSources;

    public ConcatenatingMediaSource(MediaSource... mediaSources) {
        mMediaSources = mediaSources;
    }

    @Override
    public Timeline prepareSource() throws IOException {
        long durationMs = 0;
        for (MediaSource mediaSource : mMediaSources) {
            long sourceDurationMs = mediaSource.prepareSource().durationMs;
            durationMs = durationMs == C.TIME_UNSET || sourceDurationMs == C.TIME_UNSET
                    ? C.TIME_UNSET : durationMs + sourceDurationMs;
        }
        return new Timeline(durationMs);
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return mMediaSources[0].getTrackGroups();
    }
}
