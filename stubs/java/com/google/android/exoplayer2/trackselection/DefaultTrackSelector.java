package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2's DefaultTrackSelector (the ExoPlayer library is not served). For each
 * video group it keeps the tracks that its parameters allow (the lowest bitrate only, the highest
 * only, or those up to the maximum video bitrate; the lowest one when none is under the maximum)
 * and lets the adaptive factory choose among them. Other groups are not restricted. New parameters
 * make the player select again.
 */
public class DefaultTrackSelector extends MappingTrackSelector {

    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }

    private final TrackSelection.Factory mAdaptiveTrackSelectionFactory;
    private Parameters mParameters = Parameters.DEFAULT;
    private InvalidationListener mListener;

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
        mAdaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
    }

    public void init(InvalidationListener listener) {
        mListener = listener;
    }

    public void setParameters(Parameters parameters) {
        mParameters = parameters;
        if (mListener != null) {
            mListener.onTrackSelectionsInvalidated();
        }
    }

    public TrackSelectionArray selectTracks(TrackGroupArray trackGroups) {
        setCurrentMappedTrackInfo(trackGroups);
        // One selection per track group here; ExoPlayer indexes selections by renderer and leaves
        // null where a renderer gets no group.
        TrackSelection[] selections = new TrackSelection[trackGroups.length];
        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup group = trackGroups.get(i);
            selections[i] = mAdaptiveTrackSelectionFactory.createTrackSelection(group, allowedTracks(group));
        }
        return new TrackSelectionArray(selections);
    }

    private int[] allowedTracks(TrackGroup group) {
        int lowest = 0;
        int highest = 0;
        List<Integer> allowed = new ArrayList<>();
        for (int i = 0; i < group.length; i++) {
            int bitrate = group.getFormat(i).bitrate;
            if (bitrate < group.getFormat(lowest).bitrate) {
                lowest = i;
            }
            if (bitrate > group.getFormat(highest).bitrate) {
                highest = i;
            }
            if (bitrate == Format.NO_VALUE || bitrate <= mParameters.maxVideoBitrate) {
                allowed.add(i);
            }
        }
        // Only video groups are narrowed in this stub; ExoPlayer applies forceLowestBitrate and
        // forceHighestSupportedBitrate to audio tracks as well.
        if (MappedTrackInfo.trackType(group) != C.TRACK_TYPE_VIDEO) {
            allowed.clear();
            for (int i = 0; i < group.length; i++) {
                allowed.add(i);
            }
        } else if (mParameters.forceLowestBitrate || allowed.isEmpty()) {
            return new int[]{lowest};
        } else if (mParameters.forceHighestSupportedBitrate) {
            return new int[]{highest};
        }
        int[] tracks = new int[allowed.size()];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = allowed.get(i);
        }
        return tracks;
    }

    /**
     * Only three fields here; ExoPlayer's Parameters also hold language, video size and other
     * constraints.
     */
    public static final class Parameters {

        public static final Parameters DEFAULT = new ParametersBuilder().build();

        public final int maxVideoBitrate;
        public final boolean forceLowestBitrate;
        public final boolean forceHighestSupportedBitrate;

        private Parameters(int maxVideoBitrate, boolean forceLowestBitrate, boolean forceHighestSupportedBitrate) {
            this.maxVideoBitrate = maxVideoBitrate;
            this.forceLowestBitrate = forceLowestBitrate;
            this.forceHighestSupportedBitrate = forceHighestSupportedBitrate;
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder(this);
        }
    }

    public static final class ParametersBuilder {

        private int mMaxVideoBitrate = Integer.MAX_VALUE;
        private boolean mForceLowestBitrate;
        private boolean mForceHighestSupportedBitrate;

        /**
         * Private here, so builders come only from buildUpon; ExoPlayer's ParametersBuilder has a
         * public no-argument constructor.
         */
        private ParametersBuilder() {
        }

        private ParametersBuilder(Parameters parameters) {
            mMaxVideoBitrate = parameters.maxVideoBitrate;
            mForceLowestBitrate = parameters.forceLowestBitrate;
            mForceHighestSupportedBitrate = parameters.forceHighestSupportedBitrate;
        }

        public ParametersBuilder setMaxVideoBitrate(int maxVideoBitrate) {
            mMaxVideoBitrate = maxVideoBitrate;
            return this;
        }

        public ParametersBuilder setForceLowestBitrate(boolean forceLowestBitrate) {
            mForceLowestBitrate = forceLowestBitrate;
            return this;
        }

        public ParametersBuilder setForceHighestSupportedBitrate(boolean forceHighestSupportedBitrate) {
            mForceHighestSupportedBitrate = forceHighestSupportedBitrate;
            return this;
        }

        public Parameters build() {
            return new Parameters(mMaxVideoBitrate, mForceLowestBitrate, mForceHighestSupportedBitrate);
        }
    }
}
