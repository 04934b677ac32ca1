/*
 * IntentService that applies one finished download to a named cache map. It uses the map
 * registered in AudioCacheService; failing that, it loads the saved file, or starts a new map at
 * the default size when no file exists. It then marks the KEY entry as cached and DOWNLOADED at
 * PATH and writes the map back. Every reply carries the key; a successful one also passes the
 * path, the autoplay flag and the PendingIntent from the request through unchanged.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service that records a finished download in a cache file that is not the current
 * one: the entry KEY gets the file PATH, the cached flag and status DOWNLOADED, in the map
 * registered under AUDIO_CACHE_FILENAME or else in the saved file, which is then written. Reports
 * SAVED (with the key, path and autoplay extras), CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SAVED = "com.torvevio.mahraganat.komtyndrii.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "com.torvevio.mahraganat.komtyndrii.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.torvevio.mahraganat.komtyndrii.AudioCacheUpdater.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 1002;

    /**
     * Set when the service is destroyed; an update that has not started then ends as CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Reads EXTRA_AUDIO_CACHE_FILENAME, not the EXTRA_FILENAME that the loader and saver use.
        String sFilename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String sKey = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String sPath = intent.getStringExtra(AudioCacheService.EXTRA_PATH);

        String action;
        if (cancelled) {
            action = ACTION_CANCELLED;
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(sFilename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, sFilename);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error: the entry goes into a new map, and save
                        // then creates the file.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // On a registered map these setters change the in-memory instance that
                // AudioCacheService holds; the path is set first so that a status listener already
                // sees it.
                map.setFilePath(sKey, sPath);
                map.setCached(sKey, true);
                map.setStatus(sKey, CacheItem.Status.DOWNLOADED);
                map.save(this, sFilename);
                action = ACTION_SAVED;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                action = ACTION_ERROR;
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_KEY, sKey);
        // The path and autoplay extras go only with SAVED; CANCELLED and ERROR carry only the key.
        if (ACTION_SAVED.equals(action)) {
            result.putExtra(AudioCacheService.EXTRA_PATH, sPath);
            result.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            // getParcelableExtra gives null when the request had no PendingIntent, and that null
            // is passed on unchanged.
            PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            result.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
