package com.tonyodev.fetch2;

import android.content.Context;

/**
 * Stand-in for the fetch2 library (not served by any registry): how many downloads run at once
 * and how failed connections are retried.
 */
public class FetchConfiguration {

    final Context appContext;
    final int downloadConcurrentLimit;
    final boolean retryOnNetworkGain;
    final int autoRetryMaxAttempts;

    private FetchConfiguration(Builder builder) {
        appContext = builder.mContext;
        downloadConcurrentLimit = builder.mDownloadConcurrentLimit;
        retryOnNetworkGain = builder.mRetryOnNetworkGain;
        autoRetryMaxAttempts = builder.mAutoRetryMaxAttempts;
    }

    public static class Builder {

        private final Context mContext;
        private int mDownloadConcurrentLimit = 1;
        private boolean mRetryOnNetworkGain = false;
        private int mAutoRetryMaxAttempts = 0;

        public Builder(Context context) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            mDownloadConcurrentLimit = Math.max(1, limit);
            return this;
        }

        /** A failed connection waits for the network to come back before it is retried. */
        public Builder enableRetryOnNetworkGain(boolean enabled) {
            mRetryOnNetworkGain = enabled;
            return this;
        }

        public Builder setAutoRetryMaxAttempts(int attempts) {
            mAutoRetryMaxAttempts = Math.max(0, attempts);
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
