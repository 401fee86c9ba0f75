package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2's MappingTrackSelector (the ExoPlayer library is not served): keeps how
 * the last selected track groups map to the player's renderers. The stand-in player has one
 * renderer per track type (video, audio, text), and plays whatever tracks it is given.
 */
public abstract class MappingTrackSelector {

    private MappedTrackInfo mCurrentMappedTrackInfo;

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return mCurrentMappedTrackInfo;
    }

    protected final void setCurrentMappedTrackInfo(TrackGroupArray trackGroups) {
        mCurrentMappedTrackInfo = new MappedTrackInfo(trackGroups);
    }

    public static final class MappedTrackInfo {

        public static final int RENDERER_SUPPORT_NO_TRACKS = 0;
        public static final int RENDERER_SUPPORT_UNSUPPORTED_TRACKS = 1;
        public static final int RENDERER_SUPPORT_PLAYABLE_TRACKS = 3;

        /**
         * A fixed video, audio, text order here; ExoPlayer makes one entry per renderer of the
         * player and maps each group by format support.
         */
        private static final int[] RENDERER_TRACK_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

        public final int length = RENDERER_TRACK_TYPES.length;
        private final TrackGroupArray[] mRendererTrackGroups = new TrackGroupArray[length];

        private MappedTrackInfo(TrackGroupArray trackGroups) {
            for (int renderer = 0; renderer < length; renderer++) {
                List<TrackGroup> groups = new ArrayList<>();
                for (int i = 0; i < trackGroups.length; i++) {
                    if (trackType(trackGroups.get(i)) == RENDERER_TRACK_TYPES[renderer]) {
                        groups.add(trackGroups.get(i));
                    }
                }
                mRendererTrackGroups[renderer] = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
            }
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return mRendererTrackGroups[rendererIndex];
        }

        /**
         * Only NO_TRACKS or PLAYABLE_TRACKS come back here; ExoPlayer also reports unsupported
         * tracks from the renderers' format support.
         */
        public int getTrackTypeRendererSupport(int trackType) {
            for (int renderer = 0; renderer < length; renderer++) {
                if (RENDERER_TRACK_TYPES[renderer] == trackType && mRendererTrackGroups[renderer].length > 0) {
                    return RENDERER_SUPPORT_PLAYABLE_TRACKS;
                }
            }
            return RENDERER_SUPPORT_NO_TRACKS;
        }

        static int trackType(TrackGroup group) {
            return group.length == 0 ? C.TRACK_TYPE_UNKNOWN : MimeTypes.getTrackType(group.getFormat(0).sampleMimeType);
        }
    }
}
