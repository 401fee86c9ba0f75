package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/**
 * Stand-in for ExoPlayer 2's AdaptiveTrackSelection (the ExoPlayer library is not served): of the
 * given tracks it plays the one with the highest bitrate that fits in three quarters of the
 * estimated bandwidth, or the lowest one when none fits. The choice is made once, when the tracks
 * are selected.
 */
public final class AdaptiveTrackSelection implements TrackSelection {

    private static final float BANDWIDTH_FRACTION = 0.75f;

    private final Format mSelectedFormat;

    /**
     * An empty track list gives a null format here, where ExoPlayer's base selection fails its
     * length check; ExoPlayer also switches tracks during playback.
     */
    private AdaptiveTrackSelection(TrackGroup group, int[] tracks, long bitrateEstimate) {
        Format best = null;
        Format lowest = null;
        for (int track : tracks) {
            Format format = group.getFormat(track);
            if (lowest == null || format.bitrate < lowest.bitrate) {
                lowest = format;
            }
            if (format.bitrate <= bitrateEstimate * BANDWIDTH_FRACTION && (best == null || format.bitrate > best.bitrate)) {
                best = format;
            }
        }
        mSelectedFormat = best != null ? best : lowest;
    }

    @Override
    public Format getSelectedFormat() {
        return mSelectedFormat;
    }

    public static final class Factory implements TrackSelection.Factory {

        private final DefaultBandwidthMeter mBandwidthMeter;

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
            mBandwidthMeter = bandwidthMeter;
        }

        @Override
        public TrackSelection createTrackSelection(TrackGroup group, int... tracks) {
            return new AdaptiveTrackSelection(group, tracks, mBandwidthMeter.getBitrateEstimate());
        }
    }
}
