package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.C;

/**
 * Stand-in for ExoPlayer 2's MimeTypes (the ExoPlayer library is not served).
 */
public final class MimeTypes {

    public static final String TEXT_VTT = "text/vtt";
    public static final String VIDEO_UNKNOWN = "video/x-unknown";

    private MimeTypes() {
    }

    public static int getTrackType(String mimeType) {
        if (mimeType == null) {
            return C.TRACK_TYPE_UNKNOWN;
        } else if (mimeType.startsWith("video/")) {
            return C.TRACK_TYPE_VIDEO;
        } else if (mimeType.startsWith("audio/")) {
            return C.TRACK_TYPE_AUDIO;
        } else if (mimeType.startsWith("text/")) {
            return C.TRACK_TYPE_TEXT;
        }
        // Any application/ type is unknown here; ExoPlayer maps some, like subtitle formats, to
        // text.
        return C.TRACK_TYPE_UNKNOWN;
    }
}
