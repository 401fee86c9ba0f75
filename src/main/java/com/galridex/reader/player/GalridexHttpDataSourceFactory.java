/*
 * Builds DefaultHttpDataSource instances that share one user agent, one optional bandwidth meter
 * and one set of default request properties, all held by the factory.
 */
package com.galridex.reader.player;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

/**
 * Makes the HTTP data sources of the video player: each sends the app's user agent and the
 * default request properties set on this factory, and reports its transfers to the bandwidth
 * meter when there is one.
 */
public class GalridexHttpDataSourceFactory implements HttpDataSource.Factory {

    private final String mUserAgent;
    private final DefaultBandwidthMeter mBandwidthMeter;
    /**
     * The one object that getDefaultRequestProperties returns and that every created source is
     * given; callers add default headers here.
     */
    private final HttpDataSource.RequestProperties mDefaultRequestProperties = new HttpDataSource.RequestProperties();

    public GalridexHttpDataSourceFactory(String userAgent) {
        // With no meter, the transfers of the created sources are not reported.
        this(userAgent, null);
    }

    public GalridexHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        mUserAgent = userAgent;
        mBandwidthMeter = bandwidthMeter;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new DefaultHttpDataSource(mUserAgent, mBandwidthMeter, mDefaultRequestProperties);
    }

    @Override
    public HttpDataSource.RequestProperties getDefaultRequestProperties() {
        return mDefaultRequestProperties;
    }
}
