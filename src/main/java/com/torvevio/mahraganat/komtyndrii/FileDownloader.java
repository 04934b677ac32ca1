/*
 * Downloads files one request at a time on the IntentService worker thread while CANCEL intents
 * are noted at once on the main thread. onStartCommand stores each cancel time in cancelTimes, and
 * onHandleIntent checks it before connecting and after every 8 KB read. Bytes go to a ".part" file
 * beside TO_PATH and are renamed to TO_PATH only after the whole body arrives. Each outcome is a
 * local broadcast that copies every extra of the request, with progress or error details added.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's extras, so the
 * cache file name and the autoplay extras come back with it. The file is written beside TO_PATH
 * and renamed when complete; a cancelled or failed download leaves no file.
 */
public class FileDownloader extends IntentService {
    /**
     * Handled in onStartCommand; when its turn comes in the queue, onHandleIntent returns at once.
     */
    private static final String ACTION_CANCEL = "com.torvevio.mahraganat.komtyndrii.FileDownloader.action.CANCEL";

    private static final String ACTION_DOWNLOADING = "com.torvevio.mahraganat.komtyndrii.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS = "com.torvevio.mahraganat.komtyndrii.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_DOWNLOADED = "com.torvevio.mahraganat.komtyndrii.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED = "com.torvevio.mahraganat.komtyndrii.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.torvevio.mahraganat.komtyndrii.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_PROGRESS_BYTES = "com.torvevio.mahraganat.komtyndrii.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.torvevio.mahraganat.komtyndrii.extra.TOTAL_BYTES";
    private static final String EXTRA_ACCEPT_HEADER = "com.torvevio.mahraganat.komtyndrii.extra.ACCEPT_HEADER";
    /**
     * A request without a timestamp counts as 0, so any CANCEL for its URI stops it.
     */
    private static final String EXTRA_TIMESTAMP = "com.torvevio.mahraganat.komtyndrii.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torvevio.mahraganat.komtyndrii.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * PROGRESS is sent at most this often.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Time of the latest CANCEL per URI. It stops the downloads of that URI requested at or before
     * that time, whether running or still waiting.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A CANCEL is noted here, on the main thread, so that it reaches a download that is running on
     * the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel queued behind a running download would be handled only after that download
        // ended, so it is recorded here before it is queued.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL without a timestamp uses the current time and stops every request for that
            // URI made up to now.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // super queues the intent and starts the worker.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String sFromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String sToPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

        // Example: a request stamped 1000 and a CANCEL stamped 1500 is cancelled here; a later
        // request for the same URI stamped 2000 downloads normally.
        if (isCancelled(sFromURI, timestamp)) {
            broadcast(ACTION_CANCELLED, intent);
            return;
        }
        broadcast(ACTION_DOWNLOADING, intent);

        File target = new File(sToPath);
        // TO_PATH appears only when complete, because the bytes are written to this file first.
        File partFile = new File(sToPath + ".part");
        HttpURLConnection connection = null;
        String errorMessage = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(sFromURI).openConnection();
            String sAcceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (sAcceptHeader != null) {
                connection.setRequestProperty("Accept", sAcceptHeader);
            }
            // getResponseCode sends the request and waits for the status.
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            List<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 ends the download as an error.
                errorMessage = "HTTP " + responseCode + " " + sFromURI;
            } else if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                errorMessage = "Unacceptable content type " + contentType + " " + sFromURI;
            } else {
                // An unknown length (-1) becomes 0, so PROGRESS then reports a total of 0.
                long total = Math.max(connection.getContentLength(), 0);
                long done = 0;
                long lastProgressTime = System.currentTimeMillis();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Cancellation is checked after each read of up to 8 KB, so a cancelled
                        // download stops within one chunk.
                        if (isCancelled(sFromURI, timestamp)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // Example: reads finishing at 100, 400 and 650 ms after the start send
                        // PROGRESS only at 650, as it is the first at least 500 ms after the last
                        // report.
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgressTime = now;
                            Intent progress = new Intent(ACTION_PROGRESS);
                            // PROGRESS copies the request's extras like the other broadcasts, so
                            // receivers can tell which download it belongs to.
                            progress.putExtras(intent);
                            progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                            progress.putExtra(EXTRA_TOTAL_BYTES, total);
                            broadcast(progress);
                        }
                    }
                }
                // A cancelled download is never renamed, so no partial file reaches TO_PATH.
                if (!cancelled && !partFile.renameTo(target)) {
                    errorMessage = "Unable to write " + sToPath;
                }
            }
        } catch (IOException e) {
            // A malformed URL is an IOException too, so it becomes an ERROR.
            errorMessage = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Cancellation wins over an error that came with it, and the partial file is deleted.
        if (cancelled) {
            partFile.delete();
            broadcast(ACTION_CANCELLED, intent);
        } else if (errorMessage != null) {
            partFile.delete();
            Intent error = new Intent(ACTION_ERROR);
            error.putExtras(intent);
            // Under AudioCacheService's error key, beside the request's own extras.
            error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
            broadcast(error);
        } else {
            broadcast(ACTION_DOWNLOADED, intent);
        }
    }

    private boolean isCancelled(String sFromURI, long timestamp) {
        // A null URI is never cancelled; ConcurrentHashMap does not accept a null key for get.
        Long cancelTime = sFromURI != null ? cancelTimes.get(sFromURI) : null;
        // >= makes a CANCEL stamped with the same millisecond as the request stop it too.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // Every extra of the request is copied, including the cache file name and any autoplay
        // extras.
        intent.putExtras(request);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // The category is added so that filters listing CATEGORY_DEFAULT match, as with
        // AudioService's broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }
}
