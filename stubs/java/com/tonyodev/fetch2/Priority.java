package com.tonyodev.fetch2;

/**
 * Stand-in for the fetch2 library (not served by any registry): queued downloads of higher
 * priority start first.
 */
public enum Priority {
    /**
     * The fetch2 Priority also has LOW, which is missing here.
     */
    NORMAL, HIGH
}
