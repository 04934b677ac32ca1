package com.torvevio.mahraganat.komtyndrii;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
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
 * Acts as the click listener for its own control buttons and as PlaylistAdapter's TrackListener
 * and ContextListener, so row taps land in onTrackSelected and row long-presses in
 * onCreateItemContextMenu, with the chosen menu entry handled later in onContextItemSelected.
 */
public class Audio570474 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackListener, PlaylistAdapter.ContextListener {
    private static boolean defaultEnabled = true;
    /**
     * One static helper serves every instance; isParentReachable asks it whether the parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Written only by onToolbarSwatchReady when it receives a colour other than -1, and then used
     * as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Set when the cache connection comes up. While it is null, the context-menu cache actions
     * fall back to sending intents to AudioCacheService, except cancel, which then does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * A new task is made on each cache connection and cancelled in onStop, since one AsyncTask
     * object can be executed only once.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The root view of the track info dialog, inflated in onCreateDialog for id 2; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of that dialog's scroll view, saved across recreation and reapplied
     * by a post when the description is shown; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog's sections. An empty or null string hides that section's heading,
     * divider and text in onPrepareDialog; all of them survive recreation through the saved
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. It is non-null only while a lookup is pending, which
     * onSaveInstanceState records under GettingTrackInfo so onCreate can tell that a lookup was
     * running.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed; every completion path sets it back to null.
     */
    PendingTask currentTask;
    /**
     * The uri of the last live stream whose status lookup ended in onException. A later info
     * request for the same uri skips the network task and shows an empty status at once. Volatile,
     * so a write made on another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list is held by Audio570474_PlaylistManager rather than built from
     * resources; it decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch with no saved state that did not come from the notification;
     * cleared the first time auto-play is considered with both a playlist and a service present.
     */
    private boolean autoPlayPending;
    private boolean resumingAfterRetain;
    /**
     * Found in onCreate and then used without null checks in several methods, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Exists only if refreshActionReady held when the options menu was built; showRefreshAction
     * and hideRefreshAction expand and collapse its action view as a busy indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show that indicator made before the menu existed, so
     * onCreateOptionsMenu can replay it; saved across recreation.
     */
    private boolean refreshSpinnerShown;
    private boolean refreshActionReady;
    /**
     * True while the info dialog is meant to be open; both its OK button and its cancel listener
     * set it back to false.
     */
    boolean showingTrackInfo;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The activity's view of the track list. After a bind it can be the very object the service
     * holds, so changes to its index or modes can reach the service as well.
     */
    private Playlist playlist;
    private AudioCacheManager audioCacheManager;
    /**
     * Control-bar views are looked up lazily and cached; onStop drops seekBar and trackTitleView
     * so they are found again when the activity comes back.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A string resource id from ShareHelper, used in share text when no track can be described; -1
     * means not yet looked up, and onCreate fills it once.
     */
    int listeningAppId;
    /**
     * The pending ringtone-type choice (menu group 1, 2 or 3) and the row it was made on, kept
     * while a permission dialog or the settings screen is open; -1 in both means nothing is
     * pending.
     */
    private int pendingMenuGroup;
    private int pendingTrackIndex;
    private PlaybackMode playbackSource;
    private Toast toast;
    /**
     * lightColor tints the foreground controls and the active shuffle/repeat indicators; darkColor
     * tints inactive indicators. Both are replaced by applyToolbarColors.
     */
    private int lightColor;
    private int darkColor;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. bindRequested
     * marks a bind in flight so onStart and playTrackAt do not both bind; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These gate which entries the row context menu offers and whether the options menu keeps its
     * share item; all start true here.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * Which visibility the next blink tick applies; it starts false, so the first tick hides the
     * elapsed time.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity, so it posts to the thread that built it; the track-info path uses
     * it to swap dialogs from task callbacks.
     */
    private final Handler handler;
    /**
     * The last text given to the title, kept even when the view was missing. Saved across
     * recreation and compared with the no_track string to decide whether service text may replace
     * it.
     */
    private String statusText;
    private int displayRotation;
    /**
     * A track index from the launch intent's AutoPlayTrack extra, or -1. It is considered once for
     * auto-play and then reset to -1 so later rebinds do not replay it.
     */
    private int autoPlayTrack;
    private SetRingtoneReceiver setRingtoneReceiver;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the paused-time blink; started when the service is Paused on this list, and ended
     * through stopBlinking when playback prepares, plays or stops, or the bar is reset.
     */
    private final BlinkTimer blinkTimer;
    /**
     * Reposts itself on the seek bar every 1000 ms while the service is playing and stops as soon
     * as it is not, so it needs a first post from refreshPlaybackUi to get going.
     */
    private final Runnable progressUpdater;

    public Audio570474() {
        // The -1 values are sentinels: no app-name resource yet, no pending permission request, no
        // known rotation and no auto-play track.
        this.listeningAppId = -1;
        this.pendingMenuGroup = -1;
        this.pendingTrackIndex = -1;
        this.playbackSource = PlaybackMode.STREAM;
        this.toast = null;
        // Both colours start at the same value; applyToolbarColors, run at the end of onCreate,
        // replaces them from the toolbar theme.
        this.lightColor = -536870913;
        this.darkColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is cast to LocalBinder, so the service must return one; audioService
                // is read back from its serviceRef and may be null, which every later step here
                // checks for.
                Audio570474.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
                Audio570474.this.serviceBound = true;
                // The UI is refreshed from the service before any playlist is handed over, and the
                // blink resumes if the service is already paused on this list.
                Audio570474.this.refreshPlaybackUi();
                if (Audio570474.this.audioService != null && Audio570474.this.isPlayingThisPlaylist() && Audio570474.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio570474.this.blinkTimer != null) {
                    Audio570474.this.blinkTimer.start();
                }
                if (Audio570474.this.playlist != null && Audio570474.this.audioService != null) {
                    final Playlist playlist = Audio570474.this.audioService.getPlaylist();
                    // A service with no playlist or an empty one gets this activity's list with
                    // resume position off. Binding alone never starts playback.
                    if (playlist == null || playlist.size() == 0) {
                        Audio570474.this.audioService.setPlaylist(Audio570474.this.playlist);
                        Audio570474.this.audioService.playerType = 0;
                        Audio570474.this.audioService.setResumePosition(false);
                    }
                    else if (Audio570474.this.playlist.isSamePlaylist(playlist)) {
                        Audio570474.this.playlist = playlist;
                        Audio570474.this.audioService.playerType = 0;
                        Audio570474.this.audioService.setResumePosition(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio570474.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // A track index from the launch intent takes priority over the plain auto-play
                    // of track 0. Both flags are cleared so a later rebind does not start playback
                    // again. As in refreshAdapter, it never cuts into playback.
                    final AudioService service = Audio570474.this.audioService;
                    // Computed after the hand-off above. Example: a stopped service gives true
                    // whatever its list; a service paused on a different list gives true; a
                    // service paused on an equal list gives false, so a paused session is never
                    // restarted.
                    final boolean mayAutoPlay = service.isStopped() || (service.isPaused() && !Audio570474.this.playlist.isSamePlaylist(service.getPlaylist()));
                    if (Audio570474.this.autoPlayTrack >= 0) {
                        if (mayAutoPlay) {
                            Audio570474.this.playTrackAt(Audio570474.this.autoPlayTrack);
                        }
                        Audio570474.this.autoPlayTrack = -1;
                        Audio570474.this.autoPlayPending = false;
                    }
                    else if (Audio570474.this.autoPlayPending) {
                        if (mayAutoPlay) {
                            Audio570474.this.playTrackAt(0);
                        }
                        Audio570474.this.autoPlayPending = false;
                    }
                }
                // Indicators are redrawn from getShuffleMode and getRepeatMode, which prefer the
                // saved preference; the service's own modes show only when there are no
                // preferences and no activity playlist.
                Audio570474.this.updateShuffleIndicator(Audio570474.this.getShuffleMode());
                Audio570474.this.updateRepeatIndicator(Audio570474.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio570474.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Same LocalBinder pattern as the player connection. The cache service is then
                // told which cache file to use and to fold the Audio570474_cache.dat cache into
                // it, before the sync task is created.
                Audio570474.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
                Audio570474.this.cacheBound = true;
                Audio570474.this.audioCacheService.selectCache("audio_cache.dat");
                Audio570474.this.audioCacheService.mergeAndDelete("Audio570474_cache.dat");
                Audio570474.this.cacheSyncTask = new CacheSyncTask();
                // execute runs doInBackground on a worker thread and onPostExecute back on the UI
                // thread.
                Audio570474.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio570474.this.cacheBound = false;
                Audio570474.this.audioCacheManager = null;
            }
        };
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick toggles the elapsed time between VISIBLE and INVISIBLE, so the paused
                // time blinks. INVISIBLE keeps its space in the layout.
                if (Audio570474.this.timeCurrentView != null) {
                    TextView textView;
                    int visibility;
                    if (Audio570474.this.blinkVisible) {
                        textView = Audio570474.this.timeCurrentView;
                        visibility = View.VISIBLE;
                    }
                    else {
                        textView = Audio570474.this.timeCurrentView;
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    // Example: with blinkVisible false the time is hidden and the flag flips to
                    // true; the next tick shows it and flips back, so two ticks make one blink.
                    Audio570474.this.blinkVisible = !Audio570474.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // With no service the chain ends here without reposting; a later refreshPlaybackUi
                // starts a new one.
                if (Audio570474.this.audioService == null) {
                    return;
                }
                if (Audio570474.this.seekBar != null) {
                    final int position = Audio570474.this.audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when no position is known. The bar is then set to -1,
                    // which ProgressBar clamps to 0, and the time reads 0:00.
                    if (position != -1) {
                        Audio570474.this.seekBar.setProgress(position);
                        Audio570474.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio570474.this.seekBar.setProgress(position);
                        Audio570474.this.setCurrentTimeText("0:00");
                    }
                    // The repost goes onto the seek bar's own queue, so it runs on the UI thread;
                    // once the service reports it is not playing, no repost happens and the chain
                    // stops.
                    if (Audio570474.this.audioService.isPlaying()) {
                        Audio570474.this.seekBar.postDelayed(Audio570474.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one track. Only non-empty album, artist and year are listed, comma
     * separated in that order inside parentheses after the title; a remote item gets its uri
     * appended after a space.
     */
    private String describeItem(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String described = title;
                // Examples: title T with artist A and year Y gives "T (A, Y)"; with only year Y it
                // gives "T (Y)"; with album B only it gives "T (B)"; with none of the three it
                // stays "T".
                if (hasAlbum || hasArtist || hasYear) {
                    String withDetails = title + " (";
                    if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasArtist) {
                            withDetails = withDetails + ", " + artist;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (!hasArtist) {
                        if (hasYear) {
                            withDetails = withDetails + year;
                        }
                    }
                    else {
                        withDetails += artist;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    described = withDetails + ")";
                }
                text = described;
                // isRemote items add their uri so the shared text carries the stream address; for
                // title T, artist A and uri U the result is "T (A) U".
                if (audioItem.isRemote()) {
                    String prefix = described;
                    if (described.length() > 0) {
                        prefix = described + " ";
                    }
                    text = prefix + audioItem.uri;
                }
            }
            else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The text is always wrapped in the listening_to format, including when it is empty.
        return this.getString(R.string.listening_to, new Object[] { text });
    }

    /**
     * pendingMenuGroup is the menu group (1 ringtone, 2 notification, 3 alarm) and also serves as
     * the permission request code. Both go back to -1 once the request is carried out, denied or
     * dismissed.
     */
    private void requestRingtonePermission(final int pendingMenuGroup, final int pendingTrackIndex) {
        this.pendingMenuGroup = pendingMenuGroup;
        this.pendingTrackIndex = pendingTrackIndex;
        // While WRITE_EXTERNAL_STORAGE is not granted, the answer
        // arrives in onRequestPermissionsResult, so the pending fields must stay set until then.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the user declined before, an explanation dialog comes first. Only its OK button
            // goes on to the system request. Cancel, or dismissing the dialog, drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending menu group, 1, 2 or 3, which
                                // lets onRequestPermissionsResult pick the ringtone type.
                                ActivityCompat.requestPermissions(Audio570474.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio570474.this.pendingMenuGroup);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio570474.this.pendingMenuGroup = -1;
                                Audio570474.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio570474.this.pendingMenuGroup = -1;
                        Audio570474.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No earlier refusal: the system dialog is requested straight away, again with the
            // menu group as the request code.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingMenuGroup);
            return;
        }
        // Permission already granted, so the chosen type is set at once. Group 1 maps to
        // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other group does nothing
        // but still clears the pending fields below.
        switch (pendingMenuGroup) {
            case 1: {
                this.setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingMenuGroup = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS. Results arrive through
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The file name matches the one savePlaylist and expandPlaylist pass, so a load reads back
        // what they asked the manager to store.
        final Intent intent = new Intent("com.torvevio.mahraganat.komtyndrii.Audio570474.PlaylistManager.action.LOAD", null, this, Audio570474_PlaylistManager.class);
        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.FILENAME", "Audio570474_playlist.json");
        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // startService returns at once; the outcome arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver expand the list
        // instead.
        this.startService(intent);
    }

    private void showTrackInfo(final AudioItem trackInfoItem, final StreamStatus streamStatus) {
        // Lookup state is cleared straight away, while the dialog swap is posted to the handler:
        // the progress dialog (id 3) is removed and the info dialog (id 2) shown after the current
        // callback returns.
        this.currentTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio570474.this.removeDialog(3);
                    // Without a status only the item's title is shown, and the status section is
                    // hidden by an empty string.
                    if (streamStatus == null || streamStatus == StreamStatus.empty()) {
                        Audio570474.this.trackInfoTitle = trackInfoItem.title;
                        Audio570474.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        String trackInfoTitle = trackInfoItem.title;
                        // A non-empty song title goes under the station title after a blank line,
                        // for instance "Station", separator, separator, "Song".
                        if (streamStatus.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfoTitle + lineSeparator + lineSeparator + streamStatus.getSongTitle();
                        }
                        Audio570474.this.trackInfoTitle = trackInfoTitle;
                        // Five status lines joined by the line separator: online or offline (a
                        // streamStatus of 0 reads offline), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        Audio570474.this.trackInfoShoutcast = Audio570474.this.getString(streamStatus.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio570474.this.getString(R.string.metadata_current_listeners, new Object[] { streamStatus.currentListeners, streamStatus.uniqueListeners }) + lineSeparator + Audio570474.this.getString(R.string.metadata_peak_listeners, new Object[] { streamStatus.peakListeners }) + lineSeparator + Audio570474.this.getString(R.string.metadata_max_listeners, new Object[] { streamStatus.maxListeners }) + lineSeparator + Audio570474.this.getString(R.string.metadata_bitrate, new Object[] { streamStatus.bitrate });
                    }
                    // Artist, album and year are not looked up for live items, so those sections
                    // are hidden.
                    Audio570474.this.trackInfoArtist = "";
                    Audio570474.this.trackInfoAlbum = "";
                    Audio570474.this.trackInfoYear = "";
                    Audio570474.this.trackInfoDescription = trackInfoItem.description;
                    Audio570474.this.trackInfoScrollY = 0;
                    Audio570474.this.showingTrackInfo = true;
                    // onPrepareDialog fills dialog 2 from the fields just set.
                    Audio570474.this.showDialog(2);
                    Audio570474.this.isNewBadHtml(trackInfoItem.uri);
                }
            });
        }
    }

    // The steps of the track-info path, for the TrackInfo* helpers: clear the running lookup,
    // reset the dialog's scroll, refresh play/pause, and show a stream's status.
    void cleanupActiveMediaPlayer() {
        this.currentTask = null;
        this.trackInfoItem = null;
    }

    void setupTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Redraws play/pause from the service, showing Play when no service is bound.
     */
    void storeTrackInfo() {
        this.updatePlayPauseButtons(this.audioService != null && this.audioService.isPlaying());
    }

    void handleStreamResult(final AudioItem trackInfoItem, final StreamStatus streamStatus) {
        this.showTrackInfo(trackInfoItem, streamStatus);
    }

    /**
     * SEQUENTIAL and SHUFFLE are handled by name; any other value falls to the default, which
     * draws the same as SEQUENTIAL.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode playlistMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.darkColor;
                    break;
                }
                // SHUFFLE only switches the tint to lightColor and keeps whatever drawable the
                // button already has.
                case SHUFFLE: {
                    color = this.lightColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, redraws the
     * indicator, saves it under PLAYLIST_MODE and shows the message if one is given; the options
     * menu passes null, so it shows no toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // The service's list is reshuffled only when hasSameTracks does not match it to
            // this.playlist, which was shuffled above; this avoids shuffling a matching list a
            // second time.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameTracks(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(playlistMode);
        // Saving matters because getShuffleMode reads this preference before any playlist field,
        // so the saved value decides what the indicator and menus show next.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so the new mode is stored before this method
                // returns.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed with darkColor; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending tinted with lightColor by the filter set after
     * the switch.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.darkColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.lightColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    color = this.lightColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setPlaylistMode, the service gets the mode through its own setRepeatMode; the
     * activity's list field is then set directly and the choice saved under REPEAT_MODE, which
     * getRepeatMode reads first.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button argument:
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. Dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause is shown only while playing this activity's list and Play otherwise. The hidden
        // button is GONE, so exactly one takes space.
        final boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null or empty path, or while the cache service is unbound. Otherwise it checks
     * that the path from getFilePath exists on disk.
     */
    private boolean isCachedFilePresent(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. Example: after a failed lookup
     * of uri U, asking again for U gives false and skips the network task, while any other uri
     * gives true.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * The step used when WRITE_SETTINGS is missing. The pending group and row are kept, and OK
     * opens the system screen where this package can be allowed to change system settings.
     */
    private void requestWriteSettingsPermission(final int group, final int index) {
        this.pendingMenuGroup = group;
        this.pendingTrackIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.torvevio.mahraganat.komtyndrii"));
                        // Request code 50 brings the result to onActivityResult, which picks up
                        // the pending group and row and goes on to the storage permission step.
                        Audio570474.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        Audio570474.this.pendingMenuGroup = -1;
                        Audio570474.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio570474.this.pendingMenuGroup = -1;
                Audio570474.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Moves the service's playlist over to a freshly loaded one, keeping the track that is playing.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service already holds the activity's current list (sameAs), no index is
                // carried over and only the player state is copied. When it holds a different list
                // that isSamePlaylist does not match with the new one, the service is left
                // untouched.
                if (!servicePlaylist.sameAs(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Works out which index to carry over to the new list. The service's own
                    // current index is kept only if the new list's item there still matches the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by url. The result is -1 when nothing
                    // matches or there is no current item.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 3, but the new list holds another item at 3 and the
                    // service's current item at 5; indexOf finds 5, so 5 becomes the new list's
                    // current index.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that canPlay rejects leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.canPlay(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's current player state before it replaces the
                // service's list.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // playerType is reset to 0 every time a playlist is handed to the service, as at every
            // other setPlaylist call in this class.
            this.audioService.playerType = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeated messages replace its text instead of queueing new
     * toasts.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                // The toast is made once with an empty text and reused; setText then swaps in each
                // new message.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * swatchRgb = -1 means no swatch colour. lightColor then comes from the toolbar theme's text
     * colour, and keeps its previous value if that attribute does not resolve. darkColor is derived from
     * lightColor through the same theme, or equals it.
     */
    private void applyToolbarColors(final int swatchRgb) {
        if (swatchRgb == -1) {
            final int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.lightColor = ThemeAttributes.getTextColor(ThemeAttributes.wrap(this, toolbarTheme));
            }
        }
        else {
            this.lightColor = swatchRgb;
        }
        this.darkColor = this.lightColor;
        final int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.darkColor = ThemeAttributes.getInactiveColor(ThemeAttributes.wrap(this, toolbarTheme), this.lightColor);
        }
        // Play, pause, previous, next, title and both times get lightColor; the shuffle and repeat
        // indicators start with darkColor, and the indicator methods later set their tint per
        // mode.
        final ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView)this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.lightColor);
        }
        final TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.lightColor);
        }
        final ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.lightColor);
        }
    }

    /**
     * ringtoneType must be 1, 2 or 4 because
     * getRingtoneTypeName throws for anything else. The checks run in order: storage mounted,
     * playlist present, valid index, not a live stream, and for type 1 a phone radio. Each failure
     * shows a long toast.
     */
    private void setRingtoneOrSound(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem audioItem;
            if (this.playlist.canPlay(index)) {
                audioItem = this.playlist.getItem(index);
            }
            else {
                audioItem = null;
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem.type.isLive()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                return;
            }
            if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // SetRingtoneService does the work; its results come back as RINGTONE_SET or ERROR
            // broadcasts, which SetRingtoneReceiver listens for between onStart and onStop.
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.torvevio.mahraganat.komtyndrii.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.torvevio.mahraganat.komtyndrii.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.torvevio.mahraganat.komtyndrii.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            this.startService(intent);
            return;
        }
        // When external storage is not mounted no other check runs; this message also names the
        // type, so an invalid type throws here as well.
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(final String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * Plays the row at currentIndex: the list's cursor moves first, then the item comes from the
     * adapter at the same index, and the service is given this list and told to play that index.
     * With no adapter item or no service, the cursor still moves but nothing plays.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        // recyclerView is used without a null check, so this must not run before onCreate has set
        // it.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(currentIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setResumePosition(false);
            // The play request goes through startService with TRACK_INDEX, so the service runs the
            // command even before this activity is bound to it.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackUi look it up again
            // and, because it is null, replace the title with the service's now-playing text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // bindRequested keeps onStart from binding a second
                // time while this bind is pending.
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Already bound, so the control bar is refreshed at once; otherwise
                // onServiceConnected does it when the bind completes.
                this.refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws, so
     * callers pass only those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(resId);
    }

    /**
     * statusText is stored even if the view is not found, so the text is still saved with the
     * instance state and compared against no_track later.
     */
    private void setTrackTitleText(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays: a Playlist describing it goes
     * into the manager's static slot, the intent carries the array ids and the file name, and the
     * manager saves after expanding. The busy indicator stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.torvevio.mahraganat.komtyndrii.Audio570474.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio570474_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio570474/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Modes come from the saved preferences, so the rebuilt list starts with the user's last
        // choice.
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio570474_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570474_track_files);
        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570474_track_titles);
        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570474_track_descriptions);
        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570474_track_types);
        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.FILENAME", "Audio570474_playlist.json");
        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Points the list at this.playlist, creating the adapter on first use with this activity as
     * both row listeners, then scrolls to the saved row and considers auto-play.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio570474));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Scrolling comes after the adapter is set, so the saved row index has rows to refer to.
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only when the service is stopped, or is paused on a different list,
            // so it never cuts into playback. A session paused on this same list is left paused.
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preference file for shuffle and repeat, separate from the activity-private
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.torvevio.mahraganat.komtyndrii.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because loadSavedRepeatMode falls back to OFF when nothing is
     * stored, the playlist and service values are used only when no preferences object is
     * returned. Example: nothing saved and a list set to ALL_TRACKS still gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        if ((repeatMode = this.loadSavedRepeatMode()) == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, so a mode that was never saved reads as SEQUENTIAL before the
     * playlist or service is asked.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode;
        if ((playlistMode = this.loadSavedShuffleMode()) == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // The stored string must be a RepeatMode constant name, as setRepeatMode writes it
            // with name(); any other string makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // Same rule for PLAYLIST_MODE: only a ShuffleMode constant name, as written by
            // setPlaylistMode, parses.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex defaults to 0, so a first visit starts at the top.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, for example with an empty list,
            // becomes 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // Player state and current track are stored beside the scroll position in
                        // the same activity-private file.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list that isSamePlaylist matches with this one, whether it
     * is playing, paused or stopped; callers that care about a stopped service check isStopped
     * themselves.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 (M) there is no runtime WRITE_SETTINGS grant, so it always counts as
        // allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A device with no TelephonyManager is still treated as
     * having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A read-only mount reports a different state and
     * fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // With the menu item present the action view expands now; otherwise the request is
        // remembered and onCreateOptionsMenu replays it.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinnerShown = false;
        }
        else {
            this.refreshSpinnerShown = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // The remembered request is dropped too, so a later menu build does not show the
        // indicator.
        this.refreshSpinnerShown = false;
    }

    /**
     * Redraws the control bar from the service. With no service or one on another list, the bar is
     * disabled and reset to 0:00 and no_track; otherwise it shows duration, position and title,
     * starts a progress chain while playing and installs the seek listener.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.stopBlinking();
                // Rows are redrawn because this list is not the one the service is on.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                this.seekBar.setEnabled(true);
                // Duration and position are read only once the service is prepared; before that
                // the bar stays at 0.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text was set, or
                    // the text is still no_track, so text already set from a broadcast or saved
                    // state is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTimeText(currentTime);
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    // A duration of -1 shows as 0:00.
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    this.setTotalTimeText(totalTime);
                    if (this.audioService.isPlaying()) {
                        // Each call that finds the service playing posts one more progress chain,
                        // which ends by itself once playback stops.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is set on every refresh and replaces the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio570474.this.audioService != null) {
                            if (Audio570474.this.isPlayingThisPlaylist()) {
                                // Dragging seeks the service only while it is on this list;
                                // otherwise only the elapsed-time label follows the thumb.
                                Audio570474.this.audioService.seekTo(progress);
                            }
                            Audio570474.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // updatePlayPauseButtons checks isPlayingThisPlaylist again, so Pause shows only
                // while this list plays.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The list to save goes through the manager's static slot before the SAVE intent, since the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.torvevio.mahraganat.komtyndrii.Audio570474.PlaylistManager.action.SAVE", null, this, Audio570474_PlaylistManager.class);
        intent.putExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.FILENAME", "Audio570474_playlist.json");
        Audio570474_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void stopBlinking() {
        if (this.blinkTimer != null) {
            // Stops only when the time view has been found, and then makes it visible, so the time
            // is left showing rather than in whichever blink phase it was.
            if (this.timeCurrentView != null) {
                this.blinkTimer.stop();
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onTrackSelected(final int index) {
        // Negative indexes are ignored, so no play request is sent for them.
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        AnalyticsHolder.trackEvent("Audio", "Play", "Audio570474");
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.canPlay(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio570474_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens that can act as this one's parent, from the
        // activity_000_classes array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code used when opening the write-settings screen. Once settings can be
        // written, the pending group and row go on to the storage-permission step; if not, the
        // pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must still be set; if either was cleared meanwhile, nothing
                // further happens.
                if (this.pendingMenuGroup != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtonePermission(this.pendingMenuGroup, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingMenuGroup = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the activity's list to the service and asks it to play the list's
                // current index, or index 0 when there is no list; nothing happens until the
                // service is bound.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    AnalyticsHolder.trackEvent("Audio", "Play", "Audio570474");
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop go to the bound service whichever list it is playing.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is not on this list, previous and next only move the list's own
                // cursor and redraw rows, without starting playback.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, each with a toast naming the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the saved
                // mode.
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no row index, so the menu item is passed on to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info: the item is stored and the progress dialog (id 3) is shown; onPrepareDialog
        // then starts the lookup for trackInfoItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.trackInfoItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    // The settings permission comes first where needed;
                    // requestWriteSettingsPermission later resumes through onActivityResult into
                    // requestRingtonePermission.
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String describeItem = this.describeItem(item);
                            // An empty description is replaced by the app's name in the
                            // listening_to format.
                            if (describeItem.length() == 0) {
                                describeItem = this.getString(R.string.listening_to, new Object[] { ShareHelper.getAppName(this, this.listeningAppId) });
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, describeItem);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Each error path above leaves shareIntent null, so only a toast is shown.
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download and play: a PendingIntent that starts AudioService on this row is built and
            // handed to the cache service as the autoplay intent of the download; missing, live or
            // non-downloadable items are skipped.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.type.isLive()) {
                    break;
                }
                final int requestCode = RequestIds.next();
                final Playlist currentPlaylist = this.playlist;
                final String title = item.title;
                final Intent playIntent = new Intent("com.torvevio.mahraganat.komtyndrii.audio.action.PLAY", null, this, AudioService.class);
                // Each PendingIntent gets a fresh request code from RequestIds.next(). Android
                // treats two PendingIntents with the same request code and an equal intent as one,
                // and extras do not count toward that equality, so without distinct codes the
                // TRACK_INDEX of an earlier download-and-play could be reused for this one.
                playIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.PLAYLIST_MANAGER_PREFIX", Audio570474_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.TITLE", title);
                }
                final Intent intentLoad = Audio570474_PlaylistManager.createLoadIntent(this, "Audio570474_playlist.json");
                // A PendingIntent that loads the saved list through the manager travels inside the
                // play intent as PLAYLIST_LOAD_INTENT.
                playIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), intentLoad, 0));
                final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                // A null PendingIntent means the play request cannot be handed on, so a toast is
                // shown and no download starts.
                if (service == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // While bound, the cache service is called directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY true and the same PendingIntent starts it.
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(item.uri, false, true, service);
                }
                else {
                    final Intent downloadIntent = new Intent("com.torvevio.mahraganat.komtyndrii.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.AUTOPLAY_INTENT", service);
                    this.startService(downloadIntent);
                }
                AnalyticsHolder.trackEvent("Audio", "Play", "Audio570474");
                break;
            }
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.type.isLive()) {
                    break;
                }
                // Download only: the same two routes as above, but with AUTOPLAY false and no play
                // intent.
                if (this.audioCacheService == null) {
                    final Intent intent = new Intent("com.torvevio.mahraganat.komtyndrii.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.FROM_URI", item.uri);
                    intent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                this.audioCacheService.startDownload(item.uri);
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; without one this does nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both simply play the chosen row.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                AnalyticsHolder.trackEvent("Audio", "Play", "Audio570474");
                break;
            }
            case 16: {
                // Pause and stop are sent only when the service is playing this list and the
                // chosen index is its current track.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setResumePosition(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                // Same condition as pause, but sends the stop action.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setResumePosition(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Rewinds the chosen track: it seeks to 0 when it is the current track of the
                    // list being played, and resets any cached progress. The list is redrawn only
                    // if something changed.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setResumePosition(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem item = this.playlist.getItem(itemId);
                if (item == null) {
                    break;
                }
                // Delete follows the same pattern: a direct call while bound, otherwise a DELETE
                // intent carrying the item's uri.
                if (this.audioCacheService == null) {
                    final Intent deleteIntent = new Intent("com.torvevio.mahraganat.komtyndrii.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.FROM_URI", item.uri);
                    this.startService(deleteIntent);
                    break;
                }
                this.audioCacheService.deleteCachedFile(item.uri);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every group handled above reports true, even when a guard made it do nothing.
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // Sets up the controls and list, restores saved state, reads the launch extras, then gets
        // a track list by one of three routes: a load from the manager, a build from resource
        // arrays, or waiting for a load or expansion already running.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio570474_activity_title);
        // The control bar is inflated from a ViewStub; if inflation yields nothing, the stub is
        // hidden.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that content changes do not alter its own size, so it can
        // skip relaying itself out.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.listeningAppId == -1) {
            this.listeningAppId = ShareHelper.getAppNameResId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // These keys must match those written in onSaveInstanceState.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A lookup that was running when state was saved counts as pending, which makes the
            // load below use a max age of 0.
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.refreshSpinnerShown = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshActionReady = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        final Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from the notification auto-plays; a recreated
        // activity or a notification tap leaves playback alone.
        this.autoPlayPending = (bundle == null && !fromNotification);
        // If the manager is neither loading nor expanding, a new request is started here;
        // otherwise its running job reports through PlaylistManagerReceiver once onStart registers
        // it.
        if (!Audio570474_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandedFor(this, R.array.Audio570474_track_types, R.array.Audio570474_track_files);
            if (this.playlistExpandable) {
                this.refreshActionReady = true;
                // Max age is one day, or 0 while the track info
                // dialog is showing or a lookup was pending when the state was saved.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Non-expandable case: the list is built in place from the four resource arrays
                // with the saved modes, and shown at once without the manager.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio570474/playlist_1";
                final Playlist.PlaylistExpander trackBuilder = builder.setResources(this, R.array.Audio570474_track_files, R.array.Audio570474_track_titles, R.array.Audio570474_track_descriptions, R.array.Audio570474_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.ownerName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshAdapter();
            }
        }
        else {
            if (bundle == null) {
                // Without saved state the flags are worked out again; with saved state they were
                // just restored from the bundle.
                this.refreshActionReady = (this.playlistExpandable = Playlist.isExpandedFor(this, R.array.Audio570474_track_types, R.array.Audio570474_track_files));
            }
            if (Audio570474_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ads go into the content ad layout; onDelayedAdLoad repeats the same call.
        AdLoader.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no swatch yet, so the colours come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs: 2 is the info dialog and 3 the progress dialog. Once created they are
        // reused by later showDialog calls until removeDialog discards them, while onPrepareDialog
        // runs before every showing.
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio570474.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio570474.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling drops the lookup state and removes the progress dialog; with
                        // no task running, the cancel only closes it.
                        if (Audio570474.this.currentTask != null) {
                            Audio570474.this.currentTask.cancel(true);
                            Audio570474.this.currentTask = null;
                            Audio570474.this.trackInfoItem = null;
                            Audio570474.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar when sharing is enabled and removed from the
        // menu otherwise.
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for a list the manager can expand, and a busy request made
        // before the menu existed is replayed now.
        if (this.refreshActionReady) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinnerShown) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the service reference dropped before the activity goes
        // away.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // The current item is located by value with indexOf; a stopped service, another
                // list or an item not found gives -1 and a toast.
                final int current = this.isPlayingThisPlaylist() && !this.audioService.isStopped() ? this.playlist.indexOf(this.audioService.getCurrentItem()) : -1;
                if (current >= 0) {
                    this.recyclerView.scrollToPosition(current);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // A manual refresh saves the scroll position first, so the rebuilt list can scroll
                // back to it.
                this.saveListPosition();
                this.expandPlaylist();
                AnalyticsHolder.trackEvent("Audio", "Refresh", "Audio570474");
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text while it is prepared, with a remote
                // item's uri appended; otherwise the activity list's current item is described. An
                // empty result falls back to the app name.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        // Example: now-playing text N on a remote item with uri U gives the
                        // listening_to text for N, a space, then U; the no_track text is never
                        // shared as a title.
                        text = this.getString(R.string.listening_to, new Object[] { trackTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String prefix = text;
                        if (text.length() > 0) {
                            prefix = text + " ";
                        }
                        text = prefix + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { ShareHelper.getAppName(this, this.listeningAppId) });
                }
                else {
                    shareText = text;
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreListPosition can scroll back to it.
        this.saveListPosition();
        this.resumingAfterRetain = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Dialog 3 starts a lookup for trackInfoItem; dialog 2 fills its sections from the
        // trackInfo fields.
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                if (this.trackInfoItem != null) {
                    final AudioItem trackInfoItem = this.trackInfoItem;
                    // Live items get a stream status; other items get artist, album and year from
                    // an asset or a remote file.
                    if (trackInfoItem.type.isLive()) {
                        // A uri whose status lookup failed before is not fetched again; the dialog
                        // shows without a status.
                        if (this.isNewBadHtml(trackInfoItem.uri)) {
                            this.trackInfoItem = trackInfoItem;
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(new CompletionListener<StreamStatus>() {
                                @Override
                                public final void onCompletion(final Object owner, final StreamStatus streamStatus) {
                                    // A null result is shown like a failed one, with the empty
                                    // status.
                                    if (streamStatus == null) {
                                        Audio570474.this.showTrackInfo(trackInfoItem, StreamStatus.empty());
                                    }
                                    else {
                                        Audio570474.this.showTrackInfo(trackInfoItem, streamStatus);
                                    }
                                }

                                @Override
                                public final void onException(final Object owner, final Exception ex) {
                                    Audio570474.this.lastBadHtml = trackInfoItem.uri;
                                    Audio570474.this.showTrackInfo(trackInfoItem, StreamStatus.empty());
                                }
                            });
                            // Stored so the progress dialog's cancel listener and onDestroy can
                            // cancel it.
                            this.currentTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { trackInfoItem.uri });
                        }
                        else {
                            this.showTrackInfo(trackInfoItem, StreamStatus.empty());
                        }
                    }
                    else {
                        this.trackInfoItem = trackInfoItem;
                        // One listener serves both asset and remote lookups: it ends the lookup,
                        // resets the sections, fills artist, album and year only when the info
                        // loaded, and shows dialog 2.
                        final AssetInfoTask.OnAssetInfoReceivedListener onAssetInfoReceivedListener = new AssetInfoTask.OnAssetInfoReceivedListener() {
                            @Override
                            public final void assetInfoReceived(final AssetInfo assetInfo) {
                                Audio570474.this.currentTask = null;
                                Audio570474.this.trackInfoItem = null;
                                Audio570474.this.removeDialog(3);
                                Audio570474.this.trackInfoArtist = "";
                                Audio570474.this.trackInfoAlbum = "";
                                Audio570474.this.trackInfoYear = "";
                                Audio570474.this.trackInfoShoutcast = "";
                                if (assetInfo != null && assetInfo.isLoaded()) {
                                    if (assetInfo.hasArtist()) {
                                        Audio570474.this.trackInfoArtist = assetInfo.getArtist();
                                    }
                                    if (assetInfo.hasAlbum()) {
                                        Audio570474.this.trackInfoAlbum = assetInfo.getAlbum();
                                    }
                                    if (assetInfo.hasYear()) {
                                        Audio570474.this.trackInfoYear = assetInfo.getYear();
                                    }
                                }
                                Audio570474.this.trackInfoTitle = trackInfoItem.title;
                                Audio570474.this.trackInfoDescription = trackInfoItem.description;
                                Audio570474.this.trackInfoScrollY = 0;
                                Audio570474.this.showingTrackInfo = true;
                                Audio570474.this.showDialog(2);
                            }
                        };
                        if (trackInfoItem.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(onAssetInfoReceivedListener);
                            this.currentTask = assetInfoTask;
                            try {
                                final String url = trackInfoItem.uri;
                                final String folder = this.playlist.folder;
                                // Asset path: folder and uri joined with a slash, or the uri alone
                                // when the folder is null or empty. Example: folder music and uri
                                // a.mp3 open music/a.mp3.
                                final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                this.currentTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio570474.this.removeDialog(3);
                                            Audio570474.this.trackInfoTitle = trackInfoItem.title + " [" + Audio570474.this.getString(R.string.error_bad_file_uri) + "]";
                                            Audio570474.this.trackInfoItem = null;
                                            Audio570474.this.trackInfoShoutcast = "";
                                            Audio570474.this.trackInfoArtist = "";
                                            Audio570474.this.trackInfoAlbum = "";
                                            Audio570474.this.trackInfoYear = "";
                                            Audio570474.this.trackInfoDescription = trackInfoItem.description;
                                            Audio570474.this.trackInfoScrollY = 0;
                                            Audio570474.this.showingTrackInfo = true;
                                            Audio570474.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(onAssetInfoReceivedListener);
                            this.currentTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { trackInfoItem.uri });
                        }
                    }
                }
                else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio570474.this.removeDialog(3);
                        }
                    });
                }
            }
        }
        else if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView title = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    title.setText(this.trackInfoTitle);
                }
                else {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    title.setText(this.getString(R.string.track_has_no_title));
                }
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artist = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(this.trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            final TextView album = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(this.trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            final TextView year = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(this.trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcast = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(this.trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            final TextView description = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(this.trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog's views are laid out, when
                        // the saved offset can be reached.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio570474.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The submenu entries that match the saved modes are checked each time the menu is about
        // to show.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem shuffleChoice = shuffleMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF is the starting choice and covers any mode not handled below.
                int repeatChoiceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatChoiceId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatChoiceId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code is the menu group set in requestRingtonePermission, which picks the
        // ringtone type; a refusal sets nothing.
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request is interrupted, so the length check
                // must stay ahead of the [0] access.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request ends here whatever the answer, including for codes passed to the
        // superclass.
        this.pendingMenuGroup = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a manager-held list is refreshed on return: EXPANDED status leads to a new
        // expansion, SAVED to a reload with a one-day max age.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            final PlaylistStatus readStatus = Audio570474_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.resumingAfterRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Keys written here are read back in onCreate; trackInfoItem is saved only while a lookup
        // is pending.
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog and saved only while it is showing.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerShown);
        bundle.putBoolean("NeedRefreshAction", this.refreshActionReady);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playbackSource = PodcastPreferences.getPlaybackMode(this);
        // The player service is bound once; bindRequested prevents a second bind while one from
        // playTrackAt or an earlier onStart is still pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.torvevio.mahraganat.komtyndrii.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torvevio.mahraganat.komtyndrii.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in every onStop, so the two calls
        // stay paired.
        this.bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered once per start; onStop unregisters it and clears
        // the field, so the next onStart registers a fresh one.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.torvevio.mahraganat.komtyndrii.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torvevio.mahraganat.komtyndrii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torvevio.mahraganat.komtyndrii.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torvevio.mahraganat.komtyndrii.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torvevio.mahraganat.komtyndrii.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.torvevio.mahraganat.komtyndrii.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.torvevio.mahraganat.komtyndrii.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.torvevio.mahraganat.komtyndrii.Audio570474.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.torvevio.mahraganat.komtyndrii.Audio570474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.torvevio.mahraganat.komtyndrii.Audio570474.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.torvevio.mahraganat.komtyndrii.Audio570474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.torvevio.mahraganat.komtyndrii.Audio570474.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Draws the control bar from what is known now; onServiceConnected draws it again once the
        // service arrives.
        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A manager-held list is saved on the way out unless the manager is already saving or
        // expanding it.
        if (this.playlistExpandable && !Audio570474_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindRequested is cleared only together with serviceBound, after an actual unbind.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        this.unbindService(this.cacheConnection);
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next refresh looks them up again, and the busy indicator
        // is hidden.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int swatchRgb) {
        // toolbarColor = -1 means no background colour, and the controls keep their own. swatchRgb
        // goes straight to applyToolbarColors, where -1 falls back to the theme accent.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(swatchRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.torvevio.mahraganat.komtyndrii.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torvevio.mahraganat.komtyndrii.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns the manager's broadcasts into list updates: a loaded or expanded list replaces
     * this.playlist with the saved modes, a missing saved list triggers an expansion, and an
     * expansion error hides the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.torvevio.mahraganat.komtyndrii.Audio570474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean reattach = true;
                // reattach is decided against the previous this.playlist, before it is replaced:
                // true when a service is bound and has no list or one matching the old list.
                // Example: a service on a non-matching list gives false, and that list is not
                // swapped out.
                if (Audio570474.this.audioService == null || (Audio570474.this.audioService.getPlaylist() != null && !Audio570474.this.audioService.getPlaylist().isSamePlaylist(Audio570474.this.playlist))) {
                    reattach = false;
                }
                final Playlist.RepeatMode repeatMode = Audio570474.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode = Audio570474.this.getShuffleMode();
                final Playlist currentPlaylist = Audio570474_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio570474.this.playlist = currentPlaylist;
                    Audio570474.this.playlist.repeatMode = repeatMode;
                    Audio570474.this.playlist.shuffleMode = playlistMode;
                    Audio570474.this.syncServicePlaylist(Audio570474.this.playlist);
                    Audio570474.this.refreshAdapter();
                    Audio570474.this.updateShuffleIndicator(Audio570474.this.getShuffleMode());
                    Audio570474.this.updateRepeatIndicator(Audio570474.this.getRepeatMode());
                    // The loaded list, now carrying the saved modes, is written back through
                    // savePlaylist.
                    Audio570474.this.savePlaylist();
                    if (reattach) {
                        Audio570474.this.audioService.setPlaylist(Audio570474.this.playlist);
                        Audio570474.this.audioService.playerType = 0;
                    }
                    Audio570474.this.refreshPlaybackUi();
                    // If the service is paused on the new list, the time starts blinking as it
                    // does after a bind.
                    if (Audio570474.this.audioService != null && Audio570474.this.isPlayingThisPlaylist() && Audio570474.this.audioService.getPlayerState() == AudioService.PlayerState.Paused && Audio570474.this.blinkTimer != null) {
                        Audio570474.this.blinkTimer.start();
                    }
                }
                return;
            }
            if ("com.torvevio.mahraganat.komtyndrii.Audio570474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio570474.this.expandPlaylist();
                return;
            }
            if ("com.torvevio.mahraganat.komtyndrii.Audio570474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reattach = true;
                if (Audio570474.this.audioService == null || (Audio570474.this.audioService.getPlaylist() != null && !Audio570474.this.audioService.getPlaylist().isSamePlaylist(Audio570474.this.playlist))) {
                    reattach = false;
                }
                final Playlist.RepeatMode repeatMode = Audio570474.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode = Audio570474.this.getShuffleMode();
                final Playlist currentPlaylist = Audio570474_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio570474.this.playlist = currentPlaylist;
                    Audio570474.this.playlist.repeatMode = repeatMode;
                    Audio570474.this.playlist.shuffleMode = playlistMode;
                    Audio570474.this.syncServicePlaylist(Audio570474.this.playlist);
                    Audio570474.this.refreshAdapter();
                    Audio570474.this.updateShuffleIndicator(Audio570474.this.getShuffleMode());
                    Audio570474.this.updateRepeatIndicator(Audio570474.this.getRepeatMode());
                    if (reattach) {
                        Audio570474.this.audioService.setPlaylist(Audio570474.this.playlist);
                        Audio570474.this.audioService.playerType = 0;
                    }
                }
                // The busy indicator started by expandPlaylist is hidden whether or not a list
                // arrived.
                Audio570474.this.hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs no action; only ERROR reaches the status switch. The STATUS
            // extra must be a PlaylistStatus name, or valueOf throws.
            if (!"com.torvevio.mahraganat.komtyndrii.Audio570474.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.torvevio.mahraganat.komtyndrii.Audio570474.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.torvevio.mahraganat.komtyndrii.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio570474.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every broadcast is ignored unless the service is on this activity's list, so
            // playback of a different list never touches this control bar.
            final String action = intent.getAction();
            if (!Audio570474.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.torvevio.mahraganat.komtyndrii.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.torvevio.mahraganat.komtyndrii.extra.STATE");
                // The STATE extra must be present and a PlayerState name; valueOf throws for null
                // or an unknown name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing already shows Pause and resets the position, so the bar reacts
                    // before playback begins.
                    case Preparing: {
                        if (Audio570474.this.audioService != null) {
                            Audio570474.this.setTrackTitleText(Audio570474.this.audioService.getNowPlayingText());
                        }
                        Audio570474.this.updatePlayPauseButtons(true);
                        Audio570474.this.stopBlinking();
                        if (Audio570474.this.seekBar != null) {
                            Audio570474.this.seekBar.setProgress(0);
                        }
                        Audio570474.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio570474.this.seekBar == null) {
                            Audio570474.this.seekBar = (SeekBar)Audio570474.this.findViewById(R.id.seekbar);
                        }
                        if (Audio570474.this.seekBar != null) {
                            Audio570474.this.seekBar.setProgress(0);
                        }
                        Audio570474.this.setCurrentTimeText("0:00");
                        Audio570474.this.updatePlayPauseButtons(false);
                        Audio570474.this.stopBlinking();
                        // The title is cleared on stop unless it already reads no_track.
                        if (Audio570474.this.statusText != null && !Audio570474.this.statusText.equals(Audio570474.this.getString(R.string.no_track))) {
                            Audio570474.this.setTrackTitleText("");
                        }
                        break;
                    }
                    // Playing does a full refresh, which also starts a new progress chain.
                    case Playing: {
                        Audio570474.this.refreshPlaybackUi();
                        Audio570474.this.updatePlayPauseButtons(true);
                        Audio570474.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio570474.this.updatePlayPauseButtons(false);
                        if (Audio570474.this.blinkTimer != null) {
                            Audio570474.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change.
                final RecyclerView.Adapter adapter = Audio570474.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.torvevio.mahraganat.komtyndrii.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio570474.this.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    final int intExtra = intent.getIntExtra("com.torvevio.mahraganat.komtyndrii.extra.SEEK_POSITION", 0);
                    Audio570474.this.seekBar.setProgress(intExtra);
                    Audio570474.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
                return;
            }
            if ("com.torvevio.mahraganat.komtyndrii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String string = intent.getStringExtra("com.torvevio.mahraganat.komtyndrii.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped and the title already
                // shows something other than no_track, the new text is replaced by an empty title.
                if (string == null || string.length() == 0) {
                    string = Audio570474.this.getString(R.string.no_track);
                }
                else if (Audio570474.this.audioService != null && Audio570474.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio570474.this.statusText != null && !Audio570474.this.statusText.equals(Audio570474.this.getString(R.string.no_track))) {
                    string = "";
                }
                Audio570474.this.setTrackTitleText(string);
                return;
            }
            // Only ERROR reaches this branch; TRACK_CHANGED gets no handling here. The error
            // message, when present, takes the title's place.
            if (!"com.torvevio.mahraganat.komtyndrii.broadcast.TRACK_CHANGED".equals(action) && "com.torvevio.mahraganat.komtyndrii.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.torvevio.mahraganat.komtyndrii.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Audio570474.this.setTrackTitleText(stringExtra);
                }
            }
        }
    }

    /**
     * Brings the cache state of every playlist track in line with the files on disk and the player's state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Holds the outer activity; doInBackground reads its playlist and both services from the
         * worker thread.
         */
        Audio570474 activity = Audio570474.this;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both NetworkState values are read once per run and used for every track.
                final boolean cacheReadable = NetworkState.isWifiAvailable();
                final boolean canStartDownloads = NetworkState.isMobileAvailable();
                if (this.activity.audioService != null) {
                    final boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another list, tracks are matched against
                    // AudioItem.empty() instead of a playing item.
                    final AudioItem playingItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // between tracks.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        final String url = track.uri;
                        final boolean isPlayingItem = track.matches(playingItem);
                        // Tracks with no cache entry skip the cache checks and go straight to the
                        // playing-item step.
                        if (this.activity.audioCacheService.containsItem(url)) {
                            final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                            // Flagged as cached: the flag is cleared unless cacheReadable holds
                            // and the file exists. Example: flag set, cacheReadable true, file
                            // missing gives flag false and a redraw.
                            if (cacheItem.cached) {
                                if (!(cacheReadable && this.activity.isCachedFilePresent(cacheItem.filePath))) {
                                    this.activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (cacheReadable && this.activity.isCachedFilePresent(cacheItem.filePath)) {
                                    this.activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.Status state = cacheItem.status;
                            // Queued downloads are started only while mobile data is available,
                            // and never for live streams or items that cannot be
                            // cached.
                            if (canStartDownloads && state == CacheItem.Status.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLive()) {
                                    this.activity.audioCacheService.startDownload(track.uri);
                                }
                            }
                            else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!playingThisPlaylist || !isPlayingItem)) {
                                this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The playing item's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, unchanged otherwise. This step runs
                        // even for items with no cache entry yet.
                        if (playingThisPlaylist && isPlayingItem) {
                            CacheItem.Status newState;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    newState = CacheItem.Status.STREAMING;
                                }
                                else {
                                    newState = CacheItem.Status.PLAYING;
                                }
                            }
                            else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.Status.PAUSED;
                            }
                            this.activity.audioCacheService.setItemStatus(url, newState);
                            changed = true;
                        }
                    }
                }
                else {
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        final String url = track.uri;
                        if (this.activity.audioCacheService.containsItem(url)) {
                            final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (cacheReadable && this.activity.isCachedFilePresent(cacheItem.filePath)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setItemFlag(url, false);
                            }
                            else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheReadable && this.activity.isCachedFilePresent(cacheItem.filePath)) {
                                    this.activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // changed tells onPostExecute whether any status or flag was written.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // onPostExecute runs on the UI thread; rows are redrawn only when something changed,
            // the task was not cancelled and the list view still exists.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
