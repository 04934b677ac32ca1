/*
 * Exercises both playlist managers by building them in Robolectric with the same intents the
 * screens send. Each outcome is checked two ways: the status the manager stores and the local
 * broadcast it sends. listen registers one receiver for every result broadcast of both screens
 * before each test, and assertResult idles the main looper to deliver them and compares the last
 * one. Small helpers map a screen name to its manager class, current playlist and JSON file. The
 * static remoteList and the RemoteList subclasses, which PlaybackScreenTest also uses, add a
 * fourth array entry naming a remote playlist.
 */
package com.torvevio.mahraganat.komtyndrii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Both playlist managers, started with the intents the screens send, and the screens' list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix with a trailing dot; actions and broadcasts are built as prefix + screen +
     * ".PlaylistManager.action." + name, e.g. "...Audio570474.PlaylistManager.action.LOAD".
     */
    private static final String PKG = "com.torvevio.mahraganat.komtyndrii.";
    /**
     * Extras share one prefix for both screens, unlike actions and broadcasts, which carry the
     * screen name.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String[] SCREENS = {"Audio570474", "Audio570508"};
    /**
     * withRemoteList reads this at every array lookup; tests set it right before running a
     * manager, and it stays set across tests.
     */
    static String remoteList;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in delivery order; assertResult reads the last one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String screen : SCREENS) {
            // Five names for each of the two screens give ten actions in one filter.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        // A filter matches only if it lists every category the intent carries, so this admits
        // broadcasts that add DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, so broadcasts appear here only after
        // idle().
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadReportsFreshStaleNotFoundAndErrors() throws Exception {
        for (String screen : SCREENS) {
            // Maximum age of one day; a file older than that counts as stale.
            Intent load = intent(screen, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            run(manager(screen), load);
            // No file exists yet, so the first load finds nothing.
            assertResult(screen, PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");

            // Writes a two-track playlist under the file name that the manager reads.
            new Playlist.Serializer(PlaylistTest.tracks(screen + "/playlist", "a", "b")).save(app, file(screen).getName());
            run(manager(screen), load);
            Intent loaded = assertResult(screen, PlaylistStatus.FRESH, "PLAYLIST_LOADED");
            assertEquals(screen + "/playlist", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(2, current(screen).size());

            JSONObject json = new JSONObject(read(file(screen)));
            // 25 hours back, one hour past the one-day limit.
            json.put("timestamp", System.currentTimeMillis() - 25 * DateUtils.HOUR_IN_MILLIS);
            write(file(screen), json.toString());
            run(manager(screen), load);
            assertResult(screen, PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");

            // Truncated JSON that cannot be parsed.
            write(file(screen), "{\"timestamp\":");
            run(manager(screen), load);
            assertResult(screen, PlaylistStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED");
        }
    }

    @Test
    public void expandFetchesTheRemoteListOfTheArraysAndSaves() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.serve("/radio.m3u", 200, "audio/x-mpegurl",
                    "#EXTINF:-1,Live One\nhttp://127.0.0.1/one.mp3\nhttp://127.0.0.1/two.mp3\n");
            for (String screen : SCREENS) {
                Class<? extends IntentService> manager = screen.equals(SCREENS[0]) ? RemoteList474.class : RemoteList508.class;
                remoteList = server.url("/radio.m3u");
                // The fourth array entry, the remote list, becomes its two tracks, so three array
                // entries plus two give five items.
                run(manager, expandIntent(screen));
                assertResult(screen, PlaylistStatus.SAVED, "PLAYLIST_SAVED");
                // With SAVE_AFTER_EXPANDING the manager broadcasts EXPANDED and then SAVED, so
                // EXPANDED is second to last.
                Intent expanded = broadcasts.get(broadcasts.size() - 2);
                assertEquals(PKG + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", expanded.getAction());
                assertEquals(screen + "/list", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
                Playlist playlist = current(screen);
                assertEquals(5, playlist.size());
                // Index 3 takes its title from the EXTINF line, not from the "Radio" that
                // withRemoteList put in the titles array.
                assertEquals("Live One", playlist.getItem(3).title);
                assertEquals("http://127.0.0.1/two.mp3", playlist.getItem(4).uri);
                assertTrue(new JSONObject(read(file(screen))).has("timestamp"));

                // No context serves this path, so HttpServer answers 404 and the expansion fails.
                remoteList = server.url("/gone.m3u");
                run(manager, expandIntent(screen));
                Intent error = assertResult(screen, PlaylistStatus.ERROR_EXPANDING, "ERROR");
                // The error broadcast still names the id of the skeleton that expandIntent set.
                assertEquals(screen + "/list", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
            }
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception {
        for (String screen : SCREENS) {
            // With no current playlist there is nothing to write.
            setCurrent(screen, null);
            run(manager(screen), intent(screen, "SAVE"));
            assertResult(screen, PlaylistStatus.ERROR_SAVING, "ERROR");

            setCurrent(screen, PlaylistTest.tracks(screen + "/playlist", "a"));
            run(manager(screen), intent(screen, "SAVE"));
            Intent saved = assertResult(screen, PlaylistStatus.SAVED, "PLAYLIST_SAVED");
            // FILENAME echoes the name passed in intent(), e.g. "Audio570474_playlist.json".
            assertEquals(file(screen).getName(), saved.getStringExtra(EXTRA + "FILENAME"));
            assertEquals("a", new JSONObject(read(file(screen))).getJSONArray("items").getJSONObject(0).getString("uri"));
        }
    }

    @Test
    public void cancelMakesLaterLoadsAndExpansionsReportCancelled() throws Exception {
        for (String screen : SCREENS) {
            // A saved file exists, so a LOAD would otherwise find a fresh playlist.
            new Playlist.Serializer(PlaylistTest.tracks(screen + "/playlist", "a")).save(app, file(screen).getName());
            Intent cancel = intent(screen, "CANCEL");
            // One instance takes CANCEL through onStartCommand and then handles LOAD and EXPAND
            // directly, so the later requests meet the cancel on that same instance.
            IntentService service = Robolectric.buildIntentService(manager(screen), cancel).create().get();
            service.onStartCommand(cancel, 0, 1);
            handle(service, intent(screen, "LOAD"));
            assertResult(screen, PlaylistStatus.CANCELLED_LOADING, "ERROR");
            handle(service, expandIntent(screen));
            assertResult(screen, PlaylistStatus.CANCELLED_EXPANDING, "ERROR");
        }
    }

    @Test
    public void screenListsItsTracksLongPressOpensTheMenuAndRefreshExpands() throws Exception {
        // Makes both services bindable for their start actions before the screens are built.
        TestDevice.bindAsDevice(AudioService.class, "com.torvevio.mahraganat.komtyndrii.audio.action.START");
        TestDevice.bindAsDevice(AudioCacheService.class, AudioCacheService.ACTION_START);
        for (String screen : SCREENS) {
            // Builds each screen by its class name, e.g. PKG + "Audio570474".
            Activity activity = Robolectric.buildActivity(Class.forName(PKG + screen).asSubclass(Activity.class)).setup().get();
            // Runs the work posted during setup before the list is measured.
            idle();
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            // Exactly 480×800, so row 1 is laid out and getChildAt(1) returns it.
            recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 480, 800);
            View row = recycler.getChildAt(1);
            assertEquals(array(screen, "titles")[1], ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(array(screen, "descriptions")[1], ((TextView) row.findViewById(R.id.description)).getText().toString());

            // performLongClick returns true only if a listener consumed the press.
            assertTrue(row.performLongClick());
            idle();
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(array(screen, "titles")[1], shadowOf(menu).getTitle().toString());
            assertEquals(app.getString(R.string.audio_context_menu_track_info),
                    ((MenuItem) shadowOf(menu).getAdapter().getItem(0)).getTitle().toString());
            menu.dismiss();

            assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
            Intent expand = null;
            // Drains every started service and keeps the last EXPAND for this screen; other
            // intents are taken off the queue unused.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if ((PKG + screen + ".PlaylistManager.action.EXPAND").equals(started.getAction())) {
                    expand = started;
                }
            }
            assertNotNull(expand);
            assertEquals(resId(screen, "files"), expand.getIntExtra(EXTRA + "FILES_RES_ID", 0));
            // Refresh only asks for the expansion; the current playlist stays empty until the
            // manager runs.
            assertEquals(0, current(screen).size());
            run(manager(screen), expand);
            assertResult(screen, PlaylistStatus.SAVED, "PLAYLIST_SAVED");
            // The adapter must hold the very items of the manager's current playlist, not copies.
            assertSame(current(screen).getItem(0), ((PlaylistAdapter) recycler.getAdapter()).getItem(0));
        }
    }

    /** Arrays of the screen plus one "playlist" entry naming remoteList. */
    static Resources withRemoteList(final Resources real) {
        // A new Resources over the same assets, metrics and configuration, overriding only
        // getStringArray.
        return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String name = real.getResourceEntryName(id);
                // copyOf truncates or pads to four entries, and index 3 is then overwritten.
                String[] values = Arrays.copyOf(real.getStringArray(id), 4);
                // Chosen by entry name: "..._files" gets remoteList, "..._types" gets "playlist",
                // and any other array, such as titles or descriptions, gets "Radio". For example,
                // Audio570474_track_files becomes its first three entries plus remoteList.
                values[3] = name.endsWith("_files") ? remoteList : name.endsWith("_types") ? "playlist" : "Radio";
                return values;
            }
        };
    }

    /**
     * Public and static so Robolectric can build it by class; only its resources differ from the
     * screen's manager.
     */
    public static class RemoteList474 extends Audio570474_PlaylistManager {
        @Override
        public Resources getResources() {
            return withRemoteList(super.getResources());
        }
    }

    public static class RemoteList508 extends Audio570508_PlaylistManager {
        @Override
        public Resources getResources() {
            return withRemoteList(super.getResources());
        }
    }

    /** The EXPAND intent of the screen's expandPlaylist, with its skeleton set as current. */
    private Intent expandIntent(String screen) {
        // The skeleton playlist the manager fills, identified by playlistId.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.playlistId = screen + "/list";
        setCurrent(screen, builder.build());
        // SAVE_AFTER_EXPANDING makes the manager also write the file and send PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        return intent(screen, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", resId(screen, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", resId(screen, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", resId(screen, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", resId(screen, "types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent intent(String screen, String action) {
        // Each intent names its manager as component and carries the screen's file name. For
        // example, SAVE for Audio570508 gets the action
        // "...Audio570508.PlaylistManager.action.SAVE" and FILENAME "Audio570508_playlist.json".
        return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, app, manager(screen))
                .putExtra(EXTRA + "FILENAME", file(screen).getName());
    }

    private static Class<? extends IntentService> manager(String screen) {
        // SCREENS[0] maps to the first manager, and any other name to the second.
        return screen.equals(SCREENS[0]) ? Audio570474_PlaylistManager.class : Audio570508_PlaylistManager.class;
    }

    private static void run(Class<? extends IntentService> manager, Intent intent) {
        // handleIntent calls onHandleIntent on this thread, so the work is done and its broadcasts
        // are queued before run returns.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
    }

    private static void handle(IntentService service, Intent intent) {
        // Uses the given instance without create or destroy, so state set on it earlier, such as a
        // cancel, is kept.
        if (service instanceof Audio570474_PlaylistManager) {
            ((Audio570474_PlaylistManager) service).onHandleIntent(intent);
        } else {
            ((Audio570508_PlaylistManager) service).onHandleIntent(intent);
        }
    }

    /** The stored status and the last broadcast, whose STATUS extra (if any) names the same. */
    private Intent assertResult(String screen, PlaylistStatus status, String broadcast) {
        // Dispatches the pending local broadcasts into broadcasts before anything is read.
        idle();
        boolean first = screen.equals(SCREENS[0]);
        assertEquals(status, first ? Audio570474_PlaylistManager.readStatus(app) : Audio570508_PlaylistManager.readStatus(app));
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PKG + screen + ".PlaylistManager.broadcast." + broadcast, last.getAction());
        String sent = last.getStringExtra(EXTRA + "STATUS");
        assertTrue(sent == null || sent.equals(status.name()));
        return last;
    }

    private static Playlist current(String screen) {
        return screen.equals(SCREENS[0]) ? Audio570474_PlaylistManager.getCurrentPlaylist() : Audio570508_PlaylistManager.getCurrentPlaylist();
    }

    private static void setCurrent(String screen, Playlist playlist) {
        if (screen.equals(SCREENS[0])) {
            Audio570474_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio570508_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private int resId(String screen, String kind) {
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    private String[] array(String screen, String kind) {
        return app.getResources().getStringArray(resId(screen, kind));
    }

    private File file(String screen) {
        // The file lives in the app's files directory, e.g. files/Audio570474_playlist.json.
        return new File(app.getFilesDir(), screen + "_playlist.json");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        // FileOutputStream truncates the file first, so the text replaces the whole content.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void idle() {
        // Runs every task posted to the main looper that is due at the current fake time.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
