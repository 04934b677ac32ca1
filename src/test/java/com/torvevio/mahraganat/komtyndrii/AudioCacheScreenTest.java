/*
 * Checks the two screens Audio570474 and Audio570508 against AudioService and AudioCacheService,
 * both bound through TestDevice. A LocalServer serves a 30000-byte mp3. The screens go through
 * Robolectric lifecycles and get context-menu items by group id. The FileDownloader intents they
 * start are then handled by hand, and the test checks the cache's entries and files. AsyncTasks
 * run inline and idle() drains the main looper, so CacheSyncTask results and posted replies are in
 * place before each assertion.
 */
package com.torvevio.mahraganat.komtyndrii;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The cache as the two screens use it: the binding, CacheSyncTask and context-menu groups 11-19. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheScreenTest {
    private Application app;
    private LocalServer server;
    private AudioCacheService cache;
    /**
     * Every bound service controller is kept so tearDown can destroy it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // With Runnable::run as executor, AsyncTask background work runs on the calling thread and
        // finishes within the call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new LocalServer().serve("/song.mp3", 200, "audio/mpeg", new byte[30000]);
        // The map registry is static; registering null clears whatever an earlier test left under
        // this name.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        services.add(TestDevice.bindAsDevice(AudioService.class, "com.torvevio.mahraganat.komtyndrii.audio.action.START"));
        ServiceController<AudioCacheService> cacheService =
                TestDevice.bindAsDevice(AudioCacheService.class, AudioCacheService.ACTION_START);
        services.add(cacheService);
        // Assertions read the cache through this instance.
        cache = cacheService.get();
    }

    @After
    public void tearDown() {
        server.close();
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
    }

    /**
     * getDeclaredField looks only at the runtime class, so the field must be declared by that
     * exact class, not a superclass.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intents started for the given service since the last call. */
    private List<Intent> started(Class<?> cls) {
        // Takes every queued started-service intent and drops those for other classes, so a call
        // also clears the queue.
        List<Intent> intents = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (cls.getName().equals(intent.getComponent().getClassName())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /**
     * The item has id 0 and only a group id, so the screens' handlers must go by group; a false
     * return (not handled) fails the test.
     */
    private void select(Activity screen, int group) {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        idle();
    }

    @Test
    public void bothScreensBindTheCacheServiceWhileStartedAndRunCacheSyncTask() throws Exception {
        List<Class<? extends Activity>> screens = asList(Audio570474.class, Audio570508.class);
        // Each screen's first track is marked cached with a path under /gone/, which does not
        // exist, so CacheSyncTask has a stale entry to correct.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (Class<? extends Activity> cls : screens) {
            saved.setCached(firstTrack(cls), true);
            saved.setFilePath(firstTrack(cls), "/gone/" + firstTrack(cls));
        }
        // Registered under the name the screens select, so they get this map without loading a
        // file.
        AudioCacheService.registerCacheMap("audio_cache.dat", saved);

        for (Class<? extends Activity> cls : screens) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls).setup();
            idle();

            // Bound: the screen's selectCache picked up the saved map, and CacheSyncTask took the
            // flag off the entry whose file is gone.
            assertTrue(cache.containsItem(firstTrack(cls)));
            assertFalse(cache.isCached(firstTrack(cls)));
            // The connection is read while bound so its identity can be found in the unbound list
            // after stop.
            Object connection = field(screen.get(), "cacheConnection");
            screen.pause().stop();
            assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
            screen.destroy();
        }
    }

    /**
     * Looks up the string array "<SimpleName>_track_files" by name and returns its first entry.
     */
    private String firstTrack(Class<?> cls) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                cls.getSimpleName() + "_track_files", "array", app.getPackageName()))[0];
    }

    @Test
    public void contextMenuGroupsDownloadCancelAndDeleteTheTrack() throws Exception {
        String url = server.url("/song.mp3");
        for (Class<? extends Activity> cls : asList(Audio570474.class, Audio570508.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
            Activity screen = controller.get();
            idle();
            Field playlist = cls.getDeclaredField("playlist");
            playlist.setAccessible(true);
            // A single remote track at the local server replaces the screen's playlist, so the
            // menu groups act on a file the test controls.
            playlist.set(screen, new Playlist(cls.getSimpleName() + "/playlist",
                    singletonList(new AudioItem(url, AudioItem.TrackType.REMOTE, "Song", ""))));
            // Clears downloader intents started during setup so the next count sees only the
            // menu's requests.
            started(FileDownloader.class);

            select(screen, 12);
            select(screen, 13);
            List<Intent> requests = started(FileDownloader.class);
            // Group 12 and group 13 each start one FileDownloader intent, the download and then
            // its cancel.
            assertEquals(2, requests.size());
            IntentServiceController<FileDownloader> downloader =
                    Robolectric.buildIntentService(FileDownloader.class, requests.get(0)).create();
            // The cancel reaches the same IntentService instance before the download is handled,
            // so the download already sees it as cancelled.
            downloader.get().onStartCommand(requests.get(1), 0, 2);
            downloader.handleIntent();
            idle();
            assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);

            // Group 11 downloads the track and then asks AudioService to play it.
            select(screen, 11);
            Robolectric.buildIntentService(FileDownloader.class, started(FileDownloader.class).get(0))
                    .create().handleIntent();
            idle();
            String path = cache.getFilePath(url);
            assertTrue(cache.isCached(url));
            assertTrue(new File(path).exists());
            Intent play = started(AudioService.class).get(0);
            assertEquals("com.torvevio.mahraganat.komtyndrii.audio.action.PLAY", play.getAction());
            // -1 as default makes a missing TRACK_INDEX extra fail the check.
            assertEquals(0, play.getIntExtra("com.torvevio.mahraganat.komtyndrii.extra.TRACK_INDEX", -1));

            // Group 19 deletes the cached file and clears the entry's cached flag.
            select(screen, 19);
            assertFalse(cache.isCached(url));
            assertFalse(new File(path).exists());
            // Ending the lifecycle releases the screen's binding before the next screen class is
            // tried.
            controller.pause().stop().destroy();
        }
    }
}
