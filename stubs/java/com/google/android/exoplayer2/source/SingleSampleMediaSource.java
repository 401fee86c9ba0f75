package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2's SingleSampleMediaSource (the ExoPlayer library is not served): one
 * side-loaded sample, such as a caption file, as one track of the given format. The stand-in
 * decodes no samples, so it has no need to read the file.
 */
public final class SingleSampleMediaSource implements MediaSource {

    private final Format mFormat;
    private final long mDurationUs;

    /**
     * uri and dataSourceFactory are dropped, where ExoPlayer loads the sample from them.
     */
    public SingleSampleMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Format format, long durationUs) {
        mFormat = format;
        mDurationUs = durationUs;
    }

    @Override
    public Timeline prepareSource() {
        return new Timeline(mDurationUs == C.TIME_UNSET ? C.TIME_UNSET : mDurationUs / 1000);
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return new TrackGroupArray(new TrackGroup(mFormat));
    }
}
