/*
 * Drives each playlist screen, Audio570474 and Audio570508, through the track-info flow under
 * Robolectric. setUp binds both audio services, parks every AsyncTask in lookups, and registers
 * fake tags plus a LocalServer for files and status pages. A test opens a screen, retargets a
 * track's type and uri in place, and asks for info with askInfo. runLookups then runs the parked
 * tasks and idles the main looper so the result dialog appears, and infoDialog and text read it
 * back. Because tasks run only when asked, a test can cancel or rotate between request and answer.
 * The last test calls StreamInfoTask.parse directly.
 */
package com.torvevio.mahraganat.komtyndrii;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.torvevio.mahraganat.komtyndrii.TestDevice.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The track-info dialog of both screens, asked for through the track's context menu "Track info"
 * (group 6, item id = track index); then the rules of the SHOUTcast status line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * The host's set-up: Robolectric's ShadowActivity replaces Activity's managed dialogs (its
     * removeDialog does not dismiss, and no dialog is kept over a rotation); this lets Activity's
     * own showDialog, dismissDialog and removeDialog run, as on a device.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        protected void showDialog(int id) {
            // Forwards with a null bundle, as Activity.showDialog(int) does, so both overloads
            // reach the framework path instead of ShadowActivity's.
            reflector(Real.class, realActivity).showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Real.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Expected multi-line texts join their lines with the JVM line separator, so the assertions
     * hold the screens to that separator rather than to a fixed newline.
     */
    private static final String NL = System.getProperty("line.separator");
    /** Background tasks wait here until the test runs them, so a cancel can come first. */
    private final List<Runnable> lookups = new ArrayList<>();
    /**
     * Serves /song.mp3 to every test; some tests add status pages to it. tearDown closes it.
     */
    private LocalServer server;

    @Before
    public void setUp() throws IOException {
        // Registered before any screen opens, so the screens' bindService calls connect to these
        // instances.
        TestDevice.bindAsDevice(AudioService.class, "com.torvevio.mahraganat.komtyndrii.audio.action.START");
        TestDevice.bindAsDevice(AudioCacheService.class, AudioCacheService.ACTION_START);
        // Every AsyncTask the screens execute is only queued here, and nothing runs until
        // runLookups. This is what lets the cancel and rotation tests act between request and
        // result.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        // Every asset descriptor stands for the same registered file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "1999");
        // The three bytes are arbitrary; the tags come from the shadow retriever, keyed by this
        // URL.
        server = new LocalServer().serve("/song.mp3", 200, "audio/mpeg", new byte[] {1, 2, 3});
        ShadowMediaMetadataRetriever.addMetadata(server.url("/song.mp3"), METADATA_KEY_ARTIST, "Web Artist");
        // /bad.mp3 is never served. Setting it as a retriever's data source throws, which models a
        // file whose tags cannot be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url("/bad.mp3")),
                new IllegalArgumentException("not audio"));
    }

    @After
    public void tearDown() {
        // Closing the server and resetting DataSource keep one test's URLs and descriptor
        // transform out of the next.
        server.close();
        DataSource.reset();
    }

    @Test
    public void assetTrackShowsItsFileTags() {
        // Each screen class gets a fresh activity, but lookups is shared, so every round must
        // drain it with runLookups.
        for (Class<? extends Activity> cls : screens()) {
            Activity screen = open(cls);
            String title = item(screen, 0).title;
            askInfo(screen, 0);
            // The progress dialog is up while the tag lookup still sits unrun in lookups.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            runLookups();
            Dialog info = infoDialog();
            assertEquals(title, text(info, R.id.title_text));
            assertEquals(item(screen, 0).description, text(info, R.id.description_text));
            // No status page was fetched, so the SHOUTcast view stays hidden and text returns
            // null.
            assertNull(text(info, R.id.shoutcast_text));
            if (cls == Audio570474.class) {
                assertEquals("Asset Artist", text(info, R.id.artist_text));
                assertEquals("Asset Album", text(info, R.id.album_text));
                assertEquals("1999", text(info, R.id.year_text));
            } else {
                // Audio570508 shows no tags, as written.
                assertNull(text(info, R.id.artist_text));
            }
            info.dismiss();

            // A uri that names no asset: Audio570474 still opens the dialog with a marked title,
            // while Audio570508 closes the progress dialog and shows a toast.
            item(screen, 1).uri = "missing.wav";
            askInfo(screen, 1);
            runLookups();
            if (cls == Audio570474.class) {
                assertEquals(item(screen, 1).title + " [bad file URI]", text(infoDialog(), R.id.title_text));
            } else {
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void remoteTrackIsReadFromItsUrl() {
        for (Class<? extends Activity> cls : screens()) {
            Activity screen = open(cls);
            // remote changes the adapter's own item, so the screen sees the new type and URL
            // without reloading the list.
            AudioItem song = remote(item(screen, 0), AudioItem.TrackType.REMOTE, "/song.mp3");
            askInfo(screen, 0);
            runLookups();
            Dialog info = infoDialog();
            assertEquals(song.title, text(info, R.id.title_text));
            assertEquals(cls == Audio570474.class ? "Web Artist" : null, text(info, R.id.artist_text));
            info.dismiss();

            // A file whose tags cannot be read: a title-only dialog, or (Audio570508) none.
            AudioItem bad = remote(item(screen, 1), AudioItem.TrackType.REMOTE, "/bad.mp3");
            askInfo(screen, 1);
            runLookups();
            if (cls == Audio570474.class) {
                assertEquals(bad.title, text(infoDialog(), R.id.title_text));
                assertNull(text(infoDialog(), R.id.album_text));
            } else {
                // On this failure Audio570508 opens no info dialog; the latest dialog stays the
                // closed ProgressDialog.
                assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            }
        }
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws IOException {
        try (LocalServer offline = new LocalServer()) {
            // For a LIVE track the status page comes from /7.html on the stream's server. Here
            // that gives listeners 12, status 1 (online), peak 40, max 100, unique 9, bitrate 128.
            // Everything after the sixth comma, "Band - Song, live", is the song, shown under the
            // title after a blank line.
            server.serve("/7.html", 200, "text/html",
                    "<html><head></head><body>12,1,40,100,9,128,Band - Song, live</body></html>");
            // Status 0 reads as offline, and the empty song field leaves the title bare.
            offline.serve("/7.html", 200, "text/html", "<html><body>0,0,3,50,0,64,</body></html>");
            for (Class<? extends Activity> cls : screens()) {
                Activity screen = open(cls);
                AudioItem live = remote(item(screen, 0), AudioItem.TrackType.LIVE, "/stream");
                askInfo(screen, 0);
                runLookups();
                Dialog info = infoDialog();
                assertEquals(live.title + NL + NL + "Band - Song, live", text(info, R.id.title_text));
                assertEquals("Stream is online" + NL + "Listeners: 12 (unique: 9)" + NL
                        + "Peak listeners: 40" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps",
                        text(info, R.id.shoutcast_text));
                info.dismiss();

                AudioItem down = item(screen, 1);
                down.type = AudioItem.TrackType.LIVE;
                down.uri = offline.url("/stream");
                askInfo(screen, 1);
                runLookups();
                assertEquals(down.title, text(infoDialog(), R.id.title_text));
                // Only the start is pinned; the remaining lines are not checked here.
                assertTrue(text(infoDialog(), R.id.shoutcast_text).startsWith("Stream is offline" + NL
                        + "Listeners: 0 (unique: 0)"));
            }
        }
    }

    @Test
    public void unreadableStatusPageGivesTitleOnlyAndIsNotAskedAgain() throws IOException {
        for (Class<? extends Activity> cls : screens()) {
            // A fresh server per screen, so the first request really finds no /7.html.
            try (LocalServer station = new LocalServer()) {
                Activity screen = open(cls);
                AudioItem live = item(screen, 0);
                live.type = AudioItem.TrackType.LIVE;
                live.uri = station.url("/stream");
                askInfo(screen, 0); // no 7.html yet: 404
                runLookups();
                assertEquals(live.title, text(infoDialog(), R.id.title_text));
                assertNull(text(infoDialog(), R.id.shoutcast_text));
                infoDialog().dismiss();

                // The page is served only after the failure. The second askInfo must queue no
                // task, so the screen reuses the failed, title-only result instead of fetching
                // again.
                station.serve("/7.html", 200, "text/html", "5,1,5,10,5,96,Now");
                askInfo(screen, 0);
                assertTrue(lookups.isEmpty());
                assertEquals(live.title, text(infoDialog(), R.id.title_text));
            }
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        for (Class<? extends Activity> cls : screens()) {
            Activity screen = open(cls);
            askInfo(screen, 0);
            Dialog progress = ShadowDialog.getLatestDialog();
            // cancel rather than dismiss, so the dialog's cancel listener runs; the idle delivers
            // it before the parked task is run.
            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            // Running the task after the cancel must open no info dialog: the cancelled progress
            // dialog stays the latest one.
            runLookups();
            assertFalse(progress.isShowing());
            assertTrue(ShadowDialog.getLatestDialog() == progress);
        }
    }

    @Test
    public void rotationKeepsTheDialogContentAndScroll() {
        for (Class<? extends Activity> cls : screens()) {
            // The controller is kept so the test can recreate the activity later.
            ActivityController<? extends Activity> controller = start(cls);
            Activity screen = controller.get();
            StringBuilder longText = new StringBuilder();
            // Eighty lines make the content taller than the scroll view, so scrollTo(0, 300) is
            // not clamped, as the next assertion checks.
            for (int i = 0; i < 80; i++) {
                longText.append("line ").append(i).append('\n');
            }
            item(screen, 0).description = longText.toString();
            askInfo(screen, 0);
            runLookups();
            ScrollView scroll = (ScrollView) infoDialog().findViewById(R.id.scrollview);
            scroll.scrollTo(0, 300);
            assertEquals(300, scroll.getScrollY());

            // recreate destroys and rebuilds the activity. The managed dialog must come back with
            // its text and its scroll offset.
            controller.recreate();
            // Drains whatever the recreated screen queued, so the checks hold whether or not the
            // lookup is repeated.
            runLookups();
            Dialog info = infoDialog();
            assertEquals(longText.toString(), text(info, R.id.description_text));
            assertEquals(cls == Audio570474.class ? "Asset Artist" : null, text(info, R.id.artist_text));
            assertEquals(300, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
        }
    }

    @Test
    public void statusLineRules() throws IOException {
        // Rejected inputs: an empty string, only five fields, a non-numeric second field, and an
        // HTML body with two fields.
        for (String bad : new String[] {"", "1,1,5,10,1", "1,x,5,10,1,128,Song", "<html><body>1,1</body></html>"}) {
            try {
                StreamInfoTask.parse(bad);
                fail("accepted " + bad);
            } catch (IOException expected) {
                // not a status line
            }
        }
        // Upper-case tags and a meta tag around the body are skipped. " 0" with its leading space
        // still parses as 0. Commas after the sixth field stay in the song, giving "A, B, and C".
        StreamStatus status = StreamInfoTask.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3, 0,7,32,2,56,A, B, and C</body></html>");
        assertEquals(3, status.currentListeners);
        assertEquals(0, status.streamStatus);
        assertEquals(7, status.peakListeners);
        assertEquals(32, status.maxListeners);
        assertEquals(2, status.uniqueListeners);
        assertEquals(56, status.bitrate);
        assertEquals("A, B, and C", status.getSongTitle());
    }

    private static List<Class<? extends Activity>> screens() {
        List<Class<? extends Activity>> list = new ArrayList<>();
        list.add(Audio570474.class);
        list.add(Audio570508.class);
        return list;
    }

    private static ActivityController<? extends Activity> start(Class<? extends Activity> cls) {
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start, resume and visible; the idle then runs
        // work those steps posted to the main looper.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, new Intent(app, cls)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Activity open(Class<? extends Activity> cls) {
        return start(cls).get();
    }

    private AudioItem remote(AudioItem item, AudioItem.TrackType type, String path) {
        item.type = type;
        item.uri = server.url(path);
        return item;
    }

    /** The context menu's "Track info" for the track at index. */
    private static void askInfo(Activity screen, int index) {
        // The screen's onContextItemSelected is called directly, without a long-press; the idle
        // then lets the progress dialog show.
        RoboMenuItem menuItem = new RoboMenuItem(screen);
        menuItem.setGroupId(6);
        menuItem.setItemId(index);
        screen.onContextItemSelected(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runLookups() {
        // Takes from the front so tasks run in queue order, and rechecks the list so a task queued
        // by another task also runs.
        while (!lookups.isEmpty()) {
            lookups.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is a showing, non-progress dialog.
        assertTrue("info dialog expected", dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Any ProgressDialog still showing, not just the latest, fails the check, so a lookup
            // that leaves its progress dialog open is caught.
            assertFalse("progress dialog left open", shown instanceof ProgressDialog && shown.isShowing());
        }
        return dialog;
    }

    /** The text of a view of the dialog, or null when the view is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // GONE and INVISIBLE both count as hidden. An id missing from the dialog makes view null
        // and throws.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
