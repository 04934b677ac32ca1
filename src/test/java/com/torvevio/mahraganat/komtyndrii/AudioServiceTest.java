/*
 * Checks AudioService as the app drives it. setUp gives every data source a 10 s length with no
 * preparation delay through ShadowMediaPlayer, registers for the service's five broadcasts and
 * creates the service. send() passes an action intent with an optional track index to
 * onStartCommand and drains the main looper. finishTrack() moves the clock past one track so
 * completion fires and the service picks the next track. Assertions read the current item, the
 * state queries and the recorded broadcasts.
 */
package com.torvevio.mahraganat.komtyndrii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService as the app drives it: intents with its actions, local broadcasts out, and the
 * playlist manager's load for a PLAY of a list it does not hold. The MediaPlayer is the host's
 * (ShadowMediaPlayer, every track 10 s long).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PKG = "com.torvevio.mahraganat.komtyndrii.";
    private static final int LENGTH = 10000;

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo(LENGTH, 0): every source lasts 10000 ms and finishes preparing at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + name);
        }
        // The broadcasts carry CATEGORY_DEFAULT, and a filter must list every category of the
        // intent to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    private static Playlist assets(String... files) {
        List<AudioItem> items = new ArrayList<>();
        for (String file : files) {
            items.add(new AudioItem(file, AudioItem.TrackType.ASSET, "Title " + file, ""));
        }
        return new Playlist("Audio570474/test", items);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(PKG + "audio.action." + action, null, app, AudioService.class);
        // A negative index leaves out TRACK_INDEX.
        if (index >= 0) {
            intent.putExtra(PKG + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // 100 ms past the track's end, so the completion callback has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
    }

    private String playing() {
        return service.getCurrentItem().uri;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((PKG + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(PKG + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void repeatDecidesWhatPlaysAfterTheLastTrack() {
        Playlist list = assets("tone_a.wav", "tone_b.wav", "tone_c.wav");
        service.setPlaylist(list);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 1);
        // OFF from index 1: the end of b moves on to c, the end of c stops, and the index stays at
        // 2.
        finishTrack();
        assertEquals("tone_c.wav", playing());
        assertTrue(service.isPlaying());
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(2, list.getCurrentIndex());

        // ONE_TRACK replays b when it ends.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        finishTrack();
        assertEquals("tone_b.wav", playing());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last index, 2, to 0.
        send("PLAY", 2);
        finishTrack();
        assertEquals("tone_a.wav", playing());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentBeforeStopping() {
        Playlist list = assets("tone_a.wav", "tone_b.wav", "tone_c.wav");
        // The current index is set before shuffling so the shuffled order starts from it.
        list.setCurrentIndex(1);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        service.setPlaylist(list);
        send("PLAY", 1);
        List<String> heard = new ArrayList<>(Arrays.asList(playing()));
        finishTrack();
        heard.add(playing());
        finishTrack();
        heard.add(playing());
        // Three distinct uris in three plays show no track repeats before the service stops.
        assertEquals(3, new HashSet<>(heard).size());
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void prevAtTheFirstTrackGoesToTheLast() {
        service.setPlaylist(assets("tone_a.wav", "tone_b.wav", "tone_c.wav"));
        send("PLAY", 0);
        // PREV at index 0 wraps to index 2, and NEXT from there wraps back to 0.
        send("PREV", -1);
        assertEquals("tone_c.wav", playing());
        assertTrue(service.isPlaying());
        send("NEXT", -1);
        assertEquals("tone_a.wav", playing());
    }

    @Test
    public void stateBroadcastsCarryThePlayerStateNames() {
        service.setPlaylist(assets("tone_a.wav"));
        send("PLAY", 0);
        send("PAUSE", -1);
        send("PLAY", 0);
        // The seek is reported as POSITION_CHANGED carrying 4000.
        service.seekTo(4000);
        send("STOP", -1);
        shadowOf(Looper.getMainLooper()).idle();

        // "Preparing" appears once: PLAY after PAUSE resumes the prepared player.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
            actions.add(intent.getAction().substring((PKG + "broadcast.").length()));
        }
        assertTrue(actions.containsAll(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED")));
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("NOW_PLAYING_TEXT_CHANGED")) {
                assertEquals("Title tone_a.wav", intent.getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
            } else if (intent.getAction().endsWith("POSITION_CHANGED")) {
                assertEquals(4000, intent.getIntExtra(PKG + "extra.SEEK_POSITION", -1));
            }
        }
    }

    @Test
    public void anUnplayableTrackSendsErrorAndStops() {
        List<AudioItem> items = new ArrayList<>();
        items.add(new AudioItem("missing.wav", AudioItem.TrackType.ASSET, "Missing", ""));
        items.add(new AudioItem("http://127.0.0.1:1/unplayable.mp3", AudioItem.TrackType.REMOTE, "", ""));
        service.setPlaylist(new Playlist("Audio570474/test", items));
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:1/unplayable.mp3"),
                new IOException("unsupported format"));
        // The message is the title, or the uri when the title is empty, followed by the bracketed
        // error text: "Missing [..]" for the asset, the full uri for the remote track.
        String bad = " [" + app.getString(R.string.error_bad_file_uri) + "]";

        String[] messages = {"Missing" + bad, "http://127.0.0.1:1/unplayable.mp3" + bad};
        for (int index = 0; index < 2; index++) {
            broadcasts.clear();
            send("PLAY", index);
            // ERROR is the last broadcast of each failed PLAY.
            Intent last = broadcasts.get(broadcasts.size() - 1);
            assertEquals(PKG + "broadcast.ERROR", last.getAction());
            assertEquals(messages[index], last.getStringExtra(PKG + "extra.ERROR_MESSAGE"));
            assertEquals("Stopped", states().get(states().size() - 1));
            assertTrue(service.isStopped());
            assertFalse(service.isPrepared());
        }
    }

    @Test
    public void playForAListItDoesNotHoldLoadsItAndPlaysTheTrack() throws Exception {
        service.setPlaylist(assets("tone_a.wav"));
        List<AudioItem> items = new ArrayList<>();
        for (String name : new String[]{"a", "b", "c"}) {
            items.add(new AudioItem("http://127.0.0.1:1/" + name + ".mp3", AudioItem.TrackType.REMOTE, name, ""));
        }
        // The list the service will load is saved to the file the load intent names.
        new Playlist.Serializer(new Playlist("Audio570508/playlist_2", items)).save(app, "Audio570508_playlist.json");

        // The play intent as the screens build it for download-and-play, sent as the cache sends it.
        Intent play = new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(PKG + "extra.TRACK_INDEX", 1);
        play.putExtra(PKG + "extra.PLAYER_TYPE", 0);
        play.putExtra(PKG + "extra.PLAYLIST_ID", "Audio570508/playlist_2");
        play.putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Audio570508_PlaylistManager.getKeyPrefix());
        play.putExtra(PKG + "extra.TITLE", "b");
        Intent load = Audio570508_PlaylistManager.createLoadIntent(app, "Audio570508_playlist.json");
        // The load intent goes in as a PendingIntent, and each PendingIntent gets its own request
        // code from RequestIds.next().
        play.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestIds.next(), load, 0));
        // Sending records a started AudioService intent, which is handed to onStartCommand next.
        PendingIntent.getService(app, RequestIds.next(), play, 0).send();

        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The service still holds the old list; for an unknown PLAYLIST_ID it starts the load
        // intent instead of playing.
        assertEquals("Audio570474/test", service.getPlaylist().id);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());

        // Once the manager has loaded the list, the service switches to it and plays index 1,
        // b.mp3.
        Robolectric.buildIntentService(Audio570508_PlaylistManager.class, sent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Audio570508/playlist_2", service.getPlaylist().id);
        assertEquals("http://127.0.0.1:1/b.mp3", playing());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // A streamed track still reports a known duration.
        assertNotEquals(-1, service.getDuration());
    }
}
