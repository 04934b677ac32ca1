package com.torvevio.mahraganat.komtyndrii;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that acts as the click listener for the transport buttons and as both listeners of
 * PlaylistAdapter, so row taps and row context menus come back to onTrackSelected and
 * onCreateItemContextMenu here.
 */
public class Audio570508 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackListener,
        PlaylistAdapter.ContextListener {
    /**
     * Ids for the legacy showDialog/removeDialog API. onCreateDialog builds each dialog once, and
     * onPrepareDialog refills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PREPARING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to pick up a
     * pending ringtone request again.
     */
    private static final int REQUEST_CODE_SET_WRITE_SETTINGS = 50;
    /**
     * SharedPreferences keys for the shuffle and repeat modes. Values are stored with the enum's
     * name() and read back with valueOf, so renaming an enum constant breaks any value already
     * stored.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // context menu groups; the first three also serve as permission request codes
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    /**
     * Each context-menu item uses its playlist index as the item id, so the group id picks the
     * action and the item id picks the track in onContextItemSelected.
     */
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_OPEN = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;

    private static boolean IS_LIB_BUILD = true;
    /**
     * Static, so every instance of this activity shares one helper; only isParentReachable uses
     * it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Last text given to setTrackTitle. Other code compares it with the no_track string to decide
     * whether a title may be overwritten, and it is kept across recreation under "StatusText".
     */
    private String statusText;
    /**
     * True when a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is inflated.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh option stays in the options menu; it is set when the playlist
     * can be expanded by the playlist manager.
     */
    private boolean needRefresh;
    /**
     * Playlist shown in the list. A playlist-manager broadcast replaces it, and so does the
     * service's own object on binding when both describe the same playlist, so code must not keep
     * an older reference to it.
     */
    private Playlist playlist;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resource
     * arrays. onStop saves the playlist through the manager only in that case, and onRestart
     * reloads it only in that case.
     */
    private boolean playlistExpandable;
    private boolean retaining;
    /**
     * Set only by playbackConnection and onStop. Other code tests audioService for null rather
     * than this flag, because audioService is not cleared on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Asks for track 0 to start once both the playlist and the service are available; updateList
     * or onServiceConnected consumes it, whichever runs with both present.
     */
    private boolean autoPlayPending;
    private Toast toast = null;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none was asked
     * for. It takes priority over autoPlayPending.
     */
    private int autoPlayIndex = -1;
    private boolean shareAllowed = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int lastRotation = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Phase of the blink timer; each tick shows or hides the current-time view according to this
     * flag and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posts run on the main thread; async track-info
     * callbacks post here before touching dialogs.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    private TextView titleView;

    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Track whose info is being fetched for the preparing dialog. A non-null value means a lookup
     * was asked for; it is saved under "GettingTrackInfo" so a recreated activity can show the
     * dialog again.
     */
    AudioItem pendingItem;
    /**
     * Async lookup feeding the preparing dialog; it is cancelled when that dialog is cancelled or
     * the activity is destroyed.
     */
    PendingTask pendingTask;
    /**
     * Vertical scroll of the track-info dialog. It is reset to 0 for each new track, saved with
     * the instance state, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Uri of the live stream whose status lookup last failed; isNewHtml returns false for it, so
     * asking again shows an empty status without a new query. Declared volatile, so a write from
     * one thread is seen by reads on others.
     */
    volatile String lastTrackHtml;
    /**
     * Refresh item found in the inflated options menu, or null when the menu has none; the refresh
     * animation methods act on it only when it is non-null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Toolbar colour passed to onToolbarSwatchReady and used as the background of the
     * playback-controls bar.
     */
    private int toolbarColor;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconcile of cache entries, started each time the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PendingTask infoLoadTask;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Callbacks for the playback binding. A connect merges the activity's playlist with the
     * service's, resumes the paused blink and may start autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so later calls still
            // reach the old object until a new connection replaces it.
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef through get(), so audioService may be
            // null here; the checks below guard each use.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist merge below, so the UI reflects the service as it was at
            // connect time; later broadcasts update it further.
            refreshPlaybackUi();

            // A paused session on this playlist is shown by blinking the elapsed time, as the
            // Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's object, so both share one current index and state, and the adapter
                    // is pointed at it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setResumePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives the activity's
                    // playlist so later transport commands act on it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumePosition(false);
                }

                // Autoplay waits for the binding because playTrackAt needs audioService. An index
                // from the launching intent wins over autoPlayPending, which plays track 0. Both
                // are cleared so a later rebind does not start playback again. While playlist is
                // still null nothing is consumed, and updateList handles it once the playlist
                // arrives. As in updateList, it never cuts into playback.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Mode indicators are refreshed last, after the merge has settled which playlist and
            // service to read.
            updateModeIndicators();
        }
    };
    /**
     * Callbacks for the cache binding. A connect selects the shared cache file, merges the
     * activity's own cache file into it, then starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // infoLoadTask is dropped with the binding; cacheService keeps its reference, as with
            // the playback connection.
            cacheBound = false;
            infoLoadTask = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // selectCache runs before mergeAndDelete, and the sync task starts only after both, so
            // the sync reads the cache as those two calls left it.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio570508_cache.dat");
            // A new task each connect, because an AsyncTask can run only once; onStop cancels and
            // drops the previous one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }
    };
    /**
     * Each tick flips the visibility of the current-time view. Starting from blinkVisible false,
     * the first tick hides the view and sets the flag true, the next shows it, and so on.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Resource id of the app name used as fallback share text; -1 until onCreate looks it up
     * through ShareHelper.
     */
    int shareSourceId = -1;

    /**
     * Ringtone request waiting on a permission or the settings screen; the type is one of the
     * GROUP_RINGTONE, GROUP_NOTIFICATION or GROUP_ALARM values, and -1 in either field means none
     * is pending. They are cleared after each outcome so a late result cannot replay an old
     * request.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set when a bind to the playback service has been issued and not yet dropped, so onStart does
     * not bind a second time while the first bind is still connecting.
     */
    private boolean bindRequested = false;
    /**
     * Tint for the playback controls; applyToolbarColors replaces this default with the toolbar
     * swatch or the toolbar theme's text colour.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat when they are off; the indicator methods use accentColor when a
     * mode is on.
     */
    private int inactiveColor = 0xdfffffff;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Moves the seek bar and elapsed time once a second. It posts itself again only while the
     * service reports playing, so a pause or stop ends the chain until refreshPlaybackUi or a
     * Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                // A position of -1 means the service has none, and the label shows 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000); // one second
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported to analytics, the same resource as the toolbar title set in onCreate.
        return getString(R.string.Audio570508_activity_title);
    }

    /**
     * Builds share text for a track. A title gets the non-empty artist, album and year, joined by
     * commas, in parentheses; a remote item adds a space and its uri; with no title only the uri
     * is used. The result is passed through the listening_to format string.
     */
    private String formatTrackText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeYear = year != null && year.length() > 0;

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with no artist, album "B" and year "2001" give "Song (B, 2001)".
                if (includeArtist || includeAlbum || includeYear) {
                    title += " (";

                    if (includeArtist) {
                        title += artist;

                        if (includeAlbum) {
                            title += ", " + album;
                        }

                        if (includeYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (includeAlbum) {
                            title += album;

                            if (includeYear) {
                                title += ", " + year;
                            }
                        } else if (includeYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                // Remote tracks carry their address so a recipient can open the stream; local
                // tracks share the title alone.
                if (item.isRemote()) {
                    text = (title.length() > 0) ? (title + " ") : title;
                    text += item.uri;
                } else {
                    text = title;
                }
            } else {
                // With no title, the uri alone is used; a null item, or one with neither title nor
                // uri, gives an empty argument to the format.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone flow, reached once writing system settings is allowed. It
     * records the request, then either asks for the storage permission, with the group id as
     * request code so onRequestPermissionsResult can tell the sound types apart, or sets the sound
     * at once when the permission is held.
     */
    private void requestSetAsSound(final int type, final int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation is due, a confirm dialog comes first and the
            // permission request follows only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio570508.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button drops the pending request, so
                                        // nothing is set later.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside tap clears the
                                // request as Cancel does.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio570508.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Any other type does nothing.
                case GROUP_RINGTONE:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is done here, so the pending fields are cleared for the next one.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit
     * through. Its answer comes back as a broadcast to PlaylistManagerReceiver, where
     * PLAYLIST_NOT_LOADED leads to expandPlaylist. onRestart passes a day; onCreate passes a day,
     * or 0 when the track-info dialog is up or pending.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent intent = new Intent("com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.action.LOAD", null,
                this, Audio570508_PlaylistManager.class);
        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.FILENAME", "Audio570508_playlist.json");
        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the fields onPrepareDialog shows. A real stream status adds the current song under the
     * track title and builds a five-line listener summary. A null status, or the one from
     * StreamStatus.empty(), gives the plain title and an empty summary, which hides that section.
     * Artist, album and year are blanked here, so those rows are hidden too.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus status) {
        if (status != null && status != StreamStatus.empty()) {
            String lineBreak = System.getProperty("line.separator");

            this.trackInfoTitle = (status.getSongTitle().length() > 0) ?
                    (item.title + lineBreak + lineBreak + status.getSongTitle()) : item.title;

            // Online or offline follows from a non-zero streamStatus; then come current and unique
            // listeners, peak, maximum and bitrate, one per line.
            this.trackInfoShoutcast =
                    getString(status.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineBreak +
                            getString(R.string.metadata_current_listeners, status.currentListeners,
                                    status.uniqueListeners) + lineBreak +
                            getString(R.string.metadata_peak_listeners, status.peakListeners) + lineBreak +
                            getString(R.string.metadata_max_listeners, status.maxListeners) + lineBreak +
                            getString(R.string.metadata_bitrate, status.bitrate);
        } else {
            this.trackInfoTitle = item.title;

            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";

        this.trackInfoDescription = item.description;
    }

    /**
     * Common end of every track-info lookup. The pending task and item are cleared first, then the
     * UI work is posted to the main thread, because lookup callbacks may arrive elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus status) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds it anew and onPrepareDialog starts a new lookup.
                    removeDialog(DIALOG_PREPARING_TRACK_INFO);
                    fillTrackInfo(item, status);

                    // this will ensure that scroll position will be at top
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The steps of the track-info path, for TrackInfoCallback, TrackInfoDefaultsTask and
    // TrackStreamListener: clear the running lookup, reset the dialog's scroll, refresh
    // play/pause, and show a stream's status.
    void setBusyClearCurrentDialog() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Only the scroll position is reset; the pending task and item are left to
     * setBusyClearCurrentDialog.
     */
    void setBusy() {
        trackInfoScrollY = 0;
    }

    void updateButtons() {
        // The pause button shows only while the service plays and holds this activity's playlist;
        // updatePlayPauseButtons adds the second check.
        updatePlayPauseButtons(audioService != null && audioService.isPlaying());
    }

    void handleStreamResult(AudioItem item, StreamStatus status) {
        // Passes the result into the same posted path that the in-class lookups use.
        showTrackInfo(item, status);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL and any
     * other mode reset the shuffle icon and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = accentColor;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, stores the mode and may show a toast. With SHUFFLE, the local list is shuffled;
     * the service's list is shuffled too unless it has the same tracks as the local one, or the
     * local one is null, in which case it is shuffled.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist otherPlaylist = null;

        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        }

        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!otherPlaylist.hasSameTracks(playlist)) {
                        otherPlaylist.shuffle();
                    }
                } else {
                    otherPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Stored by enum name; loadSavedShuffleMode reads it back with valueOf.
                editor.putString(PLAYLIST_MODE, mode.name());

                // commit writes at once, so a getShuffleMode call right after sees the new value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * accent colour, and ALL_TRACKS the plain icon in the accent colour; any other value falls
     * back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color = inactiveColor;

            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttributes.getColor(Audio570508.this, R.attr.colorPrimary));
                    color = accentColor;
                    repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the repeat mode to the service first, then to the local playlist, then to the
     * indicator and preferences, so playback follows the choice even with no playlist loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());

                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons, so it must switch on the button code; the cancel listener
     * covers back and outside taps, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows play or pause, never both. Playing counts only when the service is on this activity's
     * playlist, so another list playing still shows play here. The buttons are found lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with the cache bound, a non-empty name and a file present at the path the cache
     * service gives; it touches the disk, and CacheSyncTask calls it off the main thread.
     */
    private boolean isCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A uri is new unless it is null or equals lastTrackHtml, the stream whose lookup last failed.
     */
    private boolean isNewHtml(String newHtml) {
        if (newHtml != null && !newHtml.equals(lastTrackHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * First step of the ringtone flow on devices where writing system settings needs consent. The
     * request is recorded, and OK opens the system screen for this package; onActivityResult then
     * resumes with requestSetAsSound if consent was given.
     */
    private void requestSetWriteSettings(final int type, final int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: uri makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.torvevio.mahraganat.komtyndrii"));
                                startActivityForResult(intent, REQUEST_CODE_SET_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service. If the service holds a different playlist, the method
        // returns without touching it. If the service holds another object for the same playlist,
        // the service's current track is carried over by position, by item or by uri. The
        // service's player state is copied before the hand-off.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's playlist already matches the activity's own by sameAs, the
                // index search is skipped and only the player state is copied.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 3 on item X. If newPlaylist has X at 3,
                    // index 3 is kept. If a reorder moved X to 5, indexOf finds 5; if the item
                    // compare fails, the uri search is tried. With no current item the index
                    // becomes -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // canPlay rejects -1 and any index the new list cannot play, so a missing
                    // track leaves the new list's own index in place.
                    if (newPlaylist.canPlay(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Reuses one Toast, made on first use, so a new message replaces the one on screen instead of
     * queueing behind it; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void setContentView() {
        // Base-class hook that supplies the layout holding the list, the controls stub and the ad
        // container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchRgb) {
        // -1 means no toolbar colour was found, and the controls bar keeps its layout background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout playbackControlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (playbackControlsLayout != null) {
                playbackControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(swatchRgb);
    }

    /**
     * Picks the accent from the swatch or, when the swatch is -1, from the toolbar theme's text
     * colour; the inactive tint is derived from the theme with the accent as base, or equals the
     * accent when there is no theme. Transport buttons and time labels get the accent. Shuffle and
     * repeat get the inactive tint, which the indicator methods later change when a mode is on.
     */
    private void applyToolbarColors(int swatchRgb) {
        // Set accent color
        if (swatchRgb != -1) {
            accentColor = swatchRgb;
        } else {
            int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                accentColor = ThemeAttributes.getTextColor(ThemeAttributes.wrap(this, theme));
            }
        }

        inactiveColor = accentColor;

        int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.wrap(this, theme), accentColor);
        }

        ImageView leftButton = (ImageView) findViewById(R.id.play);
        if (leftButton != null) {
            leftButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        leftButton = (ImageView) findViewById(R.id.pause);
        if (leftButton != null) {
            leftButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackName = (TextView) findViewById(R.id.track_title);
        if (trackName != null) {
            trackName.setTextColor(accentColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(accentColor);
        }
        ImageView iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        trackTime = (TextView) findViewById(R.id.time_total);
        if (trackTime != null) {
            trackTime.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Lets the base class decide whether the up arrow has a parent to go to.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Activity class names the base class treats as parents of this screen.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestart() {
        // Only a manager-backed playlist is refreshed on return: an expanded one is expanded
        // again, a saved one is reloaded if older than a day, and any other status leaves the list
        // alone.
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio570508_PlaylistManager.readStatus(Audio570508.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        // Order matters: playback is bound once per start, the cache on every start, and the
        // receivers are registered before the first refresh. onStop reverses each step, and both
        // methods must change together.
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // connect to playback service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.torvevio.mahraganat.komtyndrii.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start with no guard, matching the unconditional unbind in onStop; adding
        // a guard on one side without the other unbalances the pair.
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        // Create and register receivers for broadcasts
        if (audioReceiver == null) {
            // Five service actions share one receiver; AudioServiceReceiver drops all of them
            // unless the service is playing this activity's playlist.
            IntentFilter filter = new IntentFilter("com.torvevio.mahraganat.komtyndrii.broadcast.STATE_CHANGED");
            filter.addAction("com.torvevio.mahraganat.komtyndrii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torvevio.mahraganat.komtyndrii.broadcast.POSITION_CHANGED");
            filter.addAction("com.torvevio.mahraganat.komtyndrii.broadcast.TRACK_CHANGED");
            filter.addAction("com.torvevio.mahraganat.komtyndrii.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // Each receiver is registered only when its field is null; onStop nulls the field
            // after unregistering, so a stop-start cycle registers each one exactly once.
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvevio.mahraganat.komtyndrii.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torvevio.mahraganat.komtyndrii.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Binding completes asynchronously, so onServiceConnected repeats this refresh once the
        // service is attached.
        refreshPlaybackUi();
    }

    /**
     * Rebuilds the playback area from the service. When the service holds this playlist, the seek
     * bar is enabled and sized to the duration, the title and times are updated, the once-a-second
     * updater is started, and drags seek. Otherwise everything is reset to the no-track state and
     * the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was not yet looked up, nothing was
                    // shown, or it shows no_track, so an error title from a broadcast survives a
                    // refresh. playTrackAt and onStop null titleView to force the update.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The updater is posted only while playing; when paused the bar stays at the
                    // position just set.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // one second
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser screens out setProgress calls from the updater and broadcasts,
                        // so only a drag seeks, and only when the service holds this playlist.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Uses the service's playing state; updatePlayPauseButtons checks the playlist
                // again.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // force updating the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is stored even if the view is missing, so instance state and the no_track checks
     * still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String timeText) {
        // Views are looked up on first use and cached; onStop does not clear this field, unlike
        // titleView.
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private static String getEventName() {
        // Lowercases the activity type and adds an "_event" suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStop() {
        // Undoes onStart: saves a manager-backed playlist unless the manager is already saving or
        // expanding, cancels the sync, unbinds both services, unregisters the receivers and
        // forgets cached views.
        super.onStop();

        if (playlistExpandable && !Audio570508_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            // bindRequested is cleared with the binding so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }
        // Pairs with the bind in onStart, which runs on every start.
        unbindService(cacheConnection);

        // Unregister receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            // The receiver fields are nulled so onStart registers fresh ones.
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling titleView makes the next refreshPlaybackUi rewrite the title; the seek bar is
        // looked up again there too.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and the current track are written to this activity's private
        // preferences; restoreListScroll reads the position back when the list is set.
        saveListState();

        retaining = false;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Keeps the track-info dialog state, the refresh state and the shown title; onCreate reads
        // every key back, so a key renamed here must be renamed there.
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastTrackHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // While the dialog is showing, the live scroll position of its view is read, overriding
        // the stored field.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // The pending-animation flag is restored into refreshAnimating, so a spinner asked for
        // before the menu existed survives recreation.
        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", needRefresh);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Restoration happens in onCreate, which reads the same bundle.
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Order matters here: broadcastManager must exist before onStart registers receivers, the
     * controls stub must be inflated before the buttons are looked up, and recyclerView and
     * layoutManager must be set before updateList or restoreListScroll run. Saved state is read
     * before the autoplay and load decisions that depend on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio570508_activity_title);
        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            playerControlsStub.setInflatedId(ViewStub.NO_ID);

            View playerControls = playerControlsStub.inflate();
            if (playerControls == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // this is a performance improvement
        // as long as changes in content do not change the layout size
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
            // Looked up once per instance; the -1 check keeps an id already set.
            shareSourceId = ShareHelper.getAppNameResId(this);
        }

        boolean isTrackInfoExpandable = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Either a dialog on screen or a lookup in flight counts, and either one makes the
            // playlist load below use a zero age limit.
            isTrackInfoExpandable = showingTrackInfo;

            lastTrackHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isTrackInfoExpandable |= (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title is put back before any service connects; refreshPlaybackUi keeps it unless
            // it is empty or no_track.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // An index from the intent is read even on recreation, so rotating while a track from
            // the intent plays will not restart it unless the service is stopped or paused on
            // another list.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 autoplays only on a fresh launch that did not come from the notification;
        // recreation carries saved state and skips it.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, a manager-backed playlist is requested, or a resource-backed
        // one is built and shown at once. When the manager is busy, its coming broadcast delivers
        // the playlist; only a fresh launch works out expandability, and an expand in progress
        // gets the spinner.
        if (!Audio570508_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandedFor(this,
                    R.array.Audio570508_track_types, R.array.Audio570508_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                long maxAgeMillisecs =
                        (!showingTrackInfo && !isTrackInfoExpandable) ? DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylistIfStale(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio570508/playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.setResources(this,
                        R.array.Audio570508_track_files,
                        R.array.Audio570508_track_titles,
                        R.array.Audio570508_track_descriptions,
                        R.array.Audio570508_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from preferences first, so the built list follows the user's last
                // choice.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = getClass().getName();
                playlist = resourceExpander.build();
                // The service is not bound yet at this point, so updateList only shows the list;
                // autoplay waits for onServiceConnected.
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandedFor(this,
                        R.array.Audio570508_track_types, R.array.Audio570508_track_files);
                // On recreation the restored flags are kept as they were.
                needRefresh = playlistExpandable;
            }

            if (Audio570508_PlaylistManager.isExpanding(this)) {
                // The spinner is requested now; if the menu item does not exist yet,
                // refreshAnimating holds the request.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch yet, so theme colours are used until onToolbarSwatchReady supplies
        // one.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon, or removed entirely.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for manager-backed playlists; when it is removed,
        // refreshMenuItem is nulled, so the animation methods do nothing with it.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested earlier, while the item was missing, starts now that the item
            // exists.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle menu item
        MenuItem thisItem = menu.findItem(R.id.shuffle_mode);

        if (thisItem != null) {
            SubMenu thisSubMenu = thisItem.getSubMenu();

            if (thisSubMenu != null) {
                MenuItem item;

                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        item = thisSubMenu.findItem(R.id.shuffle_mode_off);
                        if (item != null) {
                            item.setChecked(true);
                        }
                        break;
                    case SHUFFLE:
                    default:
                        item = thisSubMenu.findItem(R.id.shuffle_mode_on);
                        if (item != null) {
                            item.setChecked(true);
                        }
                        break;
                }
            }
        }

        thisItem = menu.findItem(R.id.repeat_mode);

        if (thisItem != null) {
            SubMenu thisSubMenu = thisItem.getSubMenu();

            if (thisSubMenu != null) {
                MenuItem item;
                int itemID;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemID = R.id.repeat_mode_off;
                        break;
                }

                item = thisSubMenu.findItem(itemID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Becomes false for items passed on to the base class. The mode items change state here
        // and then also reach super.
        boolean isOptionsItemSelected = true;

        switch (itemId) {
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by the expand.
                saveListState();
                expandPlaylist();

                // analytics
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsHolder.trackEvent("Audio", "Refresh", "Audio570508");
                break;
            case R.id.share:
                String text = "";

                // A prepared service supplies the now-playing text, whichever playlist it plays,
                // plus the uri for a remote item; otherwise the activity's current track is
                // formatted. If both give nothing, the app name is shared.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = formatTrackText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ShareHelper.getAppName(this, shareSourceId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);

                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through a service intent rather than a direct call; the action
                    // name comes from the service.
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                break;
            case R.id.goto_current_track:
                // isPlayingCurrentPlaylist being true means both audioService and playlist are
                // non-null, so the dereferences after it are covered. A stopped service, or an
                // item missing from this list, gives -1 and a toast.
                int current = isPlayingCurrentPlaylist() && !audioService.isStopped()
                        ? playlist.indexOf(audioService.getCurrentItem()) : -1;
                if (current >= 0) {
                    recyclerView.scrollToPosition(current);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                isOptionsItemSelected = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isOptionsItemSelected = false;
                break;
            case R.id.repeat_mode_single:
                // Repeat changes need a loaded playlist; without one the item falls through to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isOptionsItemSelected = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isOptionsItemSelected = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isOptionsItemSelected = false;
                }
                break;
            default:
                isOptionsItemSelected = false;
        }


        if (isOptionsItemSelected) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist, which may be null, is handed over before play so
                    // the service plays this list; the index sent is the playlist's current one,
                    // or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    AnalyticsHolder.trackEvent("Audio", "Play", "Audio570508");

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service. Otherwise
                // only the local cursor moves, and the list is redrawn to show it; nothing plays.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles: SEQUENTIAL turns shuffle on, and SHUFFLE or any
                // other mode turns it off.
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        break;
                    case SHUFFLE:
                    default:
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * True only with both the service and a playlist present and the service's playlist the same
     * as this one. Callers use it as the null guard before dereferencing audioService.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            return playlist.isSamePlaylist(servicePlaylist);
        }

        return false;
    }

    /**
     * Plays a track of this playlist. The local index is set first, and the item is fetched
     * through the adapter, so with no adapter or no such item nothing plays. The playlist goes to
     * the service, a play intent carries the index, and the UI is refreshed or a bind is issued.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumePosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces refreshPlaybackUi to rewrite the title for the new track.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // Binding with the same play intent attaches the service this activity just
                // started; bindRequested stops onStart from binding a second time.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Final step of the ringtone flow. It checks in order that external storage is mounted, a
     * playlist exists, the index is playable, the track is not a live stream, and that telephony
     * is present for a ringtone; then it hands the item, its folder and the type to
     * SetRingtoneService.
     */
    private void setTrackAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.canPlay(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without telephony only the ringtone type is refused; notification and alarm
                    // sounds still go ahead.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.torvevio.mahraganat.komtyndrii.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.torvevio.mahraganat.komtyndrii.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.torvevio.mahraganat.komtyndrii.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three types handled above.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(resId);
    }

    private boolean canWriteSettings() {
        // Writing system settings needs explicit consent from API 23 onward; earlier versions
        // grant it with the manifest permission, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }


    @Override
    public void onTrackSelected(int index) {
        // A negative index means no row and is ignored.
        if (index >= 0) {
            playTrackAt(index);

            // analytics
            getEventName();
            getActivityTitleForAnalytics();
            AnalyticsHolder.trackEvent("Audio", "Play", "Audio570508");
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Unplayable rows get no menu. The index is stored as the item id of every entry, and each
        // sound entry appears only if its flag allows it; the ringtone entry also needs telephony.
        if (playlist != null && playlist.canPlay(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Storage counts only in the MEDIA_MOUNTED state; read-only and removed states fail.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index; -1 marks an item not built by this list and goes to
        // the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored first, because onPrepareDialog reads pendingItem to
                        // start the lookup when the progress dialog is shown.
                        pendingItem = audioItem;
                        showDialog(DIALOG_PREPARING_TRACK_INFO);
                    }
                }

                break;
            case GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // Write-settings consent is checked first, and requestSetAsSound then checks
                    // storage, so the flow is settings screen, then storage permission, then
                    // setTrackAsSound.
                    if (canWriteSettings()) {
                        requestSetAsSound(GROUP_RINGTONE, index);
                    } else {
                        requestSetWriteSettings(GROUP_RINGTONE, index);
                    }
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(GROUP_NOTIFICATION, index);
                    } else {
                        requestSetWriteSettings(GROUP_NOTIFICATION, index);
                    }
                }
                break;
            case GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetAsSound(GROUP_ALARM, index);
                    } else {
                        requestSetWriteSettings(GROUP_ALARM, index);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        // Shares the chosen row rather than the playing track; formatTrackText
                        // adds the uri for remote items.
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String text = formatTrackText(track);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ShareHelper.getAppName(this, shareSourceId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable, non-live items qualify; live streams have no end to
                    // download.
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLive()) {
                        // Each PendingIntent gets its own request code, because PendingIntents
                        // whose intents differ only in extras would otherwise match and reuse one
                        // another.
                        int requestId = RequestIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.torvevio.mahraganat.komtyndrii.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio570508_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio570508_PlaylistManager.createLoadIntent(this,
                                "Audio570508_playlist.json");
                        // The cache service later fires autoplayIntent to start AudioService on
                        // this track; the nested load intent lets that start reload the saved
                        // playlist file.
                        playIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes by intent, and the service is started for it.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.torvevio.mahraganat.komtyndrii.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(serviceIntent);
                            }

                            // analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                            AnalyticsHolder.trackEvent("Audio", "Play", "Audio570508");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLive()) {
                        // The same direct-or-intent choice as download-and-play, with autoplay off
                        // and no play intent.
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.torvevio.mahraganat.komtyndrii.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent(
                                    "com.torvevio.mahraganat.komtyndrii.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }

                break;
            case GROUP_OPEN:
            case GROUP_PLAY:
                // Open and play are the same action: playTrackAt with the chosen index.
                playTrackAt(index);

                // analytics
                getEventName();
                getActivityTitleForAnalytics();
                AnalyticsHolder.trackEvent("Audio", "Play", "Audio570508");
                break;
            case GROUP_PAUSE:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; for any other row they do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 0;
                    audioService.setResumePosition(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.playerType = 0;
                    audioService.setResumePosition(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean listChanged = false;

                    // The current track is sought to 0 and its stored progress reset; any other
                    // track only has its stored progress reset, and only when the cache is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 0;
                        audioService.setResumePosition(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }

                        listChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(index), 0);
                        listChanged = true;
                    }

                    if (listChanged) {
                        // The list is redrawn because rows show the stored progress.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Turns service broadcasts into UI updates, but only while the service plays this activity's
     * playlist; broadcasts about any other list are dropped before the action is checked.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            } else if ("com.torvevio.mahraganat.komtyndrii.broadcast.STATE_CHANGED".equals(action)) {
                String input = intent.getStringExtra("com.torvevio.mahraganat.komtyndrii.extra.STATE");
                intent.getIntExtra("com.torvevio.mahraganat.komtyndrii.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlayerState name; valueOf throws on null or an unknown
                // name.
                switch (AudioService.PlayerState.valueOf(input)) {
                    // Preparing shows the new title and the pause button at once, and zeroes the
                    // progress before the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // On stop the title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // Playing runs the full refresh, which sets the duration and starts the
                        // once-a-second updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Paused blinks the elapsed time until another state stops it.
                        startBlinking();

                        break;
                    default:
                        break;
                }

                // force updating the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torvevio.mahraganat.komtyndrii.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and label jump to the position reported, for example after a seek
                // from the notification.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.torvevio.mahraganat.komtyndrii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.torvevio.mahraganat.komtyndrii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.torvevio.mahraganat.komtyndrii.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and a title other than no_track is shown, matching the Stopped case.
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.torvevio.mahraganat.komtyndrii.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.torvevio.mahraganat.komtyndrii.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.torvevio.mahraganat.komtyndrii.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // The error becomes the title; refreshPlaybackUi keeps it, since it is neither
                    // empty nor no_track.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's answers. A load or an expand replaces the playlist,
     * re-applies the saved modes and pushes the list to the service and the UI; a failed load
     * starts an expand; an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist is replaced, so it compares the service's list
                // with the old one: the service counts as selected when it has no list or the same
                // one.
                boolean isSelected = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap; they come from preferences, so the loaded list
                // takes the user's modes rather than its own.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio570508_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    updateModeIndicators();

                    // The loaded list is written back through the manager so the saved file
                    // reflects the modes just applied.
                    savePlaylist();

                    // A selected service gets the new object even if syncServicePlaylist returned
                    // early, so later commands act on the fresh list.
                    if (isSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();

                    // A paused session on this playlist resumes its blink once the new list is in
                    // place.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from resources by expanding.
                expandPlaylist();
            } else if ("com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSelected = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio570508_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    updateModeIndicators();

                    // The expand was started with SAVE_AFTER_EXPANDING, which is why this branch
                    // does not call savePlaylist.
                    if (isSelected) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String input = intent.getStringExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.STATUS");
                if (input != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING stops
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(input);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvevio.mahraganat.komtyndrii.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.torvevio.mahraganat.komtyndrii.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Reconciles cache entries for each track with the files on disk, the network and the player.
     * It reads the owner's fields from a background thread and returns whether anything changed;
     * on the main thread, onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio570508 owner = Audio570508.this;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isDirty = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // Network state is read once for the whole pass, so changes during the loop are
                // not seen.
                boolean isWifiAvailable = NetworkState.isWifiAvailable();
                boolean isMobileAvailable = NetworkState.isMobileAvailable();

                if (owner.audioService != null) {
                    boolean isSelected = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is what each item is
                    // matched against.
                    AudioItem currentItem = (isSelected) ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();

                    // isCancelled is checked on each pass, so cancel(true) from onStop ends the
                    // loop between items.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    // A cached entry loses its flag when wifi is down or its file
                                    // is gone. Example: with no wifi, even a cached file that
                                    // exists is unflagged.
                                    if (!isWifiAvailable || !owner.isCachedFile(cacheItem.filePath)) {
                                        owner.cacheService.setItemFlag(uri, false);

                                        isDirty = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (!isWifiAvailable || !owner.isCachedFile(cacheItem.filePath)) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    } else {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }

                                    isDirty = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Downloads start only for QUEUED entries while mobile data is up.
                                // Every other status goes to the first branch, where a PLAYING or
                                // STREAMING entry that is not the service's current track is
                                // marked STOPPED.
                                if (!isMobileAvailable || status != CacheItem.Status.QUEUED) {
                                    if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                        // if item is streaming/playing
                                        if (!isSelected || !isCurrentItem) {
                                            owner.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                            isDirty = true;
                                        }
                                    }
                                } else {
                                    // start download if not already started
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.cacheService.startDownload(item.uri);
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED; a stopped player leaves the status as it is.
                            if (isSelected && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }

                                    isDirty = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);

                                    isDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the file and network checks run; play statuses are
                    // left untouched.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.cached) {
                                    if (!isWifiAvailable || !owner.isCachedFile(cacheItem.filePath)) {
                                        owner.cacheService.setItemFlag(uri, false);

                                        isDirty = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (!isWifiAvailable || !owner.isCachedFile(cacheItem.filePath)) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    } else {
                                        owner.cacheService.setItemFlag(uri, true);
                                    }

                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is autoboxed to Boolean for onPostExecute.
            return isDirty;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isDirty = (Boolean) result;

            if (this.isCancelled()) {
                return;
            }

            // A pass with no changes skips the redraw.
            if (isDirty) {
                // force updating the adapter
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays, then save it. A
     * fresh expander result is set as the manager's current playlist before the service starts, so
     * it carries the current modes and owner. The answer arrives as PLAYLIST_EXPANDED or ERROR,
     * which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio570508_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio570508/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio570508_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio570508_track_files);
        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio570508_track_titles);
        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio570508_track_descriptions);
        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio570508_track_types);
        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.FILENAME", "Audio570508_playlist.json");
        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the playlist and settles autoplay. On first use the adapter is created with this
     * activity as both listeners; later the playlist is swapped in. Autoplay runs only with both a
     * playlist and the service; an index from the intent beats track 0, and playback starts only
     * when the service is stopped or is paused on another list.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio570508));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position saved in onPause is applied after each list change.
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                // track requested by the launching intent
                boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSelected)) {
                    playTrackAt(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    // With no autoplay asked for, the method returns here and leaves
                    // autoPlayPending false.
                    return;
                }

                // autoplay
                boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSelected)) {
                    playTrackAt(0);
                }
            }

            // Cleared even if the service was busy and nothing started, so a later list update
            // does not start playback.
            autoPlayPending = false;
        }
    }

    private void updateModeIndicators() {
        // Modes come from preferences first, so the indicators match what onPrepareOptionsMenu
        // checks.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping needs the current-time view, and it is left visible so a blink never ends on
        // the hidden phase.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgressDisplay() {
        // The seek bar is found again if onStop dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private SharedPreferences getPrefs() {
        // A fixed preferences file holds the shuffle and repeat modes, apart from the
        // activity-private preferences used for the list position.
        String prefsFileName = "com.torvevio.mahraganat.komtyndrii.AudioActivity";

        return this.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.torvevio.mahraganat.komtyndrii.Audio570508.PlaylistManager.action.SAVE", null,
                this, Audio570508_PlaylistManager.class);
        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.FILENAME",
                "Audio570508_playlist.json");

        // The playlist is handed over through setCurrentPlaylist, since the intent carries only
        // the file name, so it must be set before the service starts.
        Audio570508_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored mode wins. Only a null from loadSavedRepeatMode, which happens when no
        // preferences object is returned, falls back to the playlist, then the service, then OFF.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;

            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences sp = getPrefs();
        // With nothing stored, the default name resolves to OFF. Example: a fresh install reads
        // "OFF" and returns RepeatMode.OFF.
        return (sp != null) ?
                Playlist.RepeatMode.valueOf(sp.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences sp = getPrefs();
        // With nothing stored, this resolves to SEQUENTIAL; a stored name that matches no constant
        // makes valueOf throw.
        return (sp != null) ?
                Playlist.ShuffleMode.valueOf(sp.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListScroll() {
        // Reads the position saved by saveListState from this activity's own preferences; 0 when
        // nothing is stored.
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, and NO_POSITION, as for an empty list, is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The player state name and current index are stored too; the index can be
                        // -1 when no track is current.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the spinner; with no item yet, the
        // request is held in refreshAnimating until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // start once the refresh action is available
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        // The pending flag is cleared even with no item, so a later menu build does not start a
        // stale spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Runs on every showDialog, not only the first. For track info it fills each section and hides
     * its heading, divider and text when the value is empty. For the progress dialog it starts the
     * lookup for pendingItem: a stream query for live items, asset metadata for assets, and a
     * remote query otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is set in onCreateDialog; until then, or when the dialog has been
                // closed, nothing is filled.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String titleText =
                                (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                        trackInfoTitle : getString(R.string.track_has_no_title);
                        title.setText(titleText);
                    }

                    // filling artist information
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    // filling album information
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    // filling year information
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    // filling shoutcast information
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    // filling description information
                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog's layout;
                                // scrolling before layout has no extent to move in. It runs only
                                // in the branch that shows a description.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case DIALOG_PREPARING_TRACK_INFO:
                final AudioItem audioItem = pendingItem;

                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        // Example: a stream whose last query failed has lastTrackHtml equal to its
                        // uri, so the dialog shows at once with an empty status and no query is
                        // made.
                        if (!isNewHtml(audioItem.uri)) {
                            showTrackInfo(audioItem, StreamStatus.empty());
                            break;
                        }

                        pendingItem = audioItem;
                        CompletionListener<StreamStatus> streamListener =
                                new CompletionListener<StreamStatus>() {

                                    @Override
                                    public void onCompletion(Object owner, StreamStatus status) {
                                        showTrackInfo(audioItem, status);
                                    }

                                    @Override
                                    public void onException(Object owner, Exception ex) {
                                        // remember the failing address so it is not queried again
                                        lastTrackHtml = audioItem.uri;
                                        showTrackInfo(audioItem, StreamStatus.empty());
                                    }
                                };

                        // The stream task is kept in pendingTask so cancelling the progress dialog
                        // cancels it.
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        break;
                    }

                    pendingItem = audioItem;
                    CompletionListener<StreamStatus> completionListener =
                            new CompletionListener<StreamStatus>() {

                                @Override
                                public void onCompletion(Object owner, StreamStatus status) {
                                    showTrackInfo(audioItem, status);
                                }

                                @Override
                                public void onException(Object owner, Exception ex) {
                                    // For non-live items a failed lookup just closes the progress
                                    // dialog, with no info shown.
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_PREPARING_TRACK_INFO);
                                }
                            };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(completionListener);
                        pendingTask = assetTask;

                        try {
                            String assetPath = audioItem.uri;
                            String folderPath = playlist.folder;
                            // Assets sit under the playlist's folder when one is set. Example:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (folderPath != null && !"".equals(folderPath)) {
                                assetPath = folderPath + "/" + assetPath;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch clears the pending state and closes the dialog
                            // with a toast.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PREPARING_TRACK_INFO);
                                        Toast.makeText(Audio570508.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        break;
                    }

                    RemoteInfoTask remoteTask = new RemoteInfoTask(completionListener);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                } else {
                    // With no pending item, for example after recreation, there is nothing to look
                    // up and the progress dialog is closed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PREPARING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Builds each dialog once per id; the platform reuses it until removeDialog. The track-info
     * view is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or cancel clears showingTrackInfo, so the dialog
                                // is not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case DIALOG_PREPARING_TRACK_INFO:
                dialog = new ProgressDialog(this);

                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running lookup and removes the dialog so the next
                        // request builds a new one; with no task the platform's own cancel just
                        // dismisses it.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PREPARING_TRACK_INFO);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);

                break;
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so its callback does not act on a destroyed
        // activity; the service reference is dropped as well.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same container used in onCreate once the base class signals
        // a delayed load.
        AdLoader.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes are the group ids passed by requestSetAsSound, so each maps to its
        // RingtoneManager type and uses the stored track index.
        switch (requestCode) {
            case GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case GROUP_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case GROUP_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                // Codes this activity did not issue go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the result, so a denial ends the flow.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SET_WRITE_SETTINGS) {
            // Back from the settings screen, a granted consent resumes with requestSetAsSound,
            // which still has the storage check ahead; a refusal drops the request.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestSetAsSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The result is still passed on, so the base class sees requests it started.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
