package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2's BaseMediaSource (the ExoPlayer library is not served): a source of
 * one URI, read with a data source. By default it only checks that the media can be opened: the
 * stand-in reads no containers, so the duration stays unknown and no tracks are found. A load
 * error goes to the event listener on the event handler's thread.
 */
public abstract class BaseMediaSource implements MediaSource {

    protected final Uri mUri;
    protected final DataSource.Factory mDataSourceFactory;
    private final Handler mEventHandler;
    private final MediaSourceEventListener mEventListener;

    protected BaseMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                              MediaSourceEventListener eventListener) {
        mUri = uri;
        mDataSourceFactory = dataSourceFactory;
        mEventHandler = eventHandler;
        mEventListener = eventListener;
    }

    /**
     * ExoPlayer's prepareSource returns at once and hands the timeline to a listener later; this
     * one blocks the calling thread until the media has been opened.
     */
    @Override
    public final Timeline prepareSource() throws IOException {
        try {
            return load();
        } catch (IOException e) {
            if (mEventHandler != null && mEventListener != null) {
                mEventHandler.post(() -> mEventListener.onLoadError(e));
            }
            throw e;
        }
    }

    protected Timeline load() throws IOException {
        DataSource dataSource = mDataSourceFactory.createDataSource();
        try {
            dataSource.open(new DataSpec(mUri));
        } finally {
            dataSource.close();
        }
        return new Timeline(C.TIME_UNSET);
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return TrackGroupArray.EMPTY;
    }

    /**
     * Reads a small text resource, such as a playlist, whole.
     */
    protected String readText(Uri uri) throws IOException {
        DataSource dataSource = mDataSourceFactory.createDataSource();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            dataSource.open(new DataSpec(uri));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                text.write(buffer, 0, read);
            }
        } finally {
            dataSource.close();
        }
        return text.toString("UTF-8");
    }
}
