package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2's DefaultDataSourceFactory (the ExoPlayer library is not served): makes
 * DefaultDataSources over sources of the base factory. The listener is told of local reads.
 */
public class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context mContext;
    private final TransferListener mListener;
    private final DataSource.Factory mBaseDataSourceFactory;

    /**
     * ExoPlayer also offers a constructor taking a user agent string, which this stub lacks.
     */
    public DefaultDataSourceFactory(Context context, DataSource.Factory baseDataSourceFactory) {
        this(context, null, baseDataSourceFactory);
    }

    public DefaultDataSourceFactory(Context context, TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        mContext = context;
        mListener = listener;
        mBaseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultDataSource(mContext, mListener, mBaseDataSourceFactory.createDataSource());
    }
}
