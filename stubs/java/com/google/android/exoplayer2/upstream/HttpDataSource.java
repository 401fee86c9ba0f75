package com.google.android.exoplayer2.upstream;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ExoPlayer 2's HttpDataSource (the ExoPlayer library is not served): a data source
 * over HTTP, and its factory with the request properties that every source it makes sends.
 */
public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {

        @Override
        HttpDataSource createDataSource();

        RequestProperties getDefaultRequestProperties();
    }

    final class RequestProperties {

        /**
         * Only set and getSnapshot here; ExoPlayer's RequestProperties can also remove and clear
         * entries.
         */
        private final Map<String, String> mProperties = new HashMap<>();

        public synchronized void set(String name, String value) {
            mProperties.put(name, value);
        }

        public synchronized Map<String, String> getSnapshot() {
            return new HashMap<>(mProperties);
        }
    }
}
