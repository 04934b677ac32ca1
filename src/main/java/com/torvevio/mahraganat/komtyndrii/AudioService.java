/*
 * Plays one playlist as a service that screens both bind to and start. Screens bind through
 * LocalBinder to hand over a Playlist and read state, and send PLAY, PAUSE, STOP, PREV and NEXT
 * intents that onStartCommand routes to play, startTrack and stop. startTrack builds a fresh
 * MediaPlayer and prepares it asynchronously; onPrepared, onCompletion and onError then move the
 * state through setState. setState copies the state into the playlist, moves the service in and
 * out of the foreground and broadcasts it. A PLAY for a list that is not held waits in
 * pendingPlaylistId until a manager calls onPlaylistLoaded, which reaches the live instance
 * through the static running field on the main thread.
 */
package com.torvevio.mahraganat.komtyndrii;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind to it (LocalBinder) to
 * hand it their playlist and read its state, and start it with its PLAY, PAUSE, STOP, PREV and
 * NEXT actions. Every change goes out as a local broadcast. While a track plays, the service is
 * in the foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Paused can also be entered while
     * preparing, and then onPrepared does not start the track.
     */
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    // Actions
    private static final String ACTION_PLAY = "com.torvevio.mahraganat.komtyndrii.audio.action.PLAY";
    /**
     * These action strings are private, so outside code gets them only through getPlayAction and
     * the other getters at the end of the class.
     */
    private static final String ACTION_PAUSE = "com.torvevio.mahraganat.komtyndrii.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.torvevio.mahraganat.komtyndrii.audio.action.STOP";
    private static final String ACTION_PREV = "com.torvevio.mahraganat.komtyndrii.audio.action.PREV";
    private static final String ACTION_NEXT = "com.torvevio.mahraganat.komtyndrii.audio.action.NEXT";

    // Extras of the actions
    private static final String EXTRA_TRACK_INDEX = "com.torvevio.mahraganat.komtyndrii.extra.TRACK_INDEX";
    /**
     * PLAY copies this into playerType, and every STATE_CHANGED broadcast sends it back.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.torvevio.mahraganat.komtyndrii.extra.PLAYER_TYPE";
    /**
     * Compared with the held playlist's id; a different id makes PLAY wait and send the
     * PendingIntent stored under PLAYLIST_LOAD_INTENT.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.torvevio.mahraganat.komtyndrii.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.torvevio.mahraganat.komtyndrii.extra.PLAYLIST_LOAD_INTENT";

    // Broadcasts and their extras
    private static final String BROADCAST_STATE_CHANGED = "com.torvevio.mahraganat.komtyndrii.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.torvevio.mahraganat.komtyndrii.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.torvevio.mahraganat.komtyndrii.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.torvevio.mahraganat.komtyndrii.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.torvevio.mahraganat.komtyndrii.broadcast.ERROR";
    /**
     * Carries PlayerState.name(), so a receiver can map it back with PlayerState.valueOf.
     */
    private static final String EXTRA_STATE = "com.torvevio.mahraganat.komtyndrii.extra.STATE";
    /**
     * The position in ms exactly as passed to seekTo.
     */
    private static final String EXTRA_SEEK_POSITION = "com.torvevio.mahraganat.komtyndrii.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.torvevio.mahraganat.komtyndrii.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.torvevio.mahraganat.komtyndrii.extra.ERROR_MESSAGE";

    /**
     * onCreate creates this channel with low importance on API 26 and later, and every
     * notification from buildNotification posts to it.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * One fixed id, so each startForeground replaces the notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The service while it exists, read and written on the main thread only. The playlist
     * managers reach it through onPlaylistLoaded and onPlaylistExpanded.
     */
    private static AudioService running;

    /**
     * Sent with every state broadcast. The screens set it to 0 with each playlist they hand over.
     */
    public int playerType;

    /**
     * onBind returns this same object to every client, so all bound screens reach the one service
     * instance.
     */
    private final LocalBinder<AudioService> binder = new LocalBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; every call on player that needs a
     * prepared MediaPlayer checks it first.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    /**
     * The track in the player. It can differ from the playlist's current track once a screen has
     * handed over another list.
     */
    private AudioItem currentItem;
    /** Class name of the screen of the list the current track came from. */
    private String ownerName;
    /**
     * Set through setResumePosition and read in onPrepared.
     */
    private boolean resumePosition;
    /**
     * Written by stop only while a track is prepared; onPrepared seeks to stoppedPosition when
     * resumePosition is on and the same item starts again.
     */
    private AudioItem stoppedItem;
    private int stoppedPosition;
    /** A PLAY for a list the service does not hold waits here until the list is loaded. */
    private String pendingPlaylistId;
    /**
     * -1 is no index, which makes play fall back to the playlist's current track.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // running is set before anything else, so onPlaylistLoaded and onPlaylistExpanded can
        // reach this instance from then on.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // NotificationChannel exists only from API 26; on earlier versions the builder ignores
        // CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no branch and only returns START_NOT_STICKY.
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            // Without the extra, playerType keeps the value it already had.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // A missing index comes through as -1, and play then picks the current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            // PLAY with no id, or with the id of the held list, plays at once. Example: holding
            // list "a", a PLAY for "b" with index 3 stores "b" and 3, and play(3) runs only after
            // onPlaylistLoaded receives list b.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list is loaded by its manager, which hands it to onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // Without a load intent the request still waits until onPlaylistLoaded is called
                // with that id.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException ex) {
                        // Nothing will be loaded, so nothing plays.
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored while paused or stopped.
            if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                // MediaPlayer does not allow pause before it is prepared, so a track still
                // preparing only changes state here.
                if (prepared) {
                    player.pause();
                }
                // A track still preparing stays paused once it is prepared.
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // previous moves the playlist's current index, and the track there starts from the
                // beginning in a new player, even if it is the one already playing.
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false nothing changes, and the current track goes on.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }

        // START_NOT_STICKY: a service the system kills is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // running is cleared only while it still points at this instance, so a newer instance
        // registered in its own onCreate keeps its reference.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * Plays track index of the playlist. An index that is no track plays the current track, or
     * the first of the play order. The track already in the player goes on when paused and is
     * left alone while it prepares or plays.
     */
    private void play(int index) {
        // With no playlist, PLAY does nothing; onPlaylistLoaded sets one before it calls play.
        if (playlist == null) {
            return;
        }
        // An index that canPlay rejects, such as -1, falls back to the current index, and advance
        // first moves on when that is unplayable too. Example: PLAY with -1 on a list whose
        // current track 2 is playable plays track 2.
        if (!playlist.canPlay(index)) {
            if (!playlist.canPlay(playlist.getCurrentIndex())) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }

        // The same item while not stopped keeps the existing MediaPlayer instead of reopening it;
        // Preparing and Playing are left untouched.
        if (state != PlayerState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                if (prepared) {
                    // Continues from the position where it was paused.
                    player.start();
                    setState(PlayerState.Playing);
                } else {
                    // Paused before preparation finished: going back to Preparing lets onPrepared
                    // start it.
                    setState(PlayerState.Preparing);
                }
            }
        } else {
            // A different item, or any item while stopped, opens a new player.
            startTrack(index);
        }
    }

    /**
     * Opens track index in a new MediaPlayer and prepares it asynchronously; onPrepared starts it.
     * A bundled track is read from assets/&lt;folder&gt;/&lt;uri&gt;, any other from its URL.
     */
    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // An index with no item changes nothing, and the old player and state stay as they were.
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made, and prepared goes back to false.
        releasePlayer();
        currentItem = item;
        // ownerName is taken when the track starts, so the notification keeps opening the list it
        // came from even after setPlaylist swaps lists.
        ownerName = playlist.ownerName;

        // State goes to Preparing before TRACK_CHANGED is sent, so receivers of TRACK_CHANGED
        // already read Preparing; Preparing leaves the foreground status as it was.
        setState(PlayerState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // This service is the listener for prepared, completion and error, so callbacks arrive in
        // onPrepared, onCompletion and onError.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or null
                // folder opens "a.mp3" at the root of assets.
                AssetFileDescriptor fd = getAssets().openFd(
                        TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                try {
                    // openFd returns a region of the package file, so the offset and length are
                    // passed with the descriptor.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource returns or throws.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException ex) {
            // A failure while opening the source sends the same ERROR as a failure during
            // playback.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Example: a track stopped at 42000 ms and started again with resumePosition true is
        // sought to 42000 before it plays.
        if (resumePosition && AudioItem.areSame(currentItem, stoppedItem)) {
            mp.seekTo(stoppedPosition);
        }
        // When PAUSE came during preparation the state is Paused, and the track stays prepared and
        // paused until the next PLAY.
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * At a track's end the playlist moves on by its repeat and shuffle modes; at the end of the
     * list with repeat OFF, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance with COMPLETED decides, from the playlist's modes, whether another track
        // follows.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            // The player is released before stop, so prepared is false and stop records no
            // position; a track that played to its end does not resume from its end.
            releasePlayer();
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * A track that cannot be played stops playback, and ERROR names it.
     */
    private void fail() {
        // The message is the track's title (or uri) followed by the bad-file text in brackets.
        String message = getNowPlayingText() + " [" + getString(R.string.error_bad_file_uri) + "]";
        stop();
        // ERROR goes out after the STATE_CHANGED with Stopped that stop sends.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * A track stopped while prepared leaves its position for setResumePosition.
     */
    private void stop() {
        // The position is read only from a prepared player, because an unprepared one has none to
        // give.
        if (prepared) {
            stoppedItem = currentItem;
            stoppedPosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(PlayerState.Stopped);
        // stopSelf ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is reset even when there was no player.
        prepared = false;
    }

    /**
     * The notification is in the foreground while playing, stays without being foreground while
     * paused, and goes when stopped.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Copying the state into the playlist lets anything holding the list read the player's
            // state from it.
            playlist.playerState = newState;
        }

        if (newState == PlayerState.Playing) {
            // Each switch to Playing also rebuilds the notification, so its title follows the
            // current track.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlayerState.Preparing) {
            // Paused calls stopForeground(false), which keeps the notification; Stopped calls
            // stopForeground(true), which removes it.
            stopForeground(newState == PlayerState.Stopped);
        }

        // The broadcast goes out on every call, even when the state has not changed.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /**
     * A tap opens the screen of the playing list with fromNotification=true, so it does not
     * auto-play.
     */
    private Notification buildNotification() {
        // setOngoing keeps the notification from being swiped away while it shows.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setShowWhen(false);
        // Without an owner the notification has no tap action.
        if (ownerName != null) {
            // setClassName looks the screen up inside this app's own package.
            Intent intent = new Intent().setClassName(this, ownerName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent is reused
            // with its extras replaced.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private static Intent newBroadcast(String action) {
        // A receiver's filter must list CATEGORY_DEFAULT to match, since every category of an
        // intent has to be in the filter.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /**
     * Called by a playlist manager, on its worker thread, with a list it has loaded. A service
     * waiting for that list (a PLAY for it) takes it and plays the requested track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper keeps running and the service's fields on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // running is read when the task runs, so a service that is already destroyed is
                // skipped.
                AudioService service = running;
                // A loaded list whose id is not the pending one is dropped.
                if (service != null && loaded != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    // The pending id is cleared first, so a second load of the same id does
                    // nothing.
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    // A pending index of -1 plays the current track or the first of the play
                    // order.
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, when it has expanded a list. A service
     * holding a list with that id follows the list handed over when it has tracks; the track in
     * the player keeps its place there when the list holds it. The managers hand over the empty
     * skeleton they expanded from, which the service does not take; the screens then hand over
     * the expanded list with setPlaylist.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // size() > 0 turns away the empty skeleton, so only the filled list replaces the
                // held one.
                if (service != null && service.playlist != null && service.playlist.isSamePlaylist(expanded)
                        && expanded.size() > 0) {
                    // When the list does not hold the track in the player, its own current index
                    // stays, and NEXT and PREV go from there.
                    int index = expanded.indexOf(service.currentItem);
                    if (index != -1) {
                        expanded.setCurrentIndex(index);
                    }
                    service.playlist = expanded;
                }
            }
        });
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The list that PLAY, PREV, NEXT and a track's end work on. The track in the player goes on.
     */
    public void setPlaylist(Playlist playlist) {
        // State, currentItem and the player stay as they are; the next startTrack reads this
        // list's folder and ownerName.
        this.playlist = playlist;
    }

    /**
     * @param resumePosition true to start a track that was stopped at the position it was
     *                       stopped at, false to start every track from its beginning.
     */
    public void setResumePosition(boolean resumePosition) {
        this.resumePosition = resumePosition;
    }

    /**
     * @return the position in ms, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the duration in ms, or -1 when no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored before the track is prepared.
        if (prepared) {
            player.seekTo(position);
            // POSITION_CHANGED goes out as soon as the seek is asked for, without waiting for the
            // player to finish seeking.
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * True when a track is prepared in the player, so position and duration are known.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True when the track in the player comes from a URL rather than the app's assets.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * @return the title of the track in the player, its uri when it has none, or "" before any
     * track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With a playlist, its mode is returned; without one, the mode last passed to
        // setRepeatMode, OFF at first.
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    /**
     * The mode also goes to the playlist held, whose advance applies it.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is returned while no playlist is held.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters are the only way outside code gets the private action strings for intents sent
     * to onStartCommand.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
