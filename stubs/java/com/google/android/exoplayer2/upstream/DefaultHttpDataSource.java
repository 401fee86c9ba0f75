package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in for ExoPlayer 2's DefaultHttpDataSource (the ExoPlayer library is not served): reads a
 * resource with HttpURLConnection, sending the user agent and the request properties. A response
 * code outside 2xx fails the open.
 */
public class DefaultHttpDataSource implements HttpDataSource {

    private final String mUserAgent;
    private final TransferListener mListener;
    private final RequestProperties mRequestProperties;
    private HttpURLConnection mConnection;
    private InputStream mInputStream;

    public DefaultHttpDataSource(String userAgent, TransferListener listener, RequestProperties requestProperties) {
        mUserAgent = userAgent;
        mListener = listener;
        mRequestProperties = requestProperties;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // No connect or read timeout is set here, unlike ExoPlayer's 8-second defaults, and no
        // byte range is requested.
        mConnection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        mConnection.setRequestProperty("User-Agent", mUserAgent);
        for (Map.Entry<String, String> property : mRequestProperties.getSnapshot().entrySet()) {
            mConnection.setRequestProperty(property.getKey(), property.getValue());
        }
        int responseCode = mConnection.getResponseCode();
        if (responseCode < 200 || responseCode > 299) {
            close();
            // A plain IOException here; ExoPlayer throws an InvalidResponseCodeException carrying
            // the code and headers.
            throw new IOException("Response code: " + responseCode + " for " + dataSpec.uri);
        }
        mInputStream = mConnection.getInputStream();
        if (mListener != null) {
            mListener.onTransferStart(this, dataSpec);
        }
        int length = mConnection.getContentLength();
        return length < 0 ? C.LENGTH_UNSET : length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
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
        try {
            if (mInputStream != null) {
                mInputStream.close();
                if (mListener != null) {
                    mListener.onTransferEnd(this);
                }
            }
        } finally {
            mInputStream = null;
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
    }
}
