/*
 * IntentService that handles one load request at a time on its worker thread. It parses the named
 * file into an AudioCacheMap and registers the map with AudioCacheService unless the service is
 * being destroyed. Every request, whatever its outcome, ends in exactly one local broadcast whose
 * action names that outcome. The filename and merge flag are echoed back so the receiver can match
 * the reply to its request.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a saved AudioCacheMap from private storage by file name, registers it with
 * AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * the file name and the merge-and-delete flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String ACTION_LOADED = "com.torvevio.mahraganat.komtyndrii.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_FILE_NOT_FOUND = "com.torvevio.mahraganat.komtyndrii.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_CANCELLED = "com.torvevio.mahraganat.komtyndrii.AudioCacheLoader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.torvevio.mahraganat.komtyndrii.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set when the service is destroyed; a load still running then ends as CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String sFilename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean bMergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);

        String action;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, sFilename);
            // Checked after the read, so a map loaded during shutdown is not registered; the read
            // itself is not interrupted.
            if (cancelled) {
                action = ACTION_CANCELLED;
            } else {
                AudioCacheService.registerCacheMap(sFilename, map);
                action = ACTION_LOADED;
            }
        } catch (FileNotFoundException e) {
            action = ACTION_FILE_NOT_FOUND;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = ACTION_ERROR;
        }

        Intent result = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, because every category on the intent has
        // to appear in the filter for it to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, sFilename);
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, bMergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
