package com.tonyodev.fetch2;

/**
 * Stand-in for the fetch2 library (not served by any registry): the states of a download.
 */
public enum Status {
    /**
     * The fetch2 Status also has NONE and ADDED, which are missing here.
     */
    QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED
}
