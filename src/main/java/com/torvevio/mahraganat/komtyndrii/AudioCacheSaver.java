/*
 * IntentService that saves an in-memory map. It looks up the map AudioCacheService has registered
 * for the filename, writes it with AudioCacheMap.save, and answers with one local broadcast. It
 * runs in the foreground with a notification it shares with AudioCacheUpdater, and queued requests
 * run one at a time on its worker thread.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground service that writes the AudioCacheMap registered with AudioCacheService under the
 * given file name to that file in private storage, and reports SAVED, CANCELLED or ERROR with the
 * file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String ACTION_SAVED = "com.torvevio.mahraganat.komtyndrii.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "com.torvevio.mahraganat.komtyndrii.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.torvevio.mahraganat.komtyndrii.AudioCacheSaver.broadcast.ERROR";

    /**
     * Differs from AudioCacheUpdater's 1002, so each service posts its own foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Set when the service is destroyed; a save that has not started writing then ends as
     * CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    /**
     * The notification of the cache's foreground services (this one and AudioCacheUpdater).
     */
    static Notification notification(Context context) {
        // On Android 8 and later the audio_cache channel must exist for this notification to be
        // posted.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String sFilename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(sFilename);

        String action;
        // With no registered map there is nothing to write; the request is reported as ERROR and
        // the file is left untouched.
        if (map == null) {
            action = ACTION_ERROR;
        } else if (cancelled) {
            action = ACTION_CANCELLED;
        } else {
            try {
                // cancelled is checked only before this call; a save that has begun writing runs
                // to the end even if onDestroy comes meanwhile.
                map.save(this, sFilename);
                action = ACTION_SAVED;
            } catch (IOException e) {
                action = ACTION_ERROR;
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, sFilename);
        // Unlike the loader's reply, no merge flag is attached; the filename alone identifies the
        // request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
