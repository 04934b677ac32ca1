/*
 * Checks the Playlist model through what it does under Robolectric. It covers play order under
 * shuffle and sequential modes, lookups by item and by URI, repeat handling in advance, JSON
 * saving and loading through Playlist.Serializer, and Playlist.Expander turning M3U and PLS lists
 * fetched from a LocalServer into tracks. Most lists come from the tracks helper, where each
 * track's URI is its position as written, so indexes and URIs can be compared directly. The last
 * test covers TimeFormatter and BlinkTimer, driving the timer by advancing the main looper's clock
 * rather than waiting in real time.
 */
package com.torvevio.mahraganat.komtyndrii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the playlist model: play order, lookups, repeat, JSON files and remote lists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application; the serializer test reads and writes its private files
     * directory through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of REMOTE tracks in argument order, titled "Title " plus the URI and
     * described as "About " plus the URI.
     */
    static Playlist tracks(String id, String... uris) {
        List<AudioItem> items = new ArrayList<>();
        for (String uri : uris) {
            items.add(new AudioItem(uri, AudioItem.TrackType.REMOTE, "Title " + uri, "About " + uri));
        }
        return new Playlist(id, items);
    }

    @Test
    public void shuffleReordersThePlayOrderAndSequentialRestoresIt() {
        Playlist playlist = tracks("A/p", "0", "1", "2", "3", "4", "5", "6", "7");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        boolean reordered = false;
        // Five rounds are run because a single shuffle may come out in the plain order by chance;
        // one round that differs is enough.
        for (int round = 0; round < 5; round++) {
            playlist.setCurrentIndex(3);
            playlist.shuffle();
            // Starting from track 3 and advancing seven times must visit all eight tracks once, so
            // shuffling neither repeats nor drops a track; the unshuffled order from 3 would be 3,
            // 4, 5, 6, 7, 0, 1, 2.
            List<Integer> visited = new ArrayList<>(Arrays.asList(3));
            for (int i = 1; i < 8; i++) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                visited.add(playlist.getCurrentIndex());
            }
            assertEquals("every track once, from the current one", 8, new HashSet<>(visited).size());
            reordered |= !visited.equals(Arrays.asList(3, 4, 5, 6, 7, 0, 1, 2));
        }
        assertTrue(reordered);
        // Shuffling changes only the play order: getItem still returns the track stored at that
        // position.
        assertEquals("the tracks keep their places", "5", playlist.getItem(5).uri);

        // In sequential mode the order follows positions again: from 3 a manual advance gives 4,
        // and two steps back give 2.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(3);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(4, playlist.getCurrentIndex());
        playlist.previous();
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aMovedTrackIsFoundAsItemThenByUri() {
        Playlist old = tracks("Audio570474/playlist_1", "a", "b", "c", "d", "e", "f");
        Playlist reloaded = tracks("Audio570474/playlist_1", "x", "y", "a", "b", "d", "c");
        // Track c is at position 2 in the old list and 5 in the reloaded one, and indexOf finds it
        // there as an item. An item with the same URI but a new title is not found, so item
        // matching looks at more than the URI. indexOfUri matches the URI alone and gives -1 when
        // it is absent.
        assertEquals(5, reloaded.indexOf(old.getItem(2)));
        AudioItem renamed = new AudioItem("c", AudioItem.TrackType.REMOTE, "New title", "");
        assertEquals(-1, reloaded.indexOf(renamed));
        assertEquals(5, reloaded.indexOfUri("c"));
        assertEquals(-1, reloaded.indexOfUri("z"));
        assertFalse(AudioItem.empty().matches(old.getItem(0)));

        // isSamePlaylist holds for the reordered list with the same id, while sameAs fails for it
        // and holds only for the list itself; hasSameTracks compares the tracks in order whatever
        // the id.
        assertTrue(old.isSamePlaylist(reloaded));
        assertFalse(old.sameAs(reloaded));
        assertTrue(old.sameAs(old));
        assertFalse(old.isSamePlaylist(tracks("Audio570508/playlist_2", "a")));
        assertFalse(old.hasSameTracks(reloaded));
        assertTrue(old.hasSameTracks(tracks("other", "a", "b", "c", "d", "e", "f")));
        // folder is the part of the id before the slash: "Audio570474/playlist_1" gives
        // "Audio570474".
        assertEquals("Audio570474", old.folder);

        // canPlay accepts positions 0 to size minus one: with six tracks, -1 and 6 fail and 5
        // passes.
        assertFalse(reloaded.canPlay(-1));
        assertFalse(reloaded.canPlay(6));
        assertTrue(reloaded.canPlay(5));
        reloaded.setCurrentIndex(5);
        assertTrue(reloaded.isCurrent(5));
        assertFalse(reloaded.isCurrent(4));
    }

    @Test
    public void advanceFollowsTheRepeatModeAndManualMovesWrap() {
        Playlist playlist = tracks("A/p", "0", "1", "2");
        // With no current track yet, a manual advance goes to the first track.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("no current track: the first", 0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // A completed track at the end with repeat off returns false and stays on the last track;
        // a manual advance from there wraps to 0 and returns true, and previous from 0 wraps back
        // to 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals("repeat off stops at the end", 2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK keeps the same track on completion; ALL_TRACKS wraps from the last track to
        // the first.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void serializerKeepsThePlaylistAsJsonAndRejectsMissingOrBadFiles() throws Exception {
        Playlist playlist = tracks("A/p", "u1", "u2");
        playlist.name = "Name";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // Read before saving, so the stored timestamp can be checked to be the save time or later.
        long before = System.currentTimeMillis();
        new Playlist.Serializer(playlist).save(context, "list.json");
        // The saved file sits in the context's files directory as UTF-8 JSON with a timestamp
        // field.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(
                new File(context.getFilesDir(), "list.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(json.getLong("timestamp") >= before);

        // A fresh Serializer loads the file and rebuilds the playlist: tracks, name, current index
        // and repeat mode come back, and its timestamp equals the one in the file.
        Playlist.Serializer loader = new Playlist.Serializer();
        loader.load(context, "list.json");
        Playlist loaded = loader.getPlaylist(context);
        assertEquals(json.getLong("timestamp"), loader.timestamp);
        assertTrue(loaded.hasSameTracks(playlist));
        assertEquals("Name", loaded.name);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        try {
            new Playlist.Serializer().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // A file cut off inside the items array fails with an IOException other than
        // FileNotFoundException, marks the serializer as failed and makes getPlaylist return null.
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\": 1, \"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.Serializer bad = new Playlist.Serializer();
        try {
            bad.load(context, "bad.json");
            fail();
        } catch (IOException expected) {
            assertFalse(expected instanceof FileNotFoundException);
        }
        assertTrue(bad.hasFailed());
        assertNull(bad.getPlaylist(context));

        // A serializer put into the CANCELLED state before loading yields no playlist, even from a
        // valid file.
        Playlist.Serializer cancelled = new Playlist.Serializer();
        cancelled.state = Playlist.Serializer.State.CANCELLED;
        cancelled.load(context, "list.json");
        assertNull(cancelled.getPlaylist(context));
    }

    @Test
    public void expanderTurnsM3uAndPlsListsIntoRemoteTracks() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The M3U list holds a track with an EXTINF title, a blank line, a line that is not a
            // URL and a second track without a title; the PLS list holds one titled track.
            server.serve("/a.m3u", 200, "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:120,Song One\nhttp://127.0.0.1/one.mp3\n\nnot-a-url\nhttp://127.0.0.1/two.mp3\n")
                    .serve("/b.pls", 200, "audio/x-scpls",
                            "[playlist]\nFile1=http://127.0.0.1/three.mp3\nTitle1=Song Three\nNumberOfEntries=1\n");
            Playlist.Expander expander = new Playlist.Expander("A/p", "Name");
            expander.title = "Title";
            // The four arrays are parallel: entry i has its URI, title, description and type at
            // index i. The asset entry stays one ASSET track and each playlist entry becomes its
            // REMOTE tracks. That gives 1 + 2 + 1 = 4 tracks; the blank and non-URL lines add
            // nothing.
            Playlist playlist = expander.expand(
                    new String[] {"tone.wav", server.url("/a.m3u"), server.url("/b.pls")},
                    new String[] {"Tone", "Radio", "Other"},
                    new String[] {"d0", "d1", "d2"},
                    new String[] {"asset", "playlist", "playlist"}).getPlaylist();

            assertEquals(4, playlist.size());
            assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(0).type);
            assertEquals("http://127.0.0.1/one.mp3", playlist.getItem(1).uri);
            assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(1).type);
            assertEquals("Song One", playlist.getItem(1).title);
            // A list line without its own title takes the title and description of the entry that
            // named the list.
            assertEquals("Radio", playlist.getItem(2).title);
            assertEquals("d1", playlist.getItem(2).description);
            assertEquals("Song Three", playlist.getItem(3).title);
            // The id and name passed to the Expander and the title set on it are carried onto the
            // result.
            assertEquals("A/p", playlist.id);
            assertEquals("Name", playlist.name);
            assertEquals("Title", playlist.title);
        }
    }

    @Test
    public void expansionFailsOnAnUnreachableOrMalformedListOrWhenCancelled() throws Exception {
        // The server is closed before use, so its URL points at a port nothing listens on.
        String closed;
        try (LocalServer gone = new LocalServer()) {
            closed = gone.url("/a.m3u");
        }
        try (LocalServer server = new LocalServer()) {
            server.serve("/missing.m3u", 404, "text/plain", "not here")
                    .serve("/page.m3u", 200, "text/html", "<html><body>No list</body></html>")
                    .serve("/ok.m3u", 200, "audio/x-mpegurl", "http://127.0.0.1/one.mp3\n");
            // Each URL fails in its own way: no connection, a 404, and a 200 carrying an HTML page
            // instead of a list; each gives a null playlist. The URL is the assertion message, so
            // the failing case is named in the report.
            for (String url : new String[] {closed, server.url("/missing.m3u"), server.url("/page.m3u")}) {
                assertNull(url, expandOne(new Playlist.Expander("A/p", null), url));
            }
            // Cancelling before expand makes even a valid list give null, and the expander reports
            // itself cancelled.
            Playlist.Expander cancelled = new Playlist.Expander("A/p", null);
            cancelled.cancel();
            assertNull(expandOne(cancelled, server.url("/ok.m3u")));
            assertTrue(cancelled.isCancelled());
        }
    }

    /**
     * Expands one playlist entry with a fixed title and description and returns the result, null
     * when expansion failed.
     */
    private static Playlist expandOne(Playlist.Expander expander, String url) {
        return expander.expand(new String[] {url}, new String[] {"t"}, new String[] {"d"},
                new String[] {"playlist"}).getPlaylist();
    }

    @Test
    public void timesReadAsTheControlsShowThemAndTheBlinkTicksUntilStopped() {
        // Times are in milliseconds: 65000 ms is 65 s, shown as 1:05; 3725000 ms is 3725 s, or 1 h
        // 2 min 5 s, shown as 1:02:05. Below an hour no hour field is shown.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65_000));
        assertEquals("1:02:05", TimeFormatter.format(3_725_000));

        // A one-element array lets the lambda count ticks, because a captured local must be
        // effectively final.
        int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.start();
        // The main looper runs posted work only as the test advances its clock. 1600 ms gives
        // three ticks, and after stop another 2000 ms adds none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks[0]);
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks[0]);
    }
}
