package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2's DataSource (the ExoPlayer library is not served): reads the bytes of
 * one resource at a time.
 */
public interface DataSource {

    /**
     * Returns the length of the resource, or C.LENGTH_UNSET when it is not known.
     */
    long open(DataSpec dataSpec) throws IOException;

    /**
     * Returns the number of bytes read, or C.RESULT_END_OF_INPUT at the end.
     */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    /**
     * ExoPlayer's DataSource also has getUri, which this stub leaves out.
     */
    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
