/*
 * One callback carrying the entry's file name and its new status.
 */
package com.torvevio.mahraganat.komtyndrii;

/**
 * Told of every status change of an AudioCacheMap entry.
 */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.Status status);
}
