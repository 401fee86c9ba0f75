package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2's MergingMediaSource (the ExoPlayer library is not served): plays its
 * sources together, such as a video and its captions. The timeline is the first source's, the
 * tracks are those of all sources.
 */
public final class MergingMediaSource implements MediaSource {

    private final MediaSource[] mMediaSources;

    public MergingMediaSource(MediaSource... mediaSources) {
        mMediaSources = mediaSources;
    }

    @Override
    public Timeline prepareSource() throws IOException {
        Timeline timeline = mMediaSources[0].prepareSource();
        // ExoPlayer fails with IllegalMergeException when the sources differ in period count;
        // nothing is checked here.
        for (int i = 1; i < mMediaSources.length; i++) {
            mMediaSources[i].prepareSource();
        }
        return timeline;
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        List<TrackGroup> trackGroups = new ArrayList<>();
        for (MediaSource mediaSource : mMediaSources) {
            TrackGroupArray sourceGroups = mediaSource.getTrackGroups();
            for (int i = 0; i < sourceGroups.length; i++) {
                trackGroups.add(sourceGroups.get(i));
            }
        }
        return new TrackGroupArray(trackGroups.toArray(new TrackGroup[0]));
    }
}
