/*
 * Loads, expands and saves the app's playlist on a background worker, with the intent's action
 * choosing the branch in onHandleIntent. Each step records a PlaylistStatus in the volatile status
 * field and in private shared preferences, so the static readStatus and is...() helpers can check
 * progress from any context. Results go out as local broadcasts that carry the filename, the
 * playlist id or the status name. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so these need a playlist set first by a load, an
 * expand or setCurrentPlaylist. CANCEL is acted on in onStartCommand, on the main thread, by
 * marking the running serializer or expander cancelled and stopping the service.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one intent at a time on a single worker thread, so load,
 * expand and save never overlap one another, while onStartCommand and onDestroy run on the main
 * thread.
 */
public class Audio570474_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME_PREFIX =
            "com.torvevio.mahraganat.komtyndrii.Audio570474";
    private static final String CLASS_NAME = "PlaylistManager";

    /**
     * Ends with a dot so suffixes append directly, for example
     * "...Audio570474.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME_PREFIX + "." + CLASS_NAME + ".";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    // the extras are named without the Audio570474 part of the prefix
    private static final String EXTRA_PREFIX = "com.torvevio.mahraganat.komtyndrii." + CLASS_NAME + ".extra.";

    // the intent actions supported by this custom intent service:
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // the extra data to be supplied optionally in an intent associated with this custom intent service:
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum accepted age of a saved playlist, in milliseconds; a LOAD intent without it falls
     * back to one day, and a value of zero or less turns the check off.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Only honoured when the EXPAND intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of the four string arrays that EXPAND reads; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // the intent actions used as the identifiers for the local broadcasts
    // sent by this intent service
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Sent for every failure and cancellation, with the status name plus the filename or playlist
     * id when known.
     */
    private static final String ACTION_PLAYLIST_MANAGER_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Volatile because the main thread reads and cancels it in onStartCommand and onDestroy while
     * the worker thread uses it; load and save each replace it with a new serializer.
     */
    private volatile Playlist.Serializer playlistLoader = null;
    private volatile Playlist.Expander playlistExpander = null;
    /**
     * Set only by a CANCEL intent; nothing here clears it, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the value last written to shared preferences by setStatus, and is what the error and
     * not-loaded broadcasts report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String SHARED_PREFS_NAME = PACKAGE_NAME_PREFIX + "." + CLASS_NAME;
    private static final String STATUS_KEY = "STATUS";

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so a saved playlist is
     * accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, // URI
                context, // context
                Audio570474_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of zero disables the staleness check:
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }
    /**
     * Loads through a fresh serializer, rejects cancelled, failed or stale results, and returns
     * the playlist only when the status becomes FRESH. For example, with maxAgeMillis at one day
     * (86,400,000) and a file stamped two days ago, age is about 172,800,000, which is above the
     * limit, so the status becomes STALE and null is returned. A timestamp in the future gives a
     * negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        playlistLoader = new Playlist.Serializer();

        if (playlistLoader != null) {
            try {
                // Holds the current time here and becomes the age once the saved timestamp is
                // subtracted.
                long age = System.currentTimeMillis();
                playlistLoader.load(Audio570474_PlaylistManager.this, filename);
                // A cancelled or failed load returns null here, a failed one as ERROR_LOADING, and
                // onHandleIntent decides between CANCELLED_LOADING and NOT_LOADED.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                age -= playlistLoader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistLoader.getPlaylist(Audio570474_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before it is returned to onHandleIntent
                // and broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;

    }

    /**
     * Reads the persisted status name and returns UNKNOWN when no status has been written yet.
     * Because it reads preferences, it reflects the last write even when this service is not
     * running.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (sp != null && sp.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static, so it is shared by every service instance and every caller. It is written by the
     * load and expand handlers and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
     * broadcast, whose filename may then be null. On success the status becomes SAVED, a saved
     * broadcast is sent, and the early return skips the error lines.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            // save status of the PlaylistManager to shared preferences:
            setStatus(PlaylistStatus.SAVING);
            // The serializer is stored in playlistLoader; onDestroy leaves it alone while the
            // status is SAVING, so a save in progress is not cancelled.
            playlistLoader = new Playlist.Serializer(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Audio570474_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // we will get out of the if-block and fall into the following
                    // lines which is the common code for error saving.
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);

    }

    /**
     * The field is updated first, then written to preferences, so the field and the persisted copy
     * agree once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        writeStatus(STATUS_KEY, status);
    }

    private void sendSavedBroadcast(String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // include the filename in the broadcast:
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * commit() writes synchronously, so the worker thread waits until the status is on disk before
     * the next step or broadcast.
     */
    private void writeStatus(String key, PlaylistStatus status) {

        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();

            if (spe != null) {
                spe.putString(key, status.name());

                spe.commit();
            }

        }
    }

    /**
     * Reports the current status field, so callers set the status before calling this.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // include the status in the broadcast:
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so after an expansion finishes it returns false, because the
     * status has moved on to EXPANDED or an error or cancel state.
     */
    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;

    }
    /**
     * True only while a load or expansion has written its in-progress status and not yet replaced
     * it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;

    }

    /**
     * True only while a save or expansion has written its in-progress status and not yet replaced
     * it.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;

    }

    public Audio570474_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio570474_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a running or pending load as cancelled, but not while saving, so a save is allowed to
     * finish; a running or pending expansion is always cancelled.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {

            playlistLoader.state = Playlist.Serializer.State.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {

            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is written before the filename is checked, so status readers can see the
                // request even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always sets it to
                // 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                } else {

                    playlist = loadPlaylist(filename, maxAgeMillis);
                }

                // A cancellation takes priority over the result, so even a loaded playlist is
                // discarded and CANCELLED_LOADING is broadcast. A cancelled expander left over
                // from an earlier EXPAND also triggers this.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                    // On success the playlist becomes currentPlaylist and PLAYLIST_LOADED carries
                    // its filename and id.
                    if (playlist != null) {

                        Intent intentToSend = new Intent();
                        intentToSend.setAction(ACTION_PLAYLIST_LOADED);
                        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);

                        // set the current playlist to the just loaded playlist
                        currentPlaylist = playlist;

                        // include the filename in the broadcast:
                        intentToSend.putExtra(EXTRA_FILENAME, filename);

                        // include the playlist Id in the broadcast:
                        intentToSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(intentToSend);

                    }
                else {
                    // The status sent here gives the reason set by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent intentToSend = new Intent();
                    intentToSend.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intentToSend.addCategory(Intent.CATEGORY_DEFAULT);

                    // include the status in the broadcast:
                    intentToSend.putExtra(EXTRA_STATUS, status.name());
                    // include the filename in the broadcast:
                    intentToSend.putExtra(EXTRA_FILENAME, filename);
                    // send the broadcast:
                    broadcastManager.sendBroadcast(intentToSend);
                }

            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field so that a setCurrentPlaylist call during
                // expansion cannot change the source part-way through.
                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                Playlist playlist = null;

                final String playlistId = sourcePlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before expansion starts aborts here, before any resources
                // are read.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                } else if (sourcePlaylist != null) {

                    // create the playlistExpander object:
                    final Resources resources = getResources();
                    if (resources != null) {

                        // The expander takes the source's id and name, and the lines below copy
                        // its other metadata.
                        playlistExpander = new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.name);

                        if (playlistExpander != null) {
                            final String[] expandedFiles = resources.getStringArray(filesResId);
                            final String[] expandedTitles = resources.getStringArray(titlesResId);
                            final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                            final String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
                            // Title, author, subtitle, artwork and owner name are carried over
                            // from the source so the expanded playlist keeps its metadata.
                            playlistExpander.title = sourcePlaylist.title;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.subtitle = sourcePlaylist.subtitle;
                            playlistExpander.artwork = sourcePlaylist.artwork;
                            playlistExpander.ownerName = sourcePlaylist.ownerName;

                            playlist = playlistExpander.expand(expandedFiles, expandedTitles,
                                    expandedDescriptions, expandedTrackTypes).getPlaylist();
                        }

                    }

                }

                // A cancel during expansion discards whatever expand produced.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the source playlist, not the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    if (playlist != null) {

                        final Intent intentToSend = new Intent();
                        intentToSend.setAction(ACTION_PLAYLIST_EXPANDED);
                        intentToSend.addCategory(Intent.CATEGORY_DEFAULT);

                        // set the current playlist to the just expanded playlist
                        currentPlaylist = playlist;

                        // include the playlist Id in the broadcast:
                        intentToSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // The EXPANDED broadcast goes out before any save, so receivers see it
                        // first; a save then moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        broadcastManager.sendBroadcast(intentToSend);

                    }

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {

                    // Reached when no resources were available or expand returned no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }

            }
            else if (ACTION_SAVE.equals(action)) {

                // Saves whatever currentPlaylist holds; a null playlist ends as ERROR_SAVING
                // inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            }
            else if (ACTION_CANCEL.equals(action)) {	// handled in onStartCommand

            }

        }

    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel takes effect at once
     * instead of waiting behind the intent being handled. The intent still goes to super, where it
     * is queued and later does nothing in onHandleIntent. stopSelf then leads to onDestroy, which
     * cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.Serializer.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
