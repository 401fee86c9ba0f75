package com.tonyodev.fetch2;

/**
 * Stand-in for the fetch2 library (not served by any registry): the networks a download may use.
 */
public enum NetworkType {
    /**
     * Only ALL exists here; the fetch2 NetworkType also has GLOBAL_OFF and WIFI_ONLY.
     */
    ALL
}
