/*
 * Keeps one current AudioCacheMap of downloaded audio entries and coordinates the helper services
 * that load, save, merge, update and download for it, learning their results only through local
 * broadcasts caught by four inner receivers. Callers start work through onStartCommand actions or
 * through the AudioCacheManager methods of a bound instance; each result updates the current map,
 * the pending-download set, activeDownloadCount and the foreground notification, and is
 * re-broadcast under this class's own public actions. The name fields loadingFileName,
 * savingFileName and queuedFileName stop a second load or save of the same name while one is
 * running. Maps are also kept in a static registry keyed by cache file name, so they outlive any
 * one service instance. lastChangeTime against lastSaveTime decides whether a save is needed when
 * downloads finish or the service ends.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through a LocalBinder; started clients talk to it through
 * intents carrying the ACTION_ and EXTRA_ constants below.
 */
public class AudioCacheService extends Service implements AudioCacheManager
{

    /**
     * Handles broadcasts from AudioCacheLoader, which are either an ordinary load of the current
     * cache file or a merge-and-delete of another file, told apart by EXTRA_MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String sAction = intent.getAction();

            // Every branch ends with return, so an intent is handled by at most one action block.
            if (ACTION_LOADED.equals(sAction))
            {
                String sCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (sCacheFilename != null && sCacheFilename.length() > 0)
                {
                    // Merge mode folds another cache file into the current map and then deletes
                    // that file. It is never tracked in loadingFileName, so it neither blocks nor
                    // is blocked by an ordinary load.
                    boolean bMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (bMergeAndDelete)
                    {
                        boolean bMergeAndDeleted = false;
                        // The current file can't be merged into itself; a merge request naming it
                        // is dropped without a broadcast.
                        if (sCacheFilename.length() > 0 && !sCacheFilename.equals(currentFileName))
                        {
                            // The loaded map is looked up in the static registry by the merged
                            // file's name. If nothing is registered there, nothing is merged,
                            // deleted or broadcast.
                            AudioCacheMap mergedMap = getCacheMap(sCacheFilename);
                            if (mergedMap != null)
                            {
                                // Listeners are attached before the map becomes current, so its
                                // later status changes and deletions reach this instance's
                                // broadcasts.
                                mergedMap.deleteListener = deleteListener;
                                mergedMap.statusListener = statusListener;
                                if (mergedMap != currentCacheMap && currentCacheMap != null)
                                {
                                    // Skipped when the map already is the current one or there is
                                    // no current map, so merge never receives itself or null.
                                    mergedMap.merge(currentCacheMap);
                                }
                                // The merged map now stands under the current file's name. For
                                // example, with current file "a" and merged file "b", the registry
                                // ends with "a" pointing at the merged map and no "b" entry.
                                currentCacheMap = mergedMap;
                                registerCacheMap(currentFileName, currentCacheMap);

                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory, the same place the name refers to
                                // elsewhere.
                                File mergedFile = getFileStreamPath(sCacheFilename);
                                String sMergedPath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists())
                                {
                                    // The delete runs off the receiver thread, and
                                    // FileDeleteCallback drops its result, so a failed delete is
                                    // neither retried nor reported.
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteCallback(AudioCacheService.this, sMergedPath));
                                    task.execute(sMergedPath);
                                }
                                // The persistent not-found flag makes a later mergeAndDelete for
                                // this name return at once, even after the app restarts.
                                markNotFound(AudioCacheService.this, sCacheFilename);
                                if (sCacheFilename.length() > 0 && cacheMaps != null)
                                {
                                    cacheMaps.remove(sCacheFilename);
                                }
                                bMergeAndDeleted = true;
                            }
                        }

                        if (bMergeAndDeleted)
                        {
                            // Bumping the change time marks the merged content as unsaved, so the
                            // next saveCurrentCacheIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(sCacheFilename);
                        }
                    }
                    else
                    {
                        // A LOADED result counts only for the file that is still current; one for
                        // a name the user has switched away from changes nothing, loadingFileName
                        // included.
                        if (sCacheFilename.equals(currentFileName))
                        {
                            // Merging here keeps entries added to the map that was current while
                            // the load was running. loadingFileName is cleared only after this
                            // call, so if the registry has no map for the name, the loadCache
                            // inside switchCache sees the load as still running while
                            // loadingFileName holds this name, and starts no second one.
                            switchCache(sCacheFilename, true);
                            if (sCacheFilename.equals(queuedFileName))
                            {
                                queuedFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(sCacheFilename);

                            loadingFileName = "";
                        }
                    }
                }
                return;
            }

            // A cancel is reported only for the load now in progress; stale cancels for an earlier
            // name are dropped.
            if (ACTION_LOADER_CANCELLED.equals(sAction))
            {
                String sCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (sCacheFilename != null && sCacheFilename.equals(loadingFileName))
                {
                    broadcastCancelled(sCacheFilename);
                    loadingFileName = "";
                }
                return;
            }

            // In merge mode a missing file is only flagged as not found, so it is skipped from
            // then on. In load mode it becomes a generic error, but only for the load in progress.
            if (ACTION_FILE_NOT_FOUND.equals(sAction))
            {
                String sCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean bMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (bMergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, sCacheFilename);
                }
                else if (sCacheFilename != null && sCacheFilename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }

            // Loader errors in merge mode are swallowed without any broadcast or flag, so a later
            // mergeAndDelete for the same name will try again.
            if (ACTION_LOADER_ERROR.equals(sAction))
            {
                String sCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean bMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!bMergeAndDelete && sCacheFilename != null && sCacheFilename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each of the three outcomes clears savingFileName and then
     * starts any queued load, so a queued load never begins while the save for that name is still
     * running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String sAction = intent.getAction();

            // Only the save in progress counts; a result for another name leaves savingFileName
            // and the queue untouched.
            if (ACTION_SAVED.equals(sAction))
            {
                String sCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (sCacheFilename != null && sCacheFilename.equals(savingFileName))
                {
                    // lastSaveTime moves only on success, to the time the save started, so a
                    // change made while it was writing still counts. After a cancelled or failed
                    // save, hasChangedSinceSave stays true and the next saveCurrentCacheIfChanged
                    // tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(sCacheFilename);

                    // Clearing the name lets startSaver accept the next save for the same file.
                    savingFileName = "";

                    // loadCache already clears queuedFileName when it starts that name; the reset
                    // on the next line also clears it when loadCache skips because the same name
                    // is already loading.
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            // A cancelled save leaves lastSaveTime as it was, so hasChangedSinceSave stays true.
            if (ACTION_SAVER_CANCELLED.equals(sAction))
            {
                String sCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (sCacheFilename != null && sCacheFilename.equals(savingFileName))
                {
                    broadcastCancelled(sCacheFilename);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
                return;
            }

            // No return follows because this is the last block; an unknown action simply falls
            // through.
            if (ACTION_SAVER_ERROR.equals(sAction))
            {
                String sCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
                if (sCacheFilename != null && sCacheFilename.equals(savingFileName))
                {
                    broadcastError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. The downloader receiver starts that updater for downloads
     * tagged with a cache file that is no longer current. Here the key extra holds the source URI,
     * not a cache file name.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String sAction = intent.getAction();

            // A saved update counts as a finished download: it fires autoplay, settles the pending
            // set and activeDownloadCount, and broadcasts DOWNLOADED.
            if (ACTION_UPDATER_SAVED.equals(sAction))
            {
                String sFromURI = intent.getStringExtra(EXTRA_KEY);
                if (sFromURI != null && sFromURI.length() > 0)
                {
                    String sToPath = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay runs before the pending bookkeeping, so playback can begin before
                    // the save and the stopForeground that may follow.
                    boolean bAutoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (bAutoPlay)
                    {
                        // A cancelled PendingIntent throws CanceledException on send; that is
                        // ignored, and the download is still reported.
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null)
                        {
                            try
                            {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                                // Ignore
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches; only a URI still in the pending
                    // set also lowers the active count.
                    if (isPendingDownload(sFromURI))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(sFromURI);
                            if (pendingDownloads.isEmpty())
                            {
                                // The set is nulled when empty; isPendingDownload and
                                // addPendingDownload both accept null, so null and empty mean the
                                // same.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(sFromURI, sToPath);

                        // The count is clamped at zero, so an extra terminal event can't push it
                        // negative. Reaching zero saves unsaved changes and leaves the foreground,
                        // removing the download notification.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveCurrentCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(sFromURI, sToPath);
                    }
                }
                return;
            }

            // Updater cancel and error settle the counters the same way as success but broadcast
            // nothing and fire no autoplay.
            if (ACTION_UPDATER_CANCELLED.equals(sAction))
            {
                String sCacheFilename = intent.getStringExtra(EXTRA_KEY);
                if (sCacheFilename != null && sCacheFilename.length() > 0 &&
                        isPendingDownload(sCacheFilename))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(sCacheFilename);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveCurrentCacheIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            // Mirrors the cancel block; a URI not in the pending set is ignored.
            if (ACTION_UPDATER_ERROR.equals(sAction))
            {
                String sCacheFilename = intent.getStringExtra(EXTRA_KEY);
                if (sCacheFilename != null && sCacheFilename.length() > 0 &&
                        isPendingDownload(sCacheFilename))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(sCacheFilename);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveCurrentCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event counts when it is tagged with the current cache
     * file name or when the current map already has the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String sAction = intent.getAction();

            // The tag is the currentFileName that startDownload or cancelDownload put on the
            // request, not the file that is current now. For example, a download started under "a"
            // that finishes after a switch to "b" arrives with bCurrentMap false.
            String sCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean bCurrentMap = sCacheFilename != null && sCacheFilename.equals(currentFileName);

            if (ACTION_DOWNLOADER_DOWNLOADING.equals(sAction))
            {
                String sFromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (sFromURI == null || sFromURI.length() == 0)
                {
                    return;
                }
                // An event for the current file is applied even when the map has no entry for the
                // URI yet.
                if (bCurrentMap || currentCacheMap.contains(sFromURI))
                {
                    String sToPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // The URI is added to the pending set even if startDownload already did; the
                    // set ignores the duplicate.
                    currentCacheMap.setStatus(sFromURI, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(sFromURI);

                    broadcastDownloading(sFromURI, sToPath);
                }
            }

            // Unlike the other blocks, DOWNLOADED can take both paths: it updates the current map
            // when it matches, and for an event not tagged with the current file it also hands off
            // to the updater further down.
            if (ACTION_DOWNLOADER_DOWNLOADED.equals(sAction))
            {
                String sFromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (sFromURI == null || sFromURI.length() == 0)
                {
                    return;
                }

                if (bCurrentMap || currentCacheMap.contains(sFromURI))
                {
                    String sToPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Cached is set before the status, so anything reacting to the DOWNLOADED
                    // status change already sees the entry as cached.
                    currentCacheMap.setCached(sFromURI, true);
                    currentCacheMap.setStatus(sFromURI, CacheItem.Status.DOWNLOADED);

                    boolean bAutoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (bAutoPlay)
                    {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null)
                        {
                            try
                            {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex)
                            {
                                // Ignore
                            }
                        }
                    }

                    // Worked out before the URI leaves the pending set, because afterwards
                    // isPendingDownload would always answer false.
                    boolean bActiveDownload = bCurrentMap || isPendingDownload(sFromURI);
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(sFromURI);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(sFromURI, sToPath);
                    // Only active downloads lower the count, so an event for a URI this service
                    // never counted doesn't end the foreground state early.
                    if (bActiveDownload)
                    {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveCurrentCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Writing DOWNLOADED into the cache file named in the event, which is not current,
                // is left to AudioCacheUpdater; its result comes back to
                // AudioCacheUpdaterReceiver.
                if (!bCurrentMap)
                {
                    String sToPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (sCacheFilename != null && !sCacheFilename.isEmpty() &&
                            sFromURI != null && !sFromURI.isEmpty() &&
                            sToPath != null && !sToPath.isEmpty())
                    {
                        // All three names must be non-empty, otherwise the updater isn't started
                        // and that other file's map is left as it was.
                        Intent updaterIntent = new Intent(ACTION_UPDATER_SET_DOWNLOADED, null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        // All original extras, autoplay included, are copied first; the three puts
                        // below then set the names the updater reads.
                        Bundle intentExtras = intent.getExtras();
                        if (intentExtras != null)
                        {
                            updaterIntent.putExtras(intentExtras);
                        }
                        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, sCacheFilename);
                        updaterIntent.putExtra(EXTRA_KEY, sFromURI);
                        updaterIntent.putExtra(EXTRA_PATH, sToPath);
                        // ContextCompat starts a foreground service on newer platforms and a plain
                        // service on older ones.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }

            // Progress only redraws the notification; the map and pending set are not touched.
            if (ACTION_DOWNLOADER_PROGRESS.equals(sAction))
            {
                String sFromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (sFromURI == null || sFromURI.length() == 0)
                {
                    return;
                }

                if (bCurrentMap || currentCacheMap.contains(sFromURI))
                {
                    // A missing byte count reads as 0.
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                    String sToPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The notification text is the target's base name; "/cache/song.mp3" shows as
                    // "song.mp3".
                    String sLabel = sToPath != null ? getFileBaseName(sToPath) : "" ;

                    // The builder is shared, so this content text and progress stay on it for the
                    // next build.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(sLabel)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // The same id as startForeground is used, so this replaces the foreground
                    // notification in place rather than adding one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // A cancel sets the status and settles the counters but sends no broadcast of its own;
            // status listeners still hear of it.
            if (ACTION_DOWNLOADER_CANCELLED.equals(sAction))
            {
                String sFromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (sFromURI == null || sFromURI.length() == 0)
                {
                    return;
                }

                if (bCurrentMap || currentCacheMap.contains(sFromURI))
                {
                    currentCacheMap.setStatus(sFromURI, CacheItem.Status.CANCELLED);

                    // As with DOWNLOADED, activity is judged before the URI leaves the pending
                    // set.
                    boolean bActiveDownload = bCurrentMap || isPendingDownload(sFromURI);
                    if (bActiveDownload)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(sFromURI);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveCurrentCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Errors are always broadcast for a matching URI, even if it was not an active
            // download.
            if (ACTION_DOWNLOADER_ERROR.equals(sAction))
            {
                String sFromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if (sFromURI == null || sFromURI.length() == 0)
                {
                    return;
                }

                if (bCurrentMap || currentCacheMap.contains(sFromURI))
                {
                    currentCacheMap.setStatus(sFromURI, CacheItem.Status.ERROR);

                    // A downloader message goes out in EXTRA_FILE through the one-argument
                    // broadcastErrorMessage; without one, an empty generic error is sent.
                    String sErrorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (sErrorMessage != null && sErrorMessage.length() > 0)
                    {
                        broadcastErrorMessage(sErrorMessage);
                    }
                    else
                    {
                        broadcastError();
                    }

                    // The same active-download settling as the cancel block, run after the error
                    // broadcast.
                    boolean bActiveDownload = bCurrentMap || isPendingDownload(sFromURI);
                    if (bActiveDownload)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(sFromURI);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;

                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveCurrentCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Public actions: the commands onStartCommand accepts, plus the local broadcasts this service
     * sends to its listeners.
     */
    public static final String ACTION_START = "com.torvevio.mahraganat.komtyndrii.AudioCache.action.START";
    /**
     * FILE_NOT_FOUND, LOADED and SAVED are the names the loader and saver broadcast with; they are
     * public, unlike the other helper actions below.
     */
    public static final String ACTION_FILE_NOT_FOUND = "com.torvevio.mahraganat.komtyndrii.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACTION_LOADED = "com.torvevio.mahraganat.komtyndrii.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_SAVED = "com.torvevio.mahraganat.komtyndrii.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_LOAD_CACHE = "com.torvevio.mahraganat.komtyndrii.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.torvevio.mahraganat.komtyndrii.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.torvevio.mahraganat.komtyndrii.AudioCache.action.SET_ITEM";
    public static final String ACTION_BROADCAST_STATUS = "com.torvevio.mahraganat.komtyndrii.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_ERROR = "com.torvevio.mahraganat.komtyndrii.AudioCache.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "com.torvevio.mahraganat.komtyndrii.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_BROADCAST_LOADED = "com.torvevio.mahraganat.komtyndrii.AudioCache.broadcast.LOADED";
    public static final String ACTION_BROADCAST_SAVED = "com.torvevio.mahraganat.komtyndrii.AudioCache.broadcast.SAVED";

    /**
     * Per-file download and delete commands and the broadcasts that report their outcome.
     */
    public static final String ACTION_DOWNLOAD = "com.torvevio.mahraganat.komtyndrii.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DOWNLOADING = "com.torvevio.mahraganat.komtyndrii.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.torvevio.mahraganat.komtyndrii.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_ALREADY_IN_CACHE = "com.torvevio.mahraganat.komtyndrii.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DELETE = "com.torvevio.mahraganat.komtyndrii.AudioCache.action.DELETE";
    public static final String ACTION_DELETED = "com.torvevio.mahraganat.komtyndrii.AudioCache.broadcast.DELETED";

    /**
     * Private actions exchanged only with AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and
     * FileDownloader.
     */
    private static final String ACTION_LOADER_CANCELLED = "com.torvevio.mahraganat.komtyndrii.AudioCacheLoader.broadcast.CANCELLED";
    private static final String ACTION_LOADER_ERROR = "com.torvevio.mahraganat.komtyndrii.AudioCacheLoader.broadcast.ERROR";
    private static final String ACTION_SAVER_CANCELLED = "com.torvevio.mahraganat.komtyndrii.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_SAVER_ERROR = "com.torvevio.mahraganat.komtyndrii.AudioCacheSaver.broadcast.ERROR";
    private static final String ACTION_UPDATER_SAVED = "com.torvevio.mahraganat.komtyndrii.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_UPDATER_CANCELLED = "com.torvevio.mahraganat.komtyndrii.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String ACTION_UPDATER_ERROR = "com.torvevio.mahraganat.komtyndrii.AudioCacheUpdater.broadcast.ERROR";
    private static final String ACTION_UPDATER_SET_DOWNLOADED = "com.torvevio.mahraganat.komtyndrii.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String ACTION_DOWNLOADER_DOWNLOADED = "com.torvevio.mahraganat.komtyndrii.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_DOWNLOADER_DOWNLOADING = "com.torvevio.mahraganat.komtyndrii.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADER_PROGRESS = "com.torvevio.mahraganat.komtyndrii.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_DOWNLOADER_CANCELLED = "com.torvevio.mahraganat.komtyndrii.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_DOWNLOADER_ERROR = "com.torvevio.mahraganat.komtyndrii.FileDownloader.broadcast.ERROR";
    private static final String ACTION_DOWNLOADER_CANCEL = "com.torvevio.mahraganat.komtyndrii.FileDownloader.action.CANCEL";

    /**
     * Extras shared by commands and broadcasts; EXTRA_FILE holds a URI, a message or an empty
     * string depending on the broadcast.
     */
    public static final String EXTRA_FILENAME = "com.torvevio.mahraganat.komtyndrii.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.torvevio.mahraganat.komtyndrii.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_ERROR_MESSAGE = "com.torvevio.mahraganat.komtyndrii.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.torvevio.mahraganat.komtyndrii.extra.FILE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.torvevio.mahraganat.komtyndrii.extra.MERGE_AND_DELETE";
    public static final String EXTRA_KEY = "com.torvevio.mahraganat.komtyndrii.extra.KEY";
    public static final String EXTRA_PATH = "com.torvevio.mahraganat.komtyndrii.extra.PATH";
    public static final String EXTRA_AUTOPLAY = "com.torvevio.mahraganat.komtyndrii.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.torvevio.mahraganat.komtyndrii.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_FROM_URI = "com.torvevio.mahraganat.komtyndrii.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.torvevio.mahraganat.komtyndrii.extra.TO_PATH";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.torvevio.mahraganat.komtyndrii.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_OVERWRITE = "com.torvevio.mahraganat.komtyndrii.extra.OVERWRITE";

    public static final String EXTRA_STATUS = "com.torvevio.mahraganat.komtyndrii.extra.STATUS";

    /**
     * Private extras read only by FileDownloader or sent back by it.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.torvevio.mahraganat.komtyndrii.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.torvevio.mahraganat.komtyndrii.extra.TOTAL_BYTES";
    private static final String EXTRA_ACCEPT_HEADER = "com.torvevio.mahraganat.komtyndrii.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.torvevio.mahraganat.komtyndrii.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torvevio.mahraganat.komtyndrii.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Private preferences file that holds only the not-found flags.
     */
    private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";
    /**
     * Flag keys are this prefix plus the cache file name, so "list1" is flagged under
     * "notfound_list1".
     */
    private static final String SHARED_PREF_NOTFOUND_PREFIX = "notfound_";

    /**
     * Channel used by the download notification; created in onCreate on platforms that have
     * channels.
     */
    private static final String audioCacheNotificationChannelID = "audio_cache";

    /**
     * Static, so registered maps survive service restarts within the process. It is created on
     * first register, and its keys are never empty.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Name of the load or save in progress, or "" when none; used to reject duplicates and to
     * match results to the request.
     */
    private String loadingFileName;
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the cache file that currentCacheMap belongs to; "" until one is selected.
     */
    private String currentFileName = "";
    /**
     * A load waiting for the current save to end; the saver receiver starts it when that save
     * finishes.
     */
    private String queuedFileName = "";

    /**
     * Target of all item reads and writes; null after onDestroy, which the accessors treat as an
     * empty cache.
     */
    private AudioCacheMap currentCacheMap;

    private NotificationManager notificationManager;
    /**
     * Created once and mutated on each use; see getNotificationBuilder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once for each started download; lowered by terminal events for active downloads. At
     * zero the service saves and leaves the foreground.
     */
    private int activeDownloadCount;
    /**
     * Package-private, so broadcasts go only to receivers inside this process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Moved by status changes, loads and merges; compared with lastSaveTime to tell whether a save
     * is needed.
     */
    private long lastChangeTime;
    /**
     * Set only when a save succeeds, to that save's start time.
     */
    private long lastSaveTime;
    /**
     * Start time of the save in progress, copied to lastSaveTime when it succeeds.
     */
    private long saveStartTime;

    /**
     * Source URIs of downloads this service is tracking; null whenever it would be empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Receives each status change after the local broadcast, when set.
     */
    private StatusListener externalStatusListener;

    /**
     * The size argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * A new binder is returned for each bind; it hands the client this same instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the notification channel, an initial map and the four receivers; results from helper
     * services can only reach this instance after this runs.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; the channel is quiet, hidden on the lock screen
        // and shows no badge.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(
                    audioCacheNotificationChannelID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The listener fields are instance initializers, so they are already set here although
        // they are declared further down.
        if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY)
        {
            currentCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Also set when an existing map is kept, so its status changes reach this instance.
        currentCacheMap.statusListener = statusListener;

        // Each receiver is registered at most once; the null checks guard against a second
        // onCreate on the same instance.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter(ACTION_DOWNLOADER_DOWNLOADED);
            downloaderFilter.addAction(ACTION_DOWNLOADER_DOWNLOADING);
            downloaderFilter.addAction(ACTION_DOWNLOADER_PROGRESS);
            downloaderFilter.addAction(ACTION_DOWNLOADER_CANCELLED);
            downloaderFilter.addAction(ACTION_DOWNLOADER_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // The in-progress name is reset only together with registering its receiver, the only way
        // that save's outcome can be seen.
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter(ACTION_SAVED);
            saverFilter.addAction(ACTION_SAVER_CANCELLED);
            saverFilter.addAction(ACTION_SAVER_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter(ACTION_LOADED);
            loaderFilter.addAction(ACTION_FILE_NOT_FOUND);
            loaderFilter.addAction(ACTION_LOADER_CANCELLED);
            loaderFilter.addAction(ACTION_LOADER_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        // Updater results have no in-progress name; they are matched through pendingDownloads
        // instead.
        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter(ACTION_UPDATER_SAVED);
            updaterFilter.addAction(ACTION_UPDATER_CANCELLED);
            updaterFilter.addAction(ACTION_UPDATER_ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers go first so no helper result reaches a half-torn-down instance.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this before the save below means startSaver won't skip it as a duplicate;
            // its result can no longer be seen, so lastSaveTime stays as it was.
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves only when something has changed since the last successful save.
        saveCurrentCacheIfChanged();

        // The map stays in the static cacheMaps after this service ends, so listeners that point
        // into this instance are detached, also from the maps that switchCache left earlier.
        if (currentCacheMap != null)
        {
            currentCacheMap.statusListener = null;
            currentCacheMap.deleteListener = null;
        }
        // Compares by identity with this instance's statusListener, so maps owned by another live
        // instance keep their listeners.
        if (cacheMaps != null)
        {
            for (AudioCacheMap cachedMap : cacheMaps.values())
            {
                if (cachedMap.statusListener == statusListener)
                {
                    cachedMap.statusListener = null;
                    cachedMap.deleteListener = null;
                }
            }
        }

        // Later calls to the accessors and AudioCacheManager methods see null and act as on an
        // empty cache.
        currentCacheMap = null;

        super.onDestroy();
    }

    /**
     * Adds nothing to the platform default; cached maps are not trimmed here.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Each command is handled at once and then forgotten; START_NOT_STICKY means the platform
     * won't restart the service with a null intent after a kill.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Any action not listed below is ignored.
        String action = intent.getAction();

        if (action.equals(ACTION_LOAD_CACHE))
        {
            // This local shadows the loadingFileName field; only loadCache writes the field. An
            // empty name falls back to the current file, and if there is none, loadCache does
            // nothing.
            String loadingFileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((loadingFileName == null || loadingFileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
            {
                loadingFileName = currentFileName;
            }
            loadCache(loadingFileName);
        }
        else
        if (action.equals(ACTION_SAVE_CACHE))
        {
            String savingFileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((savingFileName == null || savingFileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
            {
                savingFileName = currentFileName;
            }

            // With only-if-changed set and nothing changed, no save starts and no broadcast is
            // sent.
            boolean bOnlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!bOnlyIfChanged || hasChangedSinceSave())
            {
                saveCache(savingFileName);
            }
        }
        else
        if (action.equals(ACTION_DOWNLOAD))
        {
            String sFromURI = intent.getStringExtra(EXTRA_FROM_URI);
            boolean bOverwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean bAutoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result of startDownload is dropped; a failure shows only as the absence
            // of later broadcasts.
            startDownload(sFromURI, bOverwrite, bAutoPlay, autoPlayIntent);
        }
        else
        if (action.equals(ACTION_DELETE))
        {
            // Deletion happens in the current map, whichever cache file the caller means.
            String sFromURI = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(sFromURI);
        }

        // The same return for every action, so the service is never restarted with the last
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * Adds nothing to the platform default; the service isn't stopped when the task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the platform call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * These delegators read or write the current map and fall back to "" or to doing nothing when
     * there is none.
     */
    @Override
    public final String getFileKey(final String sFilename) {
        if (currentCacheMap != null)
            return currentCacheMap.getFileKey(sFilename);
        return "";
    }

    @Override
    public final void setItemFlag(String sFromURI, boolean bValue)
    {
        if (currentCacheMap != null)
        {
            currentCacheMap.setCached(sFromURI, bValue);
        }
    }

    @Override
    public final void setItemStatus(final String sFromURI, CacheItem.Status itemStatus) {
        if (currentCacheMap != null)
        {
            currentCacheMap.setStatus(sFromURI, itemStatus);
        }
    }

    @Override
    public final void setItemStatusAt(String sFromURI, int atIndex, final CacheItem.Status itemStatus) {
        if (currentCacheMap != null)
        {
            currentCacheMap.setStatus(sFromURI, atIndex, itemStatus);
        }
    }

    @Override
    public final void setItemProgress(String sFromURI, int progress)
    {
        if (currentCacheMap != null)
        {
            currentCacheMap.setProgress(sFromURI, progress);
        }
    }

    /**
     * Returns true when the download is already pending, already cached with its file present, or
     * started; false when there is no map, the URI is empty or there is no network.
     */
    @Override
    public final boolean startDownload(final String sFromURI, boolean bOverwrite, boolean bAutoPlay, PendingIntent autoPlayIntent) {
        // Checked before anything else, so a second request while pending skips the network and
        // cache checks and returns true.
        if (isPendingDownload(sFromURI))
        {
            return true;
        }

        if ( currentCacheMap == null || sFromURI == null || sFromURI.length() <= 0)
        {
            return false;
        }

        // With overwrite set the cached check is skipped and the file is fetched again; otherwise
        // an entry marked cached counts only if its file still exists.
        if (!bOverwrite && currentCacheMap.isCached(sFromURI))
        {
            // The stored path is tested on disk; if it is gone, control falls through to a fresh
            // download as if the entry weren't cached.
            String sToPath = currentCacheMap.getFilePath(sFromURI);
            // Verify file exists before skipping download (might have been deleted)
            if (!new File(sToPath).exists())
            {
                // File is missing: fall through and re-download
            }
            else
            {
                // File is present: skip download
                currentCacheMap.setStatus(sFromURI, CacheItem.Status.READY);
                // Nothing is counted or shown in the foreground for a cache hit; callers learn of
                // it from ALREADY_IN_CACHE.
                broadcastAlreadyInCache(sFromURI, sToPath);
                return true;
            }
        }

        // With no network the entry keeps its previous status and nothing is queued.
        if (!NetworkState.isAvailable())
        {
            return false;
        }

        // QUEUED is set first; cancelDownload sends a cancel only while an entry is QUEUED or
        // DOWNLOADING.
        currentCacheMap.setStatus(sFromURI, CacheItem.Status.QUEUED);

        // The cache directory is created before a path inside it is built; mkdirs is a no-op when
        // it already exists.
        new File(currentCacheMap.getDirectory()).mkdirs();
        // The new path is stored in the map, and the intent below reads it back from there.
        String sToPath = currentCacheMap.createFilePath(sFromURI);
        currentCacheMap.setFilePath(sFromURI, sToPath);

        // Accept only audio content
        String sAcceptHeader = "audio/*";
        // The request is tagged with the cache file current now. Its broadcasts are later matched
        // to the current map, or sent to the updater if the user has switched files by then.
        String sCacheFilename = currentFileName;
        // Reject HTML responses
        List<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");

        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra(EXTRA_FROM_URI, sFromURI);
        downloaderIntent.putExtra(EXTRA_TO_PATH, currentCacheMap.getFilePath(sFromURI));
        downloaderIntent.putExtra(EXTRA_ACCEPT_HEADER, sAcceptHeader);
        downloaderIntent.putExtra(EXTRA_AUTOPLAY, bAutoPlay);
        // Autoplay travels with the request and comes back in the DOWNLOADED extras, where the
        // receivers fire it.
        downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, sCacheFilename);
        downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoPlayIntent != null)
        {
            downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        // The downloader always receives false here; bOverwrite only decides whether the cached
        // check above is skipped.
        downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
        // The cast holds because the list was created as an ArrayList.
        downloaderIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, (ArrayList<String>) unacceptableMimeTypes);
        // Only a download that is started enters the foreground and counts in activeDownloadCount.
        final Notification downloadingNotification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The foreground and count are set up before the downloader starts, so its first event
        // finds activeDownloadCount above zero.
        showForegroundNotification(downloadingNotification);
        startService(downloaderIntent);

        // Added after the start; the downloader's DOWNLOADING event adds the URI too, and the set
        // ignores the repeat.
        addPendingDownload(sFromURI);

        return true;
    }

    /**
     * startDownload without overwrite and autoplay
     */
    public final boolean startDownload(final String sFromURI)
    {
        // Equivalent to a plain request: no overwrite, no autoplay and no PendingIntent.
        return startDownload(sFromURI, false, false, null);
    }

    /**
     * saveCurrentCache
     */
    private void saveCurrentCache()
    {
        // The map is registered under its name before the save starts; startSaver registers it
        // again as well.
        registerCacheMap(currentFileName, currentCacheMap);
        saveCache(currentFileName);
    }

    /**
     * loadCache
     */
    final void loadCache(final String sFilename)
    {
        // A repeat request for the name already loading is ignored. A different name replaces
        // loadingFileName, so results for the earlier name no longer match.
        if (sFilename != null && sFilename.length() > 0 && !sFilename.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, sFilename);
            // Set before startService so results are matched to this name however soon they
            // arrive.
            loadingFileName = sFilename;
            startService(intent);

            if (sFilename.equals(queuedFileName))
            {
                queuedFileName = "";
            }
        }
    }

    /**
     * saveCache
     */
    private void saveCache(final String sFilename)
    {
        // The current map is saved under whatever name is given; ACTION_SAVE_CACHE with another
        // name writes the current entries into that file.
        startSaver(sFilename, currentCacheMap);
    }

    /**
     * registerCacheMap
     */
    public static void registerCacheMap(final String sFilename, final AudioCacheMap cachedMap)
    {
        // Empty names are ignored; a null map removes the entry rather than storing null, which
        // ConcurrentHashMap would reject.
        if (sFilename != null && sFilename.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null)
            {
                if (cachedMap != null)
                {
                    cacheMaps.put(sFilename, cachedMap);
                } else
                {
                    cacheMaps.remove(sFilename);
                }
            }
        }
    }

    /**
     * getCacheMap
     */
    public static AudioCacheMap getCacheMap(final String sFilename)
    {
        // Returns null for a null or empty name, before anything is registered, or when the name
        // has no entry.
        AudioCacheMap cachedMap = null;

        if (sFilename != null && sFilename.length() > 0)
        {
            if (cacheMaps != null)
            {
                cachedMap = cacheMaps.get(sFilename);
            }
        }

        return cachedMap;
    }

    /**
     * switchCache
     */
    private void switchCache(final String sFilename, boolean mergeCaches)
    {
        // With no registered map, a fresh empty map becomes current and a load is started to fill
        // it; the previous map's entries aren't carried over.
        AudioCacheMap cachedMap = getCacheMap(sFilename);
        if (cachedMap == null)
        {
            currentCacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCacheMap.statusListener = statusListener;

            registerCacheMap(sFilename, currentCacheMap);
            loadCache(sFilename);
        }
        else
        {
            // A registered map may still hold listeners from an earlier instance; they are
            // replaced with this instance's.
            cachedMap.deleteListener = deleteListener;
            cachedMap.statusListener = statusListener;

            // With merging, the map being left is folded into the one taking its place; without
            // it, the old map stays only in the registry.
            if (mergeCaches)
            {
                if (currentCacheMap != null)
                {
                    if (cachedMap != currentCacheMap)
                    {
                        cachedMap.merge(currentCacheMap);
                    }
                }
            }

            currentCacheMap = cachedMap;
        }
        // Set last in both branches, so loadCache above still sees the old name as current.
        currentFileName = sFilename;
    }

    /**
     * selectCache
     */
    public final void selectCache(final String sFilename)
    {
        // Three cases: the same name does nothing; no name selected yet merges entries gathered so
        // far into the chosen file; otherwise the current file is saved and the switch happens
        // without merging.
        if (sFilename.length() <= 0)
        {
            return;
        }

        if (currentCacheMap != null)
        {
            if (sFilename.equals(currentFileName))
            {
                return;
            }

            if (currentFileName == null || currentFileName.length() <= 0)
            {
                switchCache(sFilename, true);
                return;
            }

            // Saving before the switch writes the old map under the old name, because saveCache
            // always uses currentCacheMap.
            saveCurrentCache();
        }

        // With no current map nothing is saved, and the switch goes straight to the new name
        // without merging.
        switchCache(sFilename, false);
    }

    /**
     * mergeAndDelete
     */
    public final void mergeAndDelete(final String sFilename)
    {
        // Names already flagged not found, and the current file, are never merged.
        if (sFilename.length() <= 0 ||
                isNotFound(this, sFilename) ||
                sFilename.equals(currentFileName))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, sFilename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        // The loader's result comes back to the merge branch of AudioCacheLoaderReceiver.
        startService(intent);
    }

    /**
     * isPendingDownload
     */
    final boolean isPendingDownload(final String sFromURI)
    {
        // Null-safe because the set is nulled whenever it empties.
        if (pendingDownloads != null && sFromURI != null)
        {
            return pendingDownloads.contains(sFromURI);
        }
        return false;
    }

    /**
     * addPendingDownload
     */
    private void addPendingDownload(final String sFromURI)
    {
        // The set is created on first use; an ArraySet suits the few downloads that run at once.
        if (pendingDownloads == null)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(sFromURI);
    }

    /**
     * hasChangedSinceSave
     */
    private boolean hasChangedSinceSave()
    {
        // Strictly later only. For example, a change at 1000 ms and a save started at 1200 ms give
        // false once it succeeds; a change at 1250 ms during the write gives true.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * saveCurrentCacheIfChanged
     */
    private void saveCurrentCacheIfChanged()
    {
        // Saves through saveCache, so with no current file name startSaver refuses and nothing is
        // written.
        if (hasChangedSinceSave())
        {
            long idleTime = System.currentTimeMillis() - lastChangeTime;
            // If a save of the same name is already running, startSaver skips this; the change
            // stays unsaved until a later call.
            saveCache(currentFileName);
        }
    }

    /**
     * The flag is written with apply, which updates the in-memory preferences at once and writes
     * to disk later, so isNotFound sees it straight away.
     */
    private static void markNotFound(Context context, final String sFilename)
    {
        if (sFilename != null && sFilename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    String sNoItemsKey = SHARED_PREF_NOTFOUND_PREFIX + sFilename;
                    boolean bNoItemsFlag = true;
                    editor.putBoolean(sNoItemsKey, bNoItemsFlag);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A name that was never flagged reads as false.
     */
    private static boolean isNotFound(Context context, final String sFilename)
    {
        boolean bNotFound = false;
        if (sFilename != null && sFilename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
            if (preferences != null)
            {
                String sNoItemsKey = SHARED_PREF_NOTFOUND_PREFIX + sFilename;
                bNotFound = preferences.getBoolean(sNoItemsKey, false);
            }
        }
        return bNotFound;
    }

    /**
     * Save an audio cache
     */
    private void startSaver(final String sFilename, final AudioCacheMap cachedMap)
    {
        // Four guards: no name, an empty name, no map, or a save of that name already running.
        if (sFilename == null)
        {
            return;
        }
        if (sFilename.length() <= 0)
        {
            return;
        }
        if (cachedMap == null)
        {
            return;
        }
        if (sFilename.equals(savingFileName))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the name it will be saved as, so it can be found there by
        // name.
        registerCacheMap(sFilename, cachedMap);
        intent.putExtra(EXTRA_FILENAME, sFilename);
        savingFileName = sFilename;
        // Taken before the start, so a change made while the saver runs is later than the recorded
        // time and still counts as unsaved.
        saveStartTime = System.currentTimeMillis();
        // ContextCompat starts a foreground service on newer platforms and a plain service on
        // older ones.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * showForegroundNotification
     */
    private void showForegroundNotification(Notification notification)
    {
        // Every call raises the count, so each foreground start must be matched by one terminal
        // download event. Reusing the id replaces the notification instead of stacking a new one.
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * getNotificationBuilder
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once with title, icon and flags; later callers change only content text and
        // progress on the same builder.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat
                    .Builder(getApplicationContext(), audioCacheNotificationChannelID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * getFileBaseName
     */
    private static String getFileBaseName(final String sFullPath)
    {
        // A forward slash wins over a backslash. "/a/b.mp3" and "a\b.mp3" both give "b.mp3", and a
        // name with neither comes back whole.
        if (sFullPath == null)
        {
            return "";
        }

        int indexWinSep = sFullPath.lastIndexOf('\\');
        int index = sFullPath.lastIndexOf('/');
        if (index < 0)
        {
            index = indexWinSep;
        }
        return index >= 0 ? sFullPath.substring(index+1) : sFullPath;
    }

    /**
     * The directory new downloads go into; "" when there is no current map.
     */
    public final String getCacheDirectory()
    {
        if (currentCacheMap != null)
        {
            return currentCacheMap.getDirectory();
        }

        return "";
    }

    /**
     * getCacheItem
     *
     * @param sFilename  Key to search for
     * @return CacheItem for the key
     */
    @Override
    public final CacheItem getCacheItem(String sFilename)
    {
        // With no current map an empty CacheItem is returned, never null.
        if (currentCacheMap != null)
        {
            return currentCacheMap.getItem(sFilename);
        }
        return CacheItem.empty();
    }

    /**
     * containsItem
     *
     * @param sFilename  Key to search for
     * @return True if the current cache contains the key
     */
    @Override
    public final boolean containsItem(String sFilename)
    {
        // Only the current map is searched, not other maps in the registry.
        if (currentCacheMap != null)
        {
            return currentCacheMap.contains(sFilename);
        }
        return false;
    }

    /**
     * isCached
     *
     * @param sFilename  Key to search for
     * @return True if the key is cached, false otherwise
     */
    @Override
    public final boolean isCached(String sFilename)
    {
        // Reports the map's cached flag only; whether the file exists on disk isn't checked here.
        if (currentCacheMap != null)
        {
            return currentCacheMap.isCached(sFilename);
        }
        return false;
    }

    /**
     * getFilePath
     *
     * @param sFilename  Key to search for
     * @return Associated file path, or empty string if there is no current cache
     */
    @Override
    public final String getFilePath(String sFilename)
    {
        // Returns whatever path the map holds, which may point to a file that no longer exists.
        if (currentCacheMap != null)
        {
            return currentCacheMap.getFilePath(sFilename);
        }
        return "";
    }

    /**
     * cancelDownload
     */
    @Override
    public final void cancelDownload(String sFromURI)
    {
        // A cancel is sent only for QUEUED or DOWNLOADING entries; the outcome comes back as a
        // downloader CANCELLED event.
        if (currentCacheMap == null || sFromURI == null || sFromURI.length() <= 0)
        {
            return;
        }

        CacheItem.Status status = currentCacheMap.getStatus(sFromURI);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
        {
            Intent cancelIntent = new Intent(ACTION_DOWNLOADER_CANCEL, null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra(EXTRA_FROM_URI, sFromURI);
            cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            // Tagged with the current file, like the download request, so the downloader's reply
            // is matched the same way.
            cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            startService(cancelIntent);
        }
    }

    /**
     * deleteCachedFile
     */
    @Override
    public final boolean deleteCachedFile(final String sFromURI)
    {
        // Returns false for no map, an empty URI, no network or an entry not marked cached;
        // otherwise true, even before the delete has finished.
        if (currentCacheMap == null || sFromURI == null || sFromURI.length() <= 0)
        {
            return false;
        }
        if (!NetworkState.isAvailable() || !currentCacheMap.isCached(sFromURI))
        {
            return false;
        }

        // An empty stored path returns true without changing the entry.
        String filename = currentCacheMap.getFilePath(sFromURI);
        if (filename != null && filename.length() > 0)
        {
            final File file = new File(filename);
            // When the file exists, deletion runs in the background and its outcome is broadcast.
            // When it is already gone, the entry is reset at once without a broadcast.
            if (file.exists())
            {
                final String filePath = filename;
                // The callback reads currentCacheMap when the task finishes, not when it was
                // started.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean bSuccess)
                    {
                        // On success the entry is reset to not-cached READY before DELETED goes
                        // out, so listeners see the updated state.
                        if (bSuccess)
                        {
                            currentCacheMap.setCached(sFromURI, false);
                            currentCacheMap.setStatus(sFromURI, CacheItem.Status.READY);

                            broadcastDeleted(sFromURI, filePath);
                        }
                        else
                        {
                            String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                            broadcastErrorMessage(sFromURI, errorMessage);
                        }
                    }
                });
                task.execute(filename);
            }
            else
            {
                // A missing file is treated as already deleted, so the entry is simply reset.
                currentCacheMap.setCached(sFromURI, false);
                currentCacheMap.setStatus(sFromURI, CacheItem.Status.READY);
            }
        }

        // True means only that the request was accepted.
        return true;
    }

    /**
     * Handed to every map this service creates or adopts; turns deletions those maps report into
     * DELETED or error broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String sFromURI, String filePath, boolean bSuccess)
        {
            if (bSuccess)
            {
                // Broadcast file was deleted
                broadcastDeleted(sFromURI, filePath);
            }
            else
            {
                // Broadcast unable to delete file
                String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                broadcastErrorMessage(sFromURI, errorMessage);
            }
        }
    };

    /**
     * broadcastAlreadyInCache
     */
    private void broadcastAlreadyInCache(final String sFromURI, final String sToPath)
    {
        // Each broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // too, because intent filters need every category on the intent.
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, sFromURI);
        intent.putExtra(EXTRA_TO_PATH, sToPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastDownloading
     */
    private void broadcastDownloading(final String sFromURI, final String sToPath)
    {
        // Sent for each DOWNLOADING event from the downloader that matches the current map.
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, sFromURI);
        intent.putExtra(EXTRA_TO_PATH, sToPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastDownloaded
     */
    @SuppressWarnings("WeakerAccess")
    final void broadcastDownloaded(final String sFromURI, final String sToPath)
    {
        // Sent for downloads of the current map and for finished updater saves alike.
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, sFromURI);
        intent.putExtra(EXTRA_TO_PATH, sToPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastDeleted
     */
    final void broadcastDeleted(final String sFromURI, final String sToPath)
    {
        // Used for both user deletes and deletions that maps report.
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, sFromURI);
        intent.putExtra(EXTRA_TO_PATH, sToPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastCancelled
     */
    final void broadcastCancelled(final String sFilename)
    {
        // Shared by loader and saver cancels; EXTRA_FILENAME says which cache file it was.
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, sFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastError
     */
    final void broadcastError()
    {
        // The generic error puts "" in EXTRA_FILE and no message.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastErrorMessage
     */
    final void broadcastErrorMessage(final String errorMessage)
    {
        // This version puts the message itself in EXTRA_FILE, unlike the two-argument one below.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastErrorMessage
     */
    final void broadcastErrorMessage(final String sFromURI, final String errorMessage)
    {
        // Here EXTRA_FILE holds the source URI and the message goes in EXTRA_ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, sFromURI);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastLoaded
     */
    final void broadcastLoaded(final String sFilename)
    {
        // Sent after a load of the current file or after a merge-and-delete, carrying the name of
        // the file that was loaded.
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, sFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * broadcastSaved
     */
    final void broadcastSaved(final String sFilename)
    {
        // Sent only for a successful save.
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, sFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Given to each map that becomes current. onDestroy also uses its identity to find the maps
     * this instance must detach.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String file, CacheItem.Status status)
        {
            // Each status change marks the cache unsaved, even one that repeats the same status.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast status change
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_STATUS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name, so listeners turn it back with
            // valueOf.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, file);
            localBroadcastManager.sendBroadcast(intent);

            // Called after the broadcast, on the same thread as the map's status change.
            if (externalStatusListener != null)
            {
                externalStatusListener.onStatusChanged(file, status);
            }
        }
    };
}
