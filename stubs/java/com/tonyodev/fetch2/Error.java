package com.tonyodev.fetch2;

/**
 * Stand-in for the fetch2 library (not served by any registry): why a download failed.
 */
public enum Error {
    /** The url is not an http(s) url. */
    INVALID_URL,
    /** The server answered with a status other than 200 or 206. */
    REQUEST_NOT_SUCCESSFUL,
    /** The connection failed and the retries ran out. */
    CONNECTION_FAILED,
    /** The target file could not be created or written. */
    FILE_NOT_CREATED
}
