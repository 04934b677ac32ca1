package com.torvevio.mahraganat.komtyndrii;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist, handling one intent at a time
 * on a single worker thread. Each step's status is stored in shared preferences so other
 * components can read it, and results go out as local broadcasts.
 */
public class Audio570508_PlaylistManager extends IntentService {
    // Actions
    private static final String ACTION_LOAD =
            "com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
            "com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
            "com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
            "com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.action.CANCEL";

    // Extras
    private static final String EXTRA_FILENAME =
            "com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day. It applies only when a load intent carries no age
     * extra; createLoadIntent always sets one.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 24 * 3600 * 1000L;
    private static final String EXTRA_STATUS =
            "com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
            "com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.broadcast.ERROR";

    private static final String PREFERENCES_NAME =
            "com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager";
    private static final String KEY_PREFIX =
            "com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.";
    private static final String KEY_STATUS = "STATUS";

    private LocalBroadcastManager localBroadcastManager;

    private volatile boolean cancelled; // Set when a cancel action has been received

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current load/save and expand tasks

    private volatile Playlist.Serializer loader;

    private volatile Playlist.Expander expander;

    // The playlist currently in memory

    private static Playlist currentPlaylist;

    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public Audio570508_PlaylistManager() {
        super("Audio570508_PlaylistManager");
    }

    /**
     * Create the intent to load a playlist from private storage, without an age limit.
     *
     * @param context The context to create the intent from.
     * @param filename The filename of the playlist to load.
     * @return The intent to start the action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio570508_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means no age limit, so the one-day default never applies to intents built here.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist from private storage if it is not older than maxAgeMilliSecs.
     *
     * @param filename The private storage filename of the playlist to load.
     * @param maxAgeMilliSecs The maximum age of the stored playlist; 0 or less means no limit.
     * @return The loaded playlist, or null if it is stale, could not be loaded or loading was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        loader = new Playlist.Serializer();

        Playlist playlist = null;

        if (loader != null) {
            // Stays null when the loader was cancelled; the status is then left unchanged
        	PlaylistStatus newStatus = null;

            try {
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                
                if (loader.isCancelled()) {
                    // The loader was cancelled
                } else if (loader.hasFailed()) {
                    // An error occurred
                	newStatus = PlaylistStatus.ERROR_LOADING;
                } else {
                    long age = now - loader.timestamp;

                    // A limit of 0 or less disables this check. A negative age means the stored
                    // timestamp is later than now, and that also counts as stale. Example: limit
                    // 86,400,000 and age 90,000,000 gives STALE.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        // The playlist is older than maxAgeMilliSecs.
                        newStatus = PlaylistStatus.STALE;
                    }
                    else {
                    	playlist = loader.getPlaylist(this);
                    	// The status is set directly here, so newStatus stays null and is not
                    	// written a second time below.
                    	setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                	};
                };
            } catch (FileNotFoundException ex) {
            	// This catch must come before the IOException catch, because FileNotFoundException
            	// is a subclass and the compiler rejects the reverse order.
            	newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
            	ex.printStackTrace();
            	newStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    /**
     * Return the status saved in preferences.
     *
     * @param contextWrapper The context to use.
     * @return The stored status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                // The stored string must be the name of an existing constant. Renaming a constant
                // makes valueOf throw for values saved earlier.
                status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Set the current playlist being managed
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	// Nothing is written for a null playlist or a null or empty filename; this only reports
    	// ERROR_SAVING.
    	if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    	else {
            // onDestroy lets a task finish only while the status is SAVING, so this must be set
            // before the save starts.
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.Serializer(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
    	}
    }

    // Set status variable and save it in preferences.

    private void setStatus(PlaylistStatus status) {
        // The field mirrors the stored value and is volatile because onDestroy and broadcastError
        // read it. The preference copy is what the static is... checks see.
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a status set here is visible to readStatus as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers set the error status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is the playlist currently expanding items?  Only returns true if status has been saved to
     * preferences, so it may not represent the status of tasks currently running, if any.
     *
     * @return true if EXPANDING is the stored status
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist currently loading items?  Only returns true if status has been saved to
     * preferences, so it may not represent the status of tasks currently running, if any.
     *
     * @return true if LOADING or EXPANDING is the stored status
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
        		|| status == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the playlist currently saving items?  Only returns true if status has been saved to
     * preferences, so it may not represent the status of tasks currently running, if any.
     *
     * @return true if SAVING or EXPANDING is the stored status
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
        		|| status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; every broadcast in this class goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the playlist is still being saved, let it complete.  Otherwise, cancel it.

    	if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending()
                		|| loader.isRunning())) {
    		loader.state = Playlist.Serializer.State.CANCELLED;
    	}

    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}

        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Cancellation arrives in onStartCommand on the main thread, which
     * is why the shared fields are volatile.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loader and expander keep the last task from earlier intents handled by this
                // instance, so the check below also sees those tasks.
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Check if the load action has been cancelled.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // This replaces any status that loadPlaylist set, such as STALE or NOT_FOUND.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // The playlist has been successfully loaded; send a broadcast
                    if (playlist !=null) {
                        // currentPlaylist is static, so it outlives this service instance and is
                        // the input for later EXPAND and SAVE actions.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the cached version
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The playlist was not loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
            	
                // Expansion works only on a playlist already loaded or set through
                // setCurrentPlaylist.
                Playlist source = currentPlaylist;

                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                String playlistId = source.id;
                // Each id defaults to 0 when the extra is missing. getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so senders must
                // supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename skips the save. A null filename still passes here and then
                // ends in ERROR_SAVING inside savePlaylist.
                boolean saveAfterExpanding = !"".equals(filename)
                		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    // The expand action has been cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (source != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                    	// Stored in the field before expand runs, so onStartCommand can cancel it
                    	// while it is running.
                    	expander = new Playlist.Expander(source.id, source.name);

                        if (expander != null) {
                            String[] originalFiles = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(typesResId);
                            
                            // The expanded playlist takes over the source playlist's metadata.
                            expander.title = source.title;
                            expander.author = source.author;
                            expander.subtitle = source.subtitle;
                            expander.artwork = source.artwork;
                            expander.ownerName = source.ownerName;

                            playlist =
                            		expander.expand(originalFiles, titles, descriptions, trackTypes)
                                    .getPlaylist();
                        }
                    }
                }

                // Check for a cancelled expansion
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the source playlist; currentPlaylist is replaced with the expanded
                    // one only after this call.
                    AudioService.onPlaylistExpanded(source);

                    if (playlist != null) {
                        // The playlist has been successfully expanded; send a broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the cached version
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on this same worker thread after the broadcast, and it
                    // replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // There was an error expanding the Playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist. If it is null, the result is ERROR_SAVING and an error
                // broadcast.
                setStatus(PlaylistStatus.SAVING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind queued work. The intent still goes to super and reaches
        // onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This flag is never reset in this instance. Later loads and expands handled by the
            // same instance report as cancelled, while saves ignore it.
            cancelled = true;

            if (loader != null) {
            	loader.state = Playlist.Serializer.State.CANCELLED;
            }

            if (expander != null) {
            	expander.cancel();
            }

            // Asks the service to stop. onDestroy then cancels unfinished tasks, except a save
            // that is still running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
