/*
 * Holds the app's audio playlists and the ways they are built, expanded and stored. A Playlist
 * keeps its own copy of its tracks, a current index and, in SHUFFLE mode, a permutation that
 * advance and previous walk through; the repeat and shuffle settings change only that walk.
 * PlaylistExpander builds a list at once from parallel string-array resources, Expander does the
 * same on a worker thread while fetching remote .m3u and .pls lists, and Serializer writes and
 * reads a list as JSON. Expander and Serializer create lists under the Playlist.class lock, which
 * checkConsistency also takes.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A list of tracks with a current index, a play order for shuffle, and repeat and shuffle modes.
 * The tracks themselves never move: indexes given to and returned by this class are positions in
 * the list as built, and shuffle only changes the order in which advance and previous visit them.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * How the "playlist" entries of a list are expanded: AUTOMATIC means by the playlist
     * manager's EXPAND action.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * Why the list moves on: MANUAL for a Next request, COMPLETED when a track has played to its
     * end (repeat mode then decides).
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * One generator shared by the shuffle of every list.
     */
    private static final Random RANDOM = new Random();

    /** The playlist id, such as "Audio570474/playlist_1". */
    public final String id;
    /** The part of the id before '/', the assets sub-folder of the list's bundled tracks. */
    public final String folder;
    public String name;
    public String title;
    public String author;
    public String subtitle;
    public String artwork;
    /** Class name of the activity that shows this list. */
    public String ownerName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * A private copy of the caller's list, so later changes to the source list never reach the
     * playlist.
     */
    private final List<AudioItem> items;
    /** The shuffled play order: order[p] is the index of the track played at position p. */
    private int[] order;
    /**
     * -1 means no current track. setCurrentIndex stores any value, and getCurrentItem then returns
     * null for one that is out of range.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so lists come from PlaylistExpander, Expander or Serializer. A null id
     * gives a null folder.
     */
    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = folderOf(id);
        this.items = new ArrayList<>(items);
    }

    /**
     * Example: "music/list" gives "music", an id without '/' gives "" and a null id gives null.
     */
    private static String folderOf(String id) {
        if (id == null) {
            return null;
        }
        int slash = id.indexOf('/');
        return (slash >= 0) ? id.substring(0, slash) : "";
    }

    public int size() {
        return items.size();
    }

    /**
     * @return the track at index, or null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return canPlay(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * There is no range check, and the shuffled order is not redrawn, so in SHUFFLE mode the next
     * advance goes on from this track's place in the existing order.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * @return the current track, or null when the current index holds none.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True when index is a track of this list. */
    public boolean canPlay(int index) {
        return index >= 0 && index < items.size();
    }

    /** True when index is this list's current track. */
    public boolean isCurrent(int index) {
        // The canPlay test keeps -1 from matching when the current index is also -1.
        return canPlay(index) && index == currentIndex;
    }

    /**
     * @return the index of the first track that is the same as item, or -1.
     */
    public int indexOf(AudioItem item) {
        // Linear scan matching by AudioItem.areSame; when several tracks match, the first one
        // wins.
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the first track with this uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, not even a track whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True when other is a list with the same id, whatever its tracks and instance. */
    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals treats two null ids as equal, so two lists without ids count as the
        // same list.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** True when other is this very instance. */
    public boolean sameAs(Playlist other) {
        return other == this;
    }

    /** True when other holds the same tracks in the same list order. */
    public boolean hasSameTracks(Playlist other) {
        // List order matters: the same tracks in another order give false. The shuffle order is
        // not compared.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new random play order that starts with the current track, so playback goes on from
     * it. The order is used while shuffleMode is SHUFFLE; SEQUENTIAL plays the list order again.
     */
    public void shuffle() {
        // Every index except the current one is shuffled, and then the current one, if it is a
        // track, is put first. Example: with 4 tracks and current 2, indexes 0,1,3 become, say,
        // 3,0,1, and the order is 2,3,0,1. With no current track (-1), or one out of range, all
        // indexes are shuffled and none is pinned.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, RANDOM);
        if (canPlay(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        int[] newOrder = new int[indexes.size()];
        for (int p = 0; p < newOrder.length; p++) {
            newOrder[p] = indexes.get(p);
        }
        order = newOrder;
    }

    /**
     * Moves the current index to the next track of the play order. A MANUAL move wraps from the
     * last track to the first. After a COMPLETED track, ONE_TRACK keeps the same track, OFF stops
     * at the end and ALL_TRACKS wraps. Without a current track, the first of the play order is
     * taken.
     *
     * @return false when the end was reached with repeat OFF (the index is then unchanged) or the
     * list is empty.
     */
    public boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // ONE_TRACK repeats only after a completion and only when there is a current track; a
        // MANUAL Next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && canPlay(currentIndex)) {
            return true;
        }
        // positionOf gives -1 for no current track, so position becomes 0, the first track of the
        // play order. Example, sequential with 3 tracks and current 2: position 3 >= 3, so
        // COMPLETED with OFF returns false, while MANUAL, or ALL_TRACKS, wraps to 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        // trackAt maps the play-order position back to a list index. In SHUFFLE mode with no
        // current track, this is where a missing or stale order gets drawn.
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves the current index to the previous track of the play order, wrapping from the first
     * to the last. Without a current track, the first of the play order is taken.
     */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            return;
        }
        // Repeat mode plays no part here. Example, sequential with 3 tracks: current 0 goes to 2,
        // current 1 goes to 0, and no current track goes to 0.
        int position = positionOf(currentIndex);
        if (position < 0) {
            position = 0;
        } else {
            position = (position == 0) ? count - 1 : position - 1;
        }
        currentIndex = trackAt(position);
    }

    /**
     * Draws the order when none exists (for example after a load without "order") or when its
     * length no longer matches the track count. The new order starts at the current track, so this
     * check can change order as a side effect.
     */
    private boolean usesShuffledOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return true;
    }

    /** The position of a track in the play order, or -1 when index is no track. */
    private int positionOf(int index) {
        if (!canPlay(index)) {
            return -1;
        }
        if (usesShuffledOrder()) {
            // Linear search of the order for the list index; in sequential mode the position is
            // the index itself.
            for (int p = 0; p < order.length; p++) {
                if (order[p] == index) {
                    return p;
                }
            }
            return -1;
        }
        return index;
    }

    private int trackAt(int position) {
        // position must lie in 0..size-1; advance and previous pass only such values.
        return usesShuffledOrder() ? order[position] : position;
    }

    /**
     * True when the track types name at least one "playlist" entry, whose tracks must be fetched
     * by the playlist manager; otherwise the list is built at once from the resource arrays.
     */
    public static boolean isExpandedFor(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only the entries that both arrays have are checked; extra entries of the longer array
        // are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists are built on the playlist manager's worker thread (Expander, Serializer) under this
     * class's lock and handed over through static fields. Taking the same lock here makes all
     * their fields visible to the caller before it compares lists.
     */
    public static void checkConsistency() {
        synchronized (Playlist.class) {
            // Entering and leaving the lock is the whole job.
        }
    }

    /**
     * Entry i of each array makes track i. titles, descriptions and types must be at least as long
     * as files, or an ArrayIndexOutOfBoundsException is thrown; their extra entries are ignored.
     */
    private static List<AudioItem> createItems(String[] files, String[] titles,
            String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], AudioItem.TrackType.fromName(types[i]), titles[i],
                    descriptions[i]));
        }
        return items;
    }

    /**
     * Builds a playlist on the caller's thread, from the four parallel resource arrays or, with
     * no arrays, as the empty skeleton that the playlist manager expands.
     */
    public static class PlaylistExpander {
        public String playlistId;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;

        private final List<AudioItem> items = new ArrayList<>();

        /**
         * @param context the building activity, whose class is the default owner.
         */
        public PlaylistExpander(Context context) {
            // Defaults to the activity's class name; the public field can be overwritten before
            // build.
            ownerName = context.getClass().getName();
        }

        /**
         * Adds one track per entry of the arrays (entry i of each array describes track i).
         */
        public PlaylistExpander setResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            // Tracks are appended, so calling this twice joins both sets of arrays.
            Resources resources = context.getResources();
            items.addAll(createItems(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId)));
            return this;
        }

        public Playlist build() {
            // Playlist copies items, so later setResources calls do not change a list that is
            // already built.
            Playlist playlist = new Playlist(playlistId, items);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.ownerName = ownerName;
            // The order is drawn while there is no current track, so the whole list is shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * The playlist manager's expansion: entries of type "playlist" are the URL of a remote .m3u or
     * .pls list, fetched and parsed into remote tracks; other entries map one to one. It runs on
     * the manager's worker thread and can be cancelled from another thread.
     */
    public static class Expander {
        private static final int TIMEOUT_MILLIS = 15000;

        public final String id;
        public final String name;
        public String title;
        public String author;
        public String subtitle;
        public String artwork;
        public String ownerName;

        /**
         * started, done and cancelled are read from other threads, hence volatile; playlist is
         * published under the Playlist.class lock instead.
         */
        private volatile boolean started;
        private volatile boolean done;
        private volatile boolean cancelled;
        /**
         * The connection of the remote list being read, so that cancel on another thread can break
         * it off. It is null between fetches.
         */
        private volatile HttpURLConnection connection;
        private Playlist playlist;

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * An expander that is cancelled is not pending, even if it never started.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            // Stays true after a cancel until expand reaches its finally block.
            return started && !done;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops the expansion, breaking off a list that is being fetched. */
        public void cancel() {
            // The flag stops the loop before the next entry; disconnecting breaks off a fetch that
            // is under way.
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        /**
         * @return this expander; getPlaylist() then holds the result, or null when a remote list
         * could not be fetched or held no track, or the expansion was cancelled.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Set first, so isPending turns false even when the arrays are empty.
            started = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                // The arrays are parallel as in createItems, and the cancel flag is checked before
                // each entry.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // A remote list that fails or is empty throws IOException. That skips the
                        // remaining entries and leaves playlist null, so one bad entry drops the
                        // whole expansion.
                        items.addAll(fetchList(files[i], titles[i], descriptions[i]));
                    } else {
                        items.add(new AudioItem(files[i], type, titles[i], descriptions[i]));
                    }
                }
                // A cancel that arrives during the last fetch still keeps the result from being
                // published.
                if (!cancelled) {
                    synchronized (Playlist.class) {
                        Playlist result = new Playlist(id, items);
                        result.name = name;
                        result.title = title;
                        result.author = author;
                        result.subtitle = subtitle;
                        result.artwork = artwork;
                        result.ownerName = ownerName;
                        playlist = result;
                    }
                }
            } catch (IOException e) {
                // Only IOException is caught; it is printed and shows up as a null playlist.
                e.printStackTrace();
            } finally {
                // done is set on every exit, including an unchecked exception, so isRunning turns
                // false.
                done = true;
            }
            return this;
        }

        public Playlist getPlaylist() {
            return playlist;
        }

        private List<AudioItem> fetchList(String listUrl, String title, String description)
                throws IOException {
            URL url = new URL(listUrl);
            HttpURLConnection current = (HttpURLConnection) url.openConnection();
            // Stored before any network work, so that cancel can disconnect it while it is
            // connecting or reading.
            connection = current;
            try {
                // The 15000 ms limits apply to the connect and to each read separately, not to the
                // whole download.
                current.setConnectTimeout(TIMEOUT_MILLIS);
                current.setReadTimeout(TIMEOUT_MILLIS);
                // getResponseCode sends the request; any final status other than 200 fails the
                // list.
                int code = current.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + listUrl);
                }
                List<AudioItem> items = parseList(url, readText(current.getInputStream()),
                        title, description);
                // An empty list counts as a failure too, so it ends the whole expansion just as an
                // HTTP error does.
                if (items.isEmpty()) {
                    throw new IOException("No track in " + listUrl);
                }
                return items;
            } finally {
                // Cleared before the disconnect, so a later cancel does not touch a finished
                // connection.
                connection = null;
                current.disconnect();
            }
        }
    }

    /**
     * Parses an .m3u list (one entry a line, "#EXTINF:length,title" before an entry) or a .pls
     * list ("[playlist]" with FileN= and TitleN= keys). Only http and https entries are tracks;
     * a track without a title of its own takes the resource title.
     */
    static List<AudioItem> parseList(URL listUrl, String text, String title, String description) {
        List<AudioItem> items = new ArrayList<>();
        // Splits on \r\n, \n or a lone \r, so all three line-ending styles work.
        String[] lines = text.split("\r?\n|\r");
        // Either the content (after leading blanks, in any case) or a URL path ending in .pls
        // selects the .pls format; anything else is read as .m3u.
        boolean pls = text.trim().toLowerCase(Locale.US).startsWith("[playlist]")
                || listUrl.getPath().toLowerCase(Locale.US).endsWith(".pls");
        if (pls) {
            // LinkedHashMap keeps tracks in the order in which their FileN keys first appear, not
            // in numeric order. File2 before File1 puts track 2 first, and a repeated key keeps
            // its first place but takes its last value.
            Map<String, String> files = new LinkedHashMap<>();
            Map<String, String> titles = new LinkedHashMap<>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                // Keys are lower-cased, so File1 and file1 are the same key. The text after the
                // prefix, "1" for "file1", pairs a file with "title1". Keys such as
                // NumberOfEntries or Length1 match neither prefix and are dropped.
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                if (key.startsWith("file")) {
                    files.put(key.substring(4), value);
                } else if (key.startsWith("title")) {
                    titles.put(key.substring(5), value);
                }
            }
            for (Map.Entry<String, String> file : files.entrySet()) {
                // A file with no TitleN of the same number gets null here, so addTrack falls back
                // to the resource title.
                addTrack(items, file.getValue(), titles.get(file.getKey()), title, description);
            }
        } else {
            String entryTitle = null;
            for (String line : lines) {
                line = line.trim();
                // The text after the first comma is the title; an #EXTINF line without a comma
                // clears it.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    addTrack(items, line, entryTitle, title, description);
                    // The title is used up by this entry even when addTrack drops the entry for
                    // its scheme, so it never carries over to a later line.
                    entryTitle = null;
                }
            }
        }
        return items;
    }

    private static void addTrack(List<AudioItem> items, String uri, String ownTitle,
            String title, String description) {
        // Relative paths have no scheme and file URIs have another one, so both are dropped
        // without notice. The scheme test ignores case.
        String scheme = Uri.parse(uri).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            items.add(new AudioItem(uri, AudioItem.TrackType.REMOTE,
                    TextUtils.isEmpty(ownTitle) ? title : ownTitle, description));
        }
    }

    private static String readText(InputStream in) throws IOException {
        // Reads the whole stream into memory 8192 bytes at a time and decodes it as UTF-8. The
        // stream is closed even when reading fails.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app's private files. The save time is stored as
     * "timestamp". A missing file makes load throw FileNotFoundException; unreadable content
     * throws IOException. Setting state to CANCELLED stops a load that has not finished.
     */
    public static class Serializer {
        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        /**
         * Changed by load and save and set to CANCELLED from other threads, hence volatile.
         */
        public volatile State state = State.PENDING;
        /** Time of the save, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * The list to save or, after a successful load, the list that was read.
         */
        private Playlist playlist;
        /**
         * Reset by every run that begins, so it describes only the latest load or save.
         */
        private volatile boolean failed;

        /** For a load. */
        public Serializer() {
        }

        /** For a save of playlist. */
        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** True when the last load or save threw. */
        public boolean hasFailed() {
            return failed;
        }

        /**
         * @return the loaded playlist, or null when none was loaded.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void load(Context context, String filename) throws IOException {
            // When state is already CANCELLED this returns without an exception, and playlist
            // stays as it was.
            if (!begin()) {
                return;
            }
            try {
                String text = readText(context.openFileInput(filename));
                // A cancel during the file read skips parsing, and the previous playlist and
                // timestamp stay.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                // Read before the list is built, so a file without a timestamp fails before
                // playlist changes.
                long savedAt = json.getLong("timestamp");
                synchronized (Playlist.class) {
                    // Taken under the Playlist.class lock so that checkConsistency on another
                    // thread sees the whole list.
                    playlist = fromJson(json);
                }
                timestamp = savedAt;
            } catch (JSONException | IllegalArgumentException e) {
                // A JSONException means the text is malformed or lacks a required key; an
                // IllegalArgumentException comes from valueOf with an unknown enum name. Both are
                // wrapped as IOException.
                failed = true;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                // This includes FileNotFoundException for a missing file, which is rethrown
                // unchanged.
                failed = true;
                throw e;
            } finally {
                // Runs on every path, so the state leaves RUNNING even after a failure.
                finish();
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                // The same time goes into the file and into the timestamp field.
                long now = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", now);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Updated only after the write has succeeded.
                timestamp = now;
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Cannot write playlist " + filename, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                finish();
            }
        }

        /**
         * A Serializer can be reused: any state except CANCELLED, FINISHED included, starts a new
         * run and clears the failure flag.
         */
        private boolean begin() {
            if (state == State.CANCELLED) {
                return false;
            }
            failed = false;
            state = State.RUNNING;
            return true;
        }

        private void finish() {
            // A cancel set while the run was going is kept and not overwritten with FINISHED.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put removes the key when the value is null, so null fields are simply
            // absent, and text() reads them back as null.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("subtitle", playlist.subtitle);
            json.put("artwork", playlist.artwork);
            json.put("ownerName", playlist.ownerName);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // Saved as it is, -1 included, so a list without a current track loads without one.
            json.put("currentIndex", playlist.currentIndex);
            // The shuffle order is saved only once it has been drawn. A loaded list in SHUFFLE
            // mode that has none draws it on first use.
            if (playlist.order != null) {
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                json.put("order", order);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("type", item.type.name());
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray entries = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // type, shuffleMode, repeatMode and currentIndex are required: a missing key
                // throws JSONException, and an unknown name throws IllegalArgumentException.
                AudioItem item = new AudioItem(text(entry, "uri"),
                        AudioItem.TrackType.valueOf(entry.getString("type")),
                        text(entry, "title"), text(entry, "description"));
                item.album = text(entry, "album");
                item.artist = text(entry, "artist");
                item.year = text(entry, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), items);
            playlist.name = text(json, "name");
            playlist.title = text(json, "title");
            playlist.author = text(json, "author");
            playlist.subtitle = text(json, "subtitle");
            playlist.artwork = text(json, "artwork");
            playlist.ownerName = text(json, "ownerName");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            // The order is restored without checks; usesShuffledOrder redraws it only when its
            // length differs from the track count.
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                playlist.order = new int[order.length()];
                for (int p = 0; p < order.length(); p++) {
                    playlist.order[p] = order.getInt(p);
                }
            }
            return playlist;
        }

        private static String text(JSONObject json, String key) {
            // A missing key and JSON null both give null. Any other value comes back as a string;
            // the number 1999, for example, becomes "1999".
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
