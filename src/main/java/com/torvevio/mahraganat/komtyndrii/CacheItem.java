/*
 * Holds the state of one cache entry as plain public fields that its users read and write
 * directly.
 */
package com.torvevio.mahraganat.komtyndrii;

/**
 * One entry of an AudioCacheMap: whether the track is kept in the cache, its download or playback
 * status, the path of its file and the playback position stored with the status.
 */
public class CacheItem {
    /**
     * Download states (QUEUED to ERROR, READY when nothing is running) and playback states
     * (PLAYING to STOPPED) of a cache entry.
     */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * false, NONE, "" and 0 are the starting values of a new entry.
     */
    public boolean cached;
    public Status status = Status.NONE;
    /**
     * Starts as "", not null, so an entry with no file never has a null path.
     */
    public String filePath = "";
    public int progress;

    /**
     * A new entry that is not cached, has status NONE and no file.
     */
    public static CacheItem empty() {
        // Same as the constructor; every call returns a new, unshared entry.
        return new CacheItem();
    }
}
