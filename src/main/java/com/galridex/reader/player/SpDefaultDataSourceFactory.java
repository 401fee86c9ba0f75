/*
 * Passes the context, bandwidth meter and HTTP factory unchanged to DefaultDataSourceFactory and
 * overrides nothing, so its sources behave exactly like the parent's.
 */
package com.galridex.reader.player;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;

/**
 * Makes the data sources of the video player: downloaded files and content URIs are read locally,
 * anything else over HTTP with the given factory. Local reads are reported to the bandwidth meter
 * too.
 */
public class SpDefaultDataSourceFactory extends DefaultDataSourceFactory {

    public SpDefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter,
                                      HttpDataSource.Factory httpDataSourceFactory) {
        // The caller's HTTP factory is reused, so remote reads carry its user agent and default
        // headers.
        super(context, bandwidthMeter, httpDataSourceFactory);
    }
}
