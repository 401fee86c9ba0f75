package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2's SingleSampleMediaSource (the ExoPlayer library is not served): one
 * side-loaded sample, such as a caption file, as one track of the given format. The stand-in
 * checks that the file can be opened; it decodes no cues.
 */
public final class SingleSampleMediaSource extends BaseMediaSource {

    private final Format mFormat;
    private final long mDurationUs;

    public SingleSampleMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Format format, long durationUs) {
        super(uri, dataSourceFactory, null, null);
        mFormat = format;
        mDurationUs = durationUs;
    }

    @Override
    protected Timeline load() throws IOException {
        super.load();
        return new Timeline(mDurationUs == C.TIME_UNSET ? C.TIME_UNSET : mDurationUs / 1000);
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return new TrackGroupArray(new TrackGroup(mFormat));
    }
}
