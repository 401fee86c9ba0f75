package com.tonyodev.fetch2core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the fetch2core library (not served by any registry): string key-value data that
 * travels with a download request.
 */
public class Extras {

    private final Map<String, String> mMap;

    public Extras(Map<String, String> map) {
        mMap = new HashMap<>(map);
    }

    public Map<String, String> getMap() {
        return new HashMap<>(mMap);
    }
}
