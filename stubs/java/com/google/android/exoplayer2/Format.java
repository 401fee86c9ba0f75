package com.google.android.exoplayer2;

import com.google.android.exoplayer2.util.MimeTypes;

/**
 * Stand-in for ExoPlayer 2's Format (the ExoPlayer library is not served): what is known of one
 * track, its mime type, bitrate, size and language.
 */
public final class Format {

    public static final int NO_VALUE = -1;
    public static final long OFFSET_SAMPLE_RELATIVE = Long.MAX_VALUE;

    public final String id;
    public final String sampleMimeType;
    public final int bitrate;
    public final int width;
    public final int height;
    public final String language;

    private Format(String id, String sampleMimeType, int bitrate, int width, int height, String language) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.language = language;
    }

    /**
     * A text track. The stand-in keeps the id, mime type, bitrate and language; it reads no
     * samples, so codecs, selection flags, DRM data and the sample offset play no part.
     */
    public static Format createTextSampleFormat(String id, String sampleMimeType, String codecs, int bitrate,
                                                int selectionFlags, String language, Object drmInitData,
                                                long subsampleOffsetUs) {
        return new Format(id, sampleMimeType, bitrate, NO_VALUE, NO_VALUE, language);
    }

    /**
     * A video variant of an adaptive stream, as a playlist lists it.
     */
    public static Format createVideoContainerFormat(String id, int bitrate, int width, int height) {
        // The sample mime type here is always VIDEO_UNKNOWN and no frame rate is kept, whereas the
        // library stores the mime types and frame rate it is given.
        return new Format(id, MimeTypes.VIDEO_UNKNOWN, bitrate, width, height, null);
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + sampleMimeType + ", " + bitrate + ", [" + width + "x" + height + "], "
                + language + ")";
    }
}
