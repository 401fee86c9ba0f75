package com.tonyodev.fetch2core;

/**
 * Stand-in for the fetch2core library (not served by any registry): a callback with one result.
 */
public interface Func<T> {
    void call(T result);
}
