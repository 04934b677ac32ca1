/*
 * Contract through which clients query the cache state of each track, update its flag, status and
 * progress, and start, cancel or delete downloads.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.app.PendingIntent;

/**
 * The audio cache as AudioCacheService offers it to its clients. Entries are keyed by the
 * track's source URI.
 */
public interface AudioCacheManager {
    String getFileKey(String sFilename);

    void setItemFlag(String sFromURI, boolean bValue);

    void setItemStatus(String sFromURI, CacheItem.Status itemStatus);

    void setItemStatusAt(String sFromURI, int atIndex, CacheItem.Status itemStatus);

    void setItemProgress(String sFromURI, int progress);

    boolean startDownload(String sFromURI, boolean bOverwrite, boolean bAutoPlay, PendingIntent autoPlayIntent);

    CacheItem getCacheItem(String sFilename);

    boolean containsItem(String sFilename);

    boolean isCached(String sFilename);

    String getFilePath(String sFilename);

    void cancelDownload(String sFromURI);

    boolean deleteCachedFile(String sFromURI);
}
