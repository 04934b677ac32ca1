/*
 * Checks AudioCacheService with its helper IntentServices (AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater, FileDownloader) and AudioCacheMap on its own. The service is created unbound
 * and driven through onStartCommand or direct calls, which start helper intents. run() takes the
 * next such intent for a class, handles it synchronously and idles the main looper so the
 * service's follow-up and local broadcasts arrive. The receiver keeps every cache broadcast in
 * received and, apart from status ones, their actions in order in actions, which tests compare
 * after clearing. A LocalServer serves a random song, a 404 and an HTML page under an .mp3 path.
 */
package com.torvevio.mahraganat.komtyndrii;

import static com.torvevio.mahraganat.komtyndrii.AudioCacheService.*;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/** The audio cache: AudioCacheService with its map, loader, saver, updater and downloader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Static but refilled with seed 7 in each setUp, so every test sees the same 40000 bytes.
     */
    private static final byte[] SONG = new byte[40000];
    private Application app;
    private LocalServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private String url;
    private final List<String> actions = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            // Status broadcasts stay out of actions so the ordered comparisons see only the
            // events; they remain in received.
            if (!ACTION_BROADCAST_STATUS.equals(intent.getAction())) {
                actions.add(intent.getAction());
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(SONG);
        app = RuntimeEnvironment.getApplication();
        // The registry of maps is static and may hold maps of earlier tests.
        for (String name : asList("audio_cache.dat", "Audio570474_cache.dat", "old.dat")) {
            AudioCacheService.registerCacheMap(name, null);
        }
        // LocalBroadcastManager is a singleton: a fresh one keeps the services of earlier tests
        // from answering this test's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // AsyncTask work runs on the calling thread, so it completes inside the call that starts
        // it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new LocalServer().serve("/song.mp3", 200, "audio/mpeg", SONG)
                .serve("/gone.mp3", 404, "text/plain", "not here")
                .serve("/page.mp3", 200, "TEXT/HTML; charset=UTF-8", "<html></html>");
        url = server.url("/song.mp3");
        IntentFilter filter = new IntentFilter();
        // A filter matches only if it lists every category of the intent, and the broadcasts carry
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : asList(ACTION_DOWNLOADING, ACTION_DOWNLOADED, ACTION_ALREADY_IN_CACHE,
                ACTION_DELETED, ACTION_ERROR, ACTION_BROADCAST_LOADED, ACTION_BROADCAST_SAVED,
                ACTION_BROADCAST_STATUS)) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created: neither started nor bound, so each test drives it directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.close();
        controller.destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent the app started for the given service, or null. */
    private Intent started(Class<?> type) {
        // Intents for other classes, and those without a component, are consumed and lost while
        // searching.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the intent started for the service as Android would, then delivers the broadcasts. */
    private void run(Class<? extends IntentService> type) {
        Intent intent = started(type);
        assertNotNull("not started: " + type.getSimpleName(), intent);
        // Handles the one intent on this thread and destroys the helper, as an IntentService does
        // once its queue is empty.
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        idle();
    }

    /**
     * Returns the target path even when the download fails, so tests can check that no file
     * exists.
     */
    private String download(String from) {
        service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, from), 0, 1);
        run(FileDownloader.class);
        return service.getFilePath(from);
    }

    @Test
    public void downloadPutsTheTrackInTheCacheAndSendsTheAutoplayIntent() throws Exception {
        // Sending this PendingIntent shows up in the application's recorded broadcasts, which the
        // last assertion searches.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url)
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay), 0, 1);
        // The service goes to the foreground while a download is queued and leaves once none is
        // running.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(url).status);

        run(FileDownloader.class);

        // Exactly two events: downloading then downloaded, with nothing about the cache already
        // holding the track.
        assertEquals(asList(ACTION_DOWNLOADING, ACTION_DOWNLOADED), actions);
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.filePath).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
    }

    @Test
    public void secondDownloadOfACachedTrackAnswersAlreadyInCacheAndStartsNothing() {
        // Load, download, then save, so the map holds the url as cached before the second request.
        service.selectCache("audio_cache.dat");
        run(AudioCacheLoader.class);
        download(url);
        run(AudioCacheSaver.class);
        actions.clear();

        service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url), 0, 2);
        idle();

        assertEquals(singletonList(ACTION_ALREADY_IN_CACHE), actions);
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
        // A track already cached starts no FileDownloader.
        assertNull(started(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The count of running downloads is back at 0 when the next one ends, so the map is saved.
        download(url + "?second");
        run(AudioCacheSaver.class);
        assertTrue(actions.contains(ACTION_BROADCAST_SAVED));
    }

    @Test
    public void cancelDownloadStopsAQueuedDownload() {
        service.startDownload(url);
        service.cancelDownload(url);
        // startDownload and cancelDownload each start a FileDownloader intent; the cancel is given
        // to the same instance before the download is handled, so it is seen first.
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, started(FileDownloader.class)).create();
        downloader.get().onStartCommand(started(FileDownloader.class), 0, 2);

        downloader.handleIntent();
        idle();

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(url).status);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(actions.contains(ACTION_DOWNLOADED));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String path = download(url);
        actions.clear();

        // ACTION_DELETE removes the file and clears the entry's cached flag, then sends
        // ACTION_DELETED.
        service.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, url), 0, 2);
        idle();

        assertEquals(singletonList(ACTION_DELETED), actions);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void httpErrorEndsTheDownloadWithError() {
        String gone = server.url("/gone.mp3");
        download(gone);

        assertEquals(asList(ACTION_DOWNLOADING, ACTION_ERROR), actions);
        // The error broadcast's EXTRA_FILE carries the HTTP status, here 404.
        assertTrue(received.stream().filter(i -> ACTION_ERROR.equals(i.getAction())).findFirst().get()
                .getStringExtra(EXTRA_FILE).contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(gone).status);
        assertFalse(new File(service.getFilePath(gone)).exists());
    }

    @Test
    public void selectCacheLoadsAndMergeAndDeleteFoldsAnOldCacheFileIn() throws Exception {
        // A separate size-8 map saved under the old screen's file name, holding one cached entry
        // the current cache lacks.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setCached("http://old/a.mp3", true);
        old.save(app, "Audio570474_cache.dat");

        service.selectCache("audio_cache.dat");
        run(AudioCacheLoader.class);
        download(url);
        // mergeAndDelete starts a loader that folds the file's entries into the current map, then
        // removes the file and its registry entry.
        service.mergeAndDelete("Audio570474_cache.dat");
        run(AudioCacheLoader.class);

        assertTrue(service.isCached("http://old/a.mp3"));
        assertTrue(service.isCached(url));
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached("http://old/a.mp3"));
        assertNull(AudioCacheService.getCacheMap("Audio570474_cache.dat"));
        assertFalse(app.getFileStreamPath("Audio570474_cache.dat").exists());
        assertTrue(actions.contains(ACTION_BROADCAST_LOADED));
        service.mergeAndDelete("Audio570474_cache.dat");
        // A second merge of a name already gone starts no loader.
        assertNull(started(AudioCacheLoader.class));
    }

    @Test
    public void savedMapIsLoadedByANewService() {
        service.selectCache("audio_cache.dat");
        run(AudioCacheLoader.class);
        String path = download(url);
        run(AudioCacheSaver.class);
        assertTrue(actions.contains(ACTION_BROADCAST_SAVED));
        controller.destroy();
        // Destroying the service and clearing the registry makes the new service read the saved
        // file instead of the map in memory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService second = controller.get();
        second.selectCache("audio_cache.dat");
        run(AudioCacheLoader.class);

        assertTrue(second.isCached(url));
        assertEquals(path, second.getFilePath(url));
    }

    @Test
    public void downloadEndingAfterASwitchToAnotherCacheIsRecordedInItsOwnFile() throws Exception {
        service.selectCache("old.dat");
        run(AudioCacheLoader.class);
        service.startDownload(url);
        // The download began under old.dat and the cache switches before it runs.
        service.selectCache("audio_cache.dat");
        run(FileDownloader.class);
        actions.clear();

        // The updater records the finished download in old.dat, the file of the map it began
        // under, not in the map now selected.
        run(AudioCacheUpdater.class);

        assertEquals(singletonList(ACTION_DOWNLOADED), actions);
        assertFalse(service.containsItem(url));
        assertTrue(AudioCacheMap.load(app, "old.dat").isCached(url));
    }

    @Test
    public void moreEntriesThanTheSizeEvictTheOldestAndDeleteItsFile() {
        String path = download(url);
        actions.clear();

        // With the downloaded entry added first, getDefaultCacheSize() more entries exceed the
        // size by one, so exactly that first entry is evicted, its file deleted and one
        // ACTION_DELETED sent.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemProgress("http://127.0.0.1/t" + i + ".mp3", 0);
        }
        idle();

        assertFalse(service.containsItem(url));
        assertFalse(new File(path).exists());
        assertEquals(singletonList(ACTION_DELETED), actions);
    }

    @Test
    public void evictionRemovesTheFirstAddedEntryNotTheLeastUsed() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Size 2; the listener records each evicted uri followed by whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + ok));
        File a = new File(map.createFilePath("http://h/a.mp3"));
        map.setFilePath("a", a.getPath());
        // Two calls for the same uri give two distinct paths, as assertNotEquals shows.
        File b = new File(map.createFilePath("http://h/a.mp3"));
        map.setFilePath("b", b.getPath());
        assertNotEquals(a, b);
        assertTrue(a.createNewFile() && b.createNewFile());
        // Marking a as PLAYING would keep it under least-recently-used eviction; the order here is
        // insertion.
        map.setStatus("a", CacheItem.Status.PLAYING);

        // A third key exceeds size 2, so a goes and its file is deleted, giving "atrue".
        map.setStatus("c", CacheItem.Status.QUEUED);

        assertEquals(singletonList("atrue"), deleted);
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertTrue(map.contains("b") && map.contains("c") && !map.contains("a"));
    }

    @Test
    public void mergeTakesTheOtherMapsEntriesUnlessOnlyTheOwnIsCached() {
        AudioCacheMap loaded = new AudioCacheMap(3, null);
        loaded.setCached("x", true);
        loaded.setStatus("y", CacheItem.Status.QUEUED);
        AudioCacheMap working = new AudioCacheMap(3, null);
        working.setStatus("x", CacheItem.Status.ERROR);
        working.setCached("y", true);
        working.setFilePath("y", "/c/y.mp3");
        working.setStatus("z", CacheItem.Status.QUEUED);

        // x: only loaded is cached, so loaded keeps its own entry and status NONE, not working's
        // ERROR. y: only working is cached, so its flag and path come over. z is new and is added.
        loaded.merge(working);

        assertTrue(loaded.isCached("x"));
        assertEquals(CacheItem.Status.NONE, loaded.getStatus("x"));
        assertTrue(loaded.isCached("y"));
        assertEquals("/c/y.mp3", loaded.getFilePath("y"));
        // The reverse lookup from file path to key follows the merged path.
        assertEquals("y", loaded.getFileKey("/c/y.mp3"));
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("z"));
    }

    @Test
    public void downloadCancelledHalfWayLeavesNoFile() throws Exception {
        byte[] body = new byte[1 << 20];
        CountDownLatch release = new CountDownLatch(1);
        // The server sends the first half of the 1 MiB body, then waits for the latch before
        // sending the rest.
        String slow = server.serveInHalves("/slow.mp3", "audio/mpeg", body, release).url("/slow.mp3");
        service.startDownload(slow);
        Intent request = started(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // onHandleIntent blocks on the second half, so it runs on its own thread while the test
        // cancels.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        File part = new File(service.getFilePath(slow) + ".part");
        // Polls, for up to 10 s, until the .part file holds at least half the body.
        for (long end = System.currentTimeMillis() + 10000; part.length() < body.length / 2
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // Idling delivers the downloader's progress to the service, which has marked the entry
        // DOWNLOADING.
        idle();
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem(slow).status);

        service.cancelDownload(slow);
        // The cancel reaches the running downloader; the latch then releases the rest of the body
        // so the worker can return.
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        release.countDown();
        worker.join(10000);
        idle();

        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(slow).status);
        assertFalse(part.exists());
        assertFalse(new File(service.getFilePath(slow)).exists());
    }

    @Test
    public void unacceptableMimeTypeIsRefused() {
        String page = server.url("/page.mp3");
        download(page);

        assertTrue(actions.contains(ACTION_ERROR));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        assertFalse(new File(service.getFilePath(page)).exists());
        // Neither the final file nor the partial .part file is left.
        assertFalse(new File(service.getFilePath(page) + ".part").exists());
    }

    @Test
    public void corruptCacheFileGivesErrorAndMissingOneIsNotAskedForAgain() throws Exception {
        try (FileOutputStream out = app.openFileOutput("audio_cache.dat", Context.MODE_PRIVATE)) {
            // Truncated JSON, so the load fails.
            out.write("{\"size\": 8, \"items\": [{\"uri\": ".getBytes("UTF-8"));
        }
        service.selectCache("audio_cache.dat");
        run(AudioCacheLoader.class);
        assertEquals(singletonList(ACTION_ERROR), actions);

        // old.dat does not exist: the first merge starts a loader, the second starts none, and
        // neither adds an error broadcast.
        service.mergeAndDelete("old.dat");
        run(AudioCacheLoader.class);
        service.mergeAndDelete("old.dat");

        assertNull(started(AudioCacheLoader.class));
        assertEquals(singletonList(ACTION_ERROR), actions);
    }
}
