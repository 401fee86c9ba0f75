package com.google.android.exoplayer2.upstream;

import android.content.Context;

import com.google.android.exoplayer2.C;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer 2's DefaultDataSource (the ExoPlayer library is not served): reads
 * content:// and local file URIs itself, and any other URI (http, https) with the base source.
 */
public final class DefaultDataSource implements DataSource {

    private final Context mContext;
    private final TransferListener mListener;
    private final DataSource mBaseDataSource;
    private DataSource mOpenedBaseSource;
    private InputStream mInputStream;

    public DefaultDataSource(Context context, TransferListener listener, DataSource baseDataSource) {
        mContext = context.getApplicationContext();
        mListener = listener;
        mBaseDataSource = baseDataSource;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        if ("content".equals(scheme)) {
            mInputStream = mContext.getContentResolver().openInputStream(dataSpec.uri);
        } else if (scheme == null || "file".equals(scheme)) {
            mInputStream = new FileInputStream(dataSpec.uri.getPath());
        } else {
            mOpenedBaseSource = mBaseDataSource;
            return mBaseDataSource.open(dataSpec);
        }
        if (mInputStream == null) {
            throw new IOException("Cannot open " + dataSpec.uri);
        }
        if (mListener != null) {
            mListener.onTransferStart(this, dataSpec);
        }
        // The length is always unknown for local reads here, and the data spec gives no start
        // position; ExoPlayer's file source returns the remaining length.
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (mOpenedBaseSource != null) {
            return mOpenedBaseSource.read(buffer, offset, readLength);
        }
        int read = mInputStream.read(buffer, offset, readLength);
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (mListener != null) {
            mListener.onBytesTransferred(this, read);
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        if (mOpenedBaseSource != null) {
            mOpenedBaseSource = null;
            mBaseDataSource.close();
        } else if (mInputStream != null) {
            try {
                mInputStream.close();
            } finally {
                mInputStream = null;
                if (mListener != null) {
                    mListener.onTransferEnd(this);
                }
            }
        }
    }
}
