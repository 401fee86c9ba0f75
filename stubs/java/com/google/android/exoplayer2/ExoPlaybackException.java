package com.google.android.exoplayer2;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2's ExoPlaybackException (the ExoPlayer library is not served). The
 * stand-in player decodes nothing, so its only errors are those of loading the media.
 */
public final class ExoPlaybackException extends Exception {

    /**
     * Only source errors exist here, while the library also has renderer and unexpected types.
     */
    public static final int TYPE_SOURCE = 0;

    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    public IOException getSourceException() {
        return (IOException) getCause();
    }
}
