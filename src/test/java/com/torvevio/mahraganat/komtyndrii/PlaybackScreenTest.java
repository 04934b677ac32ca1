/*
 * Drives both playback screens through Robolectric against one live AudioService instance, and
 * checks what the service and the views show after each user step. launch keeps only one screen
 * alive, so screens.get(0) is always the current screen. Robolectric only records the intents a
 * screen starts, so every step ends in deliver, which runs the main looper and hands each
 * AudioService intent to the held instance. wait advances the fake clock before delivering.
 * tearDown destroys the screens and then every service controller created during the test.
 */
package com.torvevio.mahraganat.komtyndrii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The player controls of both screens, driven as a user drives them. The screens bind the
 * services as a device binds them, and the intents they start reach AudioService as Android
 * delivers them. The MediaPlayer is the host's (ShadowMediaPlayer, every track 10 s long).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest {
    /**
     * Duration in milliseconds that every data source reports, so the total time reads "0:10" and
     * the seek bar max is 10000.
     */
    private static final int LENGTH = 10000;

    private Application app;
    private AudioService service;
    /**
     * Every service controller built for a test, destroyed in tearDown.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Holds at most one launched screen, because launch clears it first.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The second MediaInfo argument is the preparation delay, so each track prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // Kept so that deliver can call onStartCommand on the same instance the screens are bound
        // to.
        service = bindToEveryIntent(AudioService.class);
        // Added to services so that tearDown destroys it too.
        services.add(TestDevice.bindAsDevice(AudioCacheService.class, AudioCacheService.ACTION_START));
    }

    @After
    public void tearDown() {
        // Screens go first, while the services they are bound to still exist.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
    }

    /** Unlike TestDevice.bindAsDevice, the binder answers every bind the screens make, whatever its action. */
    private <S extends Service> S bindToEveryIntent(Class<S> cls) {
        // create runs onCreate but not onBind, so the binder is fetched by hand below.
        ServiceController<S> controller = Robolectric.buildService(cls).create();
        services.add(controller);
        // An intent with no action and no data, addressed only by component.
        Intent intent = new Intent(null, null, app, cls);
        IBinder binder = controller.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
        return controller.get();
    }

    private <T extends Activity> T launch(Class<T> cls, String extra, Object value) {
        // The old screen is paused, stopped and destroyed before the new one starts, so two
        // screens never share the service.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        Intent intent = new Intent(app, cls);
        // Only Integer and Boolean values become extras; a null value, as most calls pass, adds
        // none, and the extra name is then ignored.
        if (value instanceof Integer) {
            intent.putExtra(extra, (Integer) value);
        } else if (value instanceof Boolean) {
            intent.putExtra(extra, (Boolean) value);
        }
        // setup runs create, start and resume, and makes the window visible.
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        // Hands the intents the screen started while coming up, such as its auto-play, to the
        // service.
        deliver();
        View decor = screen.get().getWindow().getDecorView();
        // Lays out a 480×800 window so the RecyclerView has real rows; findViewByPosition in
        // tapTrack returns null for rows that were never laid out.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        return screen.get();
    }

    /** Hands the intents started for AudioService to it, as Android does. */
    private void deliver() {
        // Runs posted work first, so the intents it starts are already queued.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent as it reads it. The loop therefore ends once
        // the queue is empty, and that includes intents started while an earlier one was handled.
        // Intents for other components are read and not delivered.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // The flags are always 0 and the startId is always 1.
                service.onStartCommand(intent, 0, 1);
            }
            // Runs whatever the service posted while handling this intent before the next one is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void wait(int millis) {
        // idleFor moves the fake clock forward and runs every task that falls due in that span.
        // For example, wait(500) runs a task posted for 500 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        deliver();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private void tapTrack(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).findViewByPosition(index).performClick();
        deliver();
    }

    private void contextItem(Activity screen, int group, int index) {
        // RoboMenuItem(index) makes index the item id, so the screen sees the group id and the row
        // index as a context menu item would carry them.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        deliver();
    }

    private String[] titles(Class<?> cls) {
        // Looks up the array "<SimpleName>_track_titles", e.g. Audio570474_track_titles;
        // getIdentifier returns 0 if it is absent, and getStringArray then throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                cls.getSimpleName() + "_track_titles", "array", app.getPackageName()));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        // INVISIBLE and GONE both count as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void controlsOfBothScreensActOnTheService() {
        // Both screens run the same script against the one shared service.
        for (Class<? extends Activity> cls : Arrays.asList(Audio570474.class, Audio570508.class)) {
            String[] titles = titles(cls);
            Activity screen = launch(cls, null, null);
            // Row 1 is the second track, so titles[1] is expected.
            tapTrack(screen, 1);
            assertTrue(service.isPlaying());
            assertEquals(titles[1], text(screen, R.id.track_title));
            assertEquals("0:10", text(screen, R.id.time_total));
            assertTrue(shown(screen, R.id.pause));
            assertFalse(shown(screen, R.id.play));

            SeekBar bar = screen.findViewById(R.id.seekbar);
            assertEquals(LENGTH, bar.getMax());
            // Calls the listener directly with fromUser true, as a drag to the middle would; 5000
            // ms of 10000 must read as 0:05.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
            deliver();
            assertEquals(5000, service.getCurrentPosition());
            assertEquals("0:05", text(screen, R.id.time_current));

            click(screen, R.id.pause);
            assertTrue(service.isPaused());
            assertTrue(shown(screen, R.id.play));
            // While paused, the current time blinks: hidden after 500 ms and shown again after the
            // next 500 ms.
            wait(500);
            assertFalse(shown(screen, R.id.time_current));
            wait(500);
            assertTrue(shown(screen, R.id.time_current));

            click(screen, R.id.play);
            assertTrue(service.isPlaying());
            // At least 5000, because resuming continues from the seek point instead of restarting.
            assertTrue(service.getCurrentPosition() >= 5000);
            click(screen, R.id.next);
            assertEquals(titles[2], service.getNowPlayingText());
            click(screen, R.id.prev);
            // Two steps back from index 2 lead through 1 to 0.
            click(screen, R.id.prev);
            assertEquals(titles[0], text(screen, R.id.track_title));

            // Stop is an options-menu item, not a button, so it is selected directly and then
            // delivered.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
            deliver();
            assertTrue(service.isStopped());
            assertTrue(shown(screen, R.id.play));
        }
    }

    @Test
    public void repeatAndShuffleControlsSetTheModeAndKeepIt() {
        String[] titles = titles(Audio570508.class);
        Audio570508 screen = launch(Audio570508.class, null, null);
        // The launch already started titles[0]; one click on the indicator selects repeat-one.
        click(screen, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // 10100 ms runs past the end of the 10000 ms track, so with repeat-one the same title is
        // still current afterwards.
        wait(LENGTH + 100);
        assertEquals(titles[0], service.getNowPlayingText());

        click(screen, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The assertion follows without deliver, so this mode must reach the service without a
        // started intent.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A fresh screen, opened as from the notification, must show both modes that were set
        // before.
        Audio570508 again = launch(Audio570508.class, "fromNotification", true);
        // The PopupMenu only supplies an empty Menu, so the options menu can be inflated into it
        // and onPrepareOptionsMenu can set its check marks.
        PopupMenu popup = new PopupMenu(again, again.findViewById(R.id.play));
        again.getMenuInflater().inflate(R.menu.audio_list_options_menu, popup.getMenu());
        again.onPrepareOptionsMenu(popup.getMenu());
        assertTrue(popup.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(popup.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void aLaunchPlaysTheTrackItAsksForButNeverCutsIntoPlayback() {
        for (Class<? extends Activity> cls : Arrays.asList(Audio570474.class, Audio570508.class)) {
            String[] titles = titles(cls);
            // Stopped, then (for the second screen) paused on the other list: the launch plays.
            launch(cls, null, null);
            assertEquals(titles[0], service.getNowPlayingText());
            // Two seconds of play, so a restart would show as a position under 2000.
            wait(2000);
            launch(cls, null, null);
            // AutoPlayTrack 2 is ignored while a track plays: titles[0] keeps playing from where
            // it was.
            launch(cls, "AutoPlayTrack", 2);
            assertEquals(titles[0], service.getNowPlayingText());
            assertTrue(service.isPlaying() && service.getCurrentPosition() >= 2000);
            // launch left only this screen, so index 0 is the screen just launched.
            click(screens.get(0).get(), R.id.pause);
            launch(cls, null, null);
            assertTrue(service.isPaused());
            assertEquals(titles[0], service.getNowPlayingText());
        }
        // After the loop, the last screen stops playback; with nothing playing, AutoPlayTrack 2 is
        // honoured and picks titles[2].
        screens.get(0).get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        deliver();
        launch(Audio570474.class, "AutoPlayTrack", 2);
        assertEquals(titles(Audio570474.class)[2], service.getNowPlayingText());
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRowOrSaysThereIsNone() {
        for (Class<? extends Activity> cls : Arrays.asList(Audio570474.class, Audio570508.class)) {
            Activity screen = launch(cls, "fromNotification", true);
            // Nothing plays, or (for the second screen) the other list plays.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
            assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
            // Playing row 2 gives goto_current_track a target.
            tapTrack(screen, 2);
            ShadowToast.reset();
            RecyclerView list = screen.findViewById(R.id.recycler);
            // Height of one row, taken from the 800-pixel layout that launch did.
            int row = list.getChildAt(0).getHeight();
            // Laid out one row tall, the list shows exactly one row, so the first visible position
            // is the scroll position.
            layoutList(list, row);
            assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());

            screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
            // The scroll takes effect on the next layout, so the list is laid out again before it
            // is read.
            layoutList(list, row);
            assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
            assertEquals(0, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void anExpandKeepsThePlayingTrackAndItsOwnerScreen() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Both lists hold the same two tracks in opposite order, so after the second refresh
            // the playing track sits at a new index.
            server.serve("/a.m3u", 200, "audio/x-mpegurl", "http://127.0.0.1/one.mp3\nhttp://127.0.0.1/two.mp3\n");
            server.serve("/b.m3u", 200, "audio/x-mpegurl", "http://127.0.0.1/two.mp3\nhttp://127.0.0.1/one.mp3\n");
            for (Class<? extends Activity> cls : Arrays.asList(Audio570474.class, Audio570508.class)) {
                Activity screen = launch(cls, "fromNotification", true);
                // Expansion puts a.m3u's tracks at indexes 3 and 4, after the three array entries,
                // so row 4 is two.mp3.
                refreshWithRemoteList(screen, server.url("/a.m3u"));
                tapTrack(screen, 4);
                assertEquals("http://127.0.0.1/two.mp3", service.getCurrentItem().uri);
                // Tapping the notification must open the screen that owns the playback, with
                // fromNotification set.
                PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
                Intent open = shadowOf(tap).getSavedIntent();
                assertEquals(cls.getName(), open.getComponent().getClassName());
                assertTrue(open.getBooleanExtra("fromNotification", false));

                // b.m3u lists two.mp3 first, so it now sits at index 3, and the current index must
                // follow it from 4 to 3.
                refreshWithRemoteList(screen, server.url("/b.m3u"));
                assertEquals(3, service.getPlaylist().getCurrentIndex());
                // Stops playback so the next screen starts with nothing playing.
                screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
                deliver();
            }
        }
    }

    /** The screen's Refresh, its EXPAND run by a manager whose arrays end in a "playlist" entry. */
    private void refreshWithRemoteList(Activity screen, String list) {
        // withRemoteList reads this static field on each array lookup, so it must be set before
        // the manager runs.
        PlaylistManagerTest.remoteList = list;
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // Drains the started services and runs only the EXPAND intent; every other intent read
        // here is taken off the queue without being delivered.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getAction() != null && intent.getAction().endsWith(".PlaylistManager.action.EXPAND")) {
                Class<? extends IntentService> manager = screen instanceof Audio570474
                        ? PlaylistManagerTest.RemoteList474.class : PlaylistManagerTest.RemoteList508.class;
                // Runs on this thread the manager subclass whose arrays gain the remote entry.
                Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
            }
        }
        // Delivers the manager's broadcasts and any later service starts, then lays out 800 pixels
        // so tapTrack can reach row 4.
        deliver();
        layoutList(screen.findViewById(R.id.recycler), 800);
    }

    private static void layoutList(RecyclerView list, int height) {
        // Both dimensions are EXACTLY, so the list gets exactly 480 by height pixels whatever its
        // content.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
    }

    @Test
    public void theNotificationWhilePlayingReopensTheListWithoutAutoPlay() throws Exception {
        String[] titles = titles(Audio570474.class);
        Activity screen = launch(Audio570474.class, null, null);
        tapTrack(screen, 1);
        // The last foreground notification carries the title of the playing track.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(titles[1], notification.extras.getString(Notification.EXTRA_TITLE));

        // Sending the content intent only records the activity start, so the screen is relaunched
        // by hand below with the same extra.
        notification.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Audio570474.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        wait(2000);
        launch(Audio570474.class, "fromNotification", true);
        assertEquals(titles[1], service.getNowPlayingText());
        assertTrue(service.getCurrentPosition() >= 2000);

        // The service stays in the foreground while playing; stop must leave the foreground and
        // remove the notification.
        assertFalse(shadowOf(service).isForegroundStopped());
        screens.get(0).get().onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        deliver();
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void shareSendsTheTrackTextOrTheAppName() {
        Audio570508 screen = launch(Audio570508.class, null, null);
        // The launch started titles[0], so share names it.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, titles(Audio570508.class)[0]),
                sent.getStringExtra(Intent.EXTRA_TEXT));
        // Group 4, item 2 shares row 2 by its own title.
        contextItem(screen, 4, 2);
        assertEquals(app.getString(R.string.listening_to, titles(Audio570508.class)[2]),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        deliver();

        // After stop, a screen opened without auto-play has no track, so share falls back to the
        // app name.
        Audio570474 other = launch(Audio570474.class, "fromNotification", true);
        other.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
                shadowOf(other).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuGroupsOpenPauseResetAndStopTheTrack() {
        String[] titles = titles(Audio570474.class);
        Activity screen = launch(Audio570474.class, null, null);
        // The group selects the action and the item id selects the row: group 15 on row 1 makes
        // titles[1] current.
        contextItem(screen, 15, 1);
        assertEquals(titles[1], service.getNowPlayingText());
        wait(2000);
        // Group 16 plays with item 0 and pauses with item 1; the position stays at 2000 or more
        // across the pause.
        contextItem(screen, 16, 0);
        assertTrue(service.isPlaying());
        contextItem(screen, 16, 1);
        assertTrue(service.isPaused());
        assertTrue(service.getCurrentPosition() >= 2000);
        contextItem(screen, 18, 1);
        assertEquals(0, service.getCurrentPosition());
        contextItem(screen, 17, 1);
        assertTrue(service.isStopped());
        // From stopped, group 14 on row 2 starts titles[2] playing.
        contextItem(screen, 14, 2);
        assertEquals(titles[2], service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackTheHostCannotPlayShowsTheErrorInTheTitleLine() {
        // With no media info for any source, the host cannot play any track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        Activity screen = launch(Audio570474.class, null, null);
        assertTrue(service.isStopped());
        assertEquals(titles(Audio570474.class)[0] + " [" + app.getString(R.string.error_bad_file_uri) + "]",
                text(screen, R.id.track_title));
    }
}
