/*
 * Bounded, insertion-ordered record of cached tracks: a LinkedHashMap keyed by source URI that
 * holds each track's cached flag, status, file path and progress. Every setter goes through
 * obtain, which creates missing entries and calls evict, so after any setter or merge the count is
 * at most size and the oldest entries go first. Public methods synchronize on the map, and merge
 * never holds two maps' locks at once. load and save convert the map to and from a JSON object
 * holding size and an items array.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache entries keyed by source URI, oldest first. A setter for a URI that is not yet
 * held adds an entry; when that makes more than size entries, the oldest are removed, their files
 * deleted and each deletion reported to deleteListener. The map is saved as JSON in private
 * storage by file name.
 */
public class AudioCacheMap {
    /**
     * Told of each file the map deletes when it evicts an entry.
     */
    public interface DeleteListener {
        /**
         * bSuccess is the result of File.delete; evicted entries that have no file on disk produce
         * no call.
         */
        void onFileDeleted(String sFromURI, String filePath, boolean bSuccess);
    }

    /**
     * Marks "no map"; it holds no entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY_NAME = "audio_cache";

    /**
     * Public and can be set after construction; load leaves it null, so evictions from a loaded
     * map go unreported until one is set.
     */
    public DeleteListener deleteListener;
    /**
     * Called by setStatus while this map's lock is held; when it is null, changes are not
     * reported.
     */
    public StatusListener statusListener;

    private final int size;
    /**
     * Insertion order only: setting an existing entry again does not move it, so an entry's age
     * counts from when it was first added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String sFromURI) {
        return items.containsKey(sFromURI);
    }

    public synchronized boolean isCached(String sFromURI) {
        CacheItem item = items.get(sFromURI);
        // An unknown URI reads as not cached without creating an entry; only setters add entries.
        return item != null && item.cached;
    }

    public synchronized void setCached(String sFromURI, boolean bCached) {
        obtain(sFromURI).cached = bCached;
    }

    public synchronized CacheItem.Status getStatus(String sFromURI) {
        CacheItem item = items.get(sFromURI);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * A changed status is reported to statusListener.
     */
    public synchronized void setStatus(String sFromURI, CacheItem.Status status) {
        CacheItem item = obtain(sFromURI);
        // An equal status changes nothing, so the listener hears each real transition exactly
        // once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(sFromURI, status);
            }
        }
    }

    /**
     * Sets the status reached at the given playback position, which is stored as the progress.
     */
    public synchronized void setStatus(String sFromURI, int atIndex, CacheItem.Status status) {
        // Progress is written before setStatus, so a listener reacting to the status already sees
        // the new position.
        obtain(sFromURI).progress = atIndex;
        setStatus(sFromURI, status);
    }

    public synchronized void setProgress(String sFromURI, int progress) {
        obtain(sFromURI).progress = progress;
    }

    /**
     * The entry for the URI, or an empty one when the map does not hold it.
     */
    public synchronized CacheItem getItem(String sFromURI) {
        CacheItem item = items.get(sFromURI);
        // The empty item is not stored in the map, so reading never adds entries or triggers
        // eviction.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The key of an entry: the argument itself when it is a source URI the map holds, else the
     * URI of the entry whose file path it is, else "".
     */
    public synchronized String getFileKey(String sFilename) {
        if (items.containsKey(sFilename)) {
            return sFilename;
        }
        // A linear scan in age order; when two entries share a path, the oldest one wins.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().filePath.equals(sFilename)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * The file path stored for a source URI, or for a stored file path the path itself; "" when
     * neither is held.
     */
    public synchronized String getFilePath(String sFilename) {
        // Resolves the name through getFileKey, so a URI and its stored path both find the same
        // entry.
        CacheItem item = items.get(getFileKey(sFilename));
        return item != null ? item.filePath : "";
    }

    public synchronized void setFilePath(String sFromURI, String filePath) {
        obtain(sFromURI).filePath = filePath;
    }

    /**
     * The directory of the cached files, in the app's cache storage.
     */
    public String getDirectory() {
        File directory = new File(AndromoApplication.getAppContext().getCacheDir(), DIRECTORY_NAME);
        // Created on each call when missing, so callers can write to a path inside it directly.
        directory.mkdirs();
        return directory.getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the URI's last segment that neither exists on disk nor
     * belongs to another entry: "http://h/a/song.mp3" gives song.mp3, then song_1.mp3, song_2.mp3.
     */
    public synchronized String createFilePath(String sFromURI) {
        String name = Uri.parse(sFromURI).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and dash become underscores, e.g.
        // "my song!.mp3" becomes my_song_.mp3; a URI with no last segment is named audio.
        name = name == null || name.isEmpty() ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot, such as .mp3, whole as the base, so the
        // next candidate is .mp3_1.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        String directory = getDirectory();
        File file = new File(directory, name);
        // Also skips paths already stored in an entry, even when no file exists there yet; each
        // pass tries a new suffix, so the loop ends.
        for (int i = 1; file.exists() || !getFileKey(file.getAbsolutePath()).isEmpty(); i++) {
            file = new File(directory, base + "_" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Adds the other map's entries that this map does not hold, as its newest ones; an entry held
     * by both is taken from the other map unless only this map's entry is cached.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock, which is released before this map is locked.
        // Because both locks are never held together, a.merge(b) running at the same time as
        // b.merge(a) cannot deadlock.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem own = items.get(entry.getKey());
                // Keeps its own entry only when that entry is cached and the other map's is not;
                // for example, own cached and other not cached keeps own, while own not cached
                // takes the other's entry. The CacheItem taken is the other map's object, not a
                // copy, so later changes through either map affect both.
                if (own == null || !own.cached || entry.getValue().cached) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            // Merged entries can push the count past size; new keys sit at the end, so this map's
            // oldest entries are evicted first.
            evict();
        }
    }

    /**
     * The entry for the URI, added as the newest one when it is not held yet.
     */
    private CacheItem obtain(String sFromURI) {
        CacheItem item = items.get(sFromURI);
        if (item == null) {
            item = CacheItem.empty();
            items.put(sFromURI, item);
            // The new entry is the newest, so this eviction removes it only when size is 0.
            evict();
        }
        return item;
    }

    /**
     * Removes the oldest entries beyond size and deletes their files.
     */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Walks from the oldest entry and stops once the count fits, e.g. size 2 with entries A,
        // B, C removes only A.
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            // Removing through the iterator keeps the iteration over the LinkedHashMap valid.
            iterator.remove();
            String filePath = entry.getValue().filePath;
            File file = new File(filePath);
            // Entries with an empty path or a missing file are dropped without a listener call.
            if (!filePath.isEmpty() && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(entry.getKey(), filePath, success);
                }
            }
        }
    }

    /**
     * Reads a map saved by save from the named file in private storage.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws JSONException or IllegalArgumentException (unknown status) when the file is not a
     * saved map
     */
    static AudioCacheMap load(Context context, String name) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(name)) {
            byte[] buffer = new byte[8192];
            // The whole file is read into memory first, because JSONObject parses from the
            // complete text.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // The saved size is restored along with the entries.
        AudioCacheMap map = new AudioCacheMap(json.getInt("size"), null);
        JSONArray entries = json.getJSONArray("items");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.cached = entry.getBoolean("cached");
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.filePath = entry.getString("filePath");
            item.progress = entry.getInt("progress");
            // Entries are put straight into items, without obtain, so loading evicts nothing,
            // calls no listener, and the array order becomes the age order.
            map.items.put(entry.getString("uri"), item);
        }
        return map;
    }

    /**
     * Writes the map as JSON to the named file in private storage, oldest entry first.
     */
    void save(Context context, String name) throws IOException {
        String text;
        try {
            JSONArray entries = new JSONArray();
            // The lock covers only the snapshot into JSON; the file is written outside it, so
            // other threads are not blocked on I/O.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    entries.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("cached", item.cached)
                            .put("status", item.status.name())
                            .put("filePath", item.filePath)
                            .put("progress", item.progress));
                }
            }
            text = new JSONObject().put("size", size).put("items", entries).toString();
        } catch (JSONException e) {
            // Wrapped so that callers handle a single exception type, as AudioCacheSaver does.
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any existing content, so each save writes the whole map.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
