package com.tonyodev.fetch2core;

/**
 * Stand-in for the fetch2core library (not served by any registry): a part of a download. The
 * stand-in downloads each file as one part, so listeners get no blocks.
 */
public interface DownloadBlock {
}
