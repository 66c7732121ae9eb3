/*
 * Plays one shared Playlist with a MediaPlayer and reports to screens by local broadcasts. Screens
 * bind (onBind records the player type), hand over their Playlist with setPlaylist and send start
 * commands that onStartCommand dispatches. A PLAY for a list the service does not hold fires that
 * list's load PendingIntent and waits until onPlaylistLoaded delivers it. startTrack builds a new
 * player for each track from an asset, a cached local copy or the address and prepares it
 * asynchronously; onPrepared starts it and onCompletion advances through the playlist. Every state
 * change goes through setState, which copies the state into the playlist, broadcasts it and
 * refreshes or removes the foreground notification.
 */
package com.pritafen.animemusicpiano;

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

import java.io.IOException;

/**
 * Plays a Playlist with Android's MediaPlayer: assets from the APK, remote files and streams by
 * address. Screens bind to it, hand it their Playlist object and send it the actions below; it
 * reports by local broadcasts and shows a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is always entered right after
     * the player is released.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_START = "com.pritafen.animemusicpiano.audio.action.START";
    public static final String ACTION_PLAY = "com.pritafen.animemusicpiano.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.pritafen.animemusicpiano.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.pritafen.animemusicpiano.audio.action.STOP";
    public static final String ACTION_NEXT = "com.pritafen.animemusicpiano.audio.action.NEXT";
    public static final String ACTION_PREV = "com.pritafen.animemusicpiano.audio.action.PREV";

    public static final String EXTRA_PLAYER_TYPE = "com.pritafen.animemusicpiano.extra.PLAYER_TYPE";
    public static final String EXTRA_TRACK_INDEX = "com.pritafen.animemusicpiano.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = "com.pritafen.animemusicpiano.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.pritafen.animemusicpiano.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = "com.pritafen.animemusicpiano.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.pritafen.animemusicpiano.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.pritafen.animemusicpiano.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.pritafen.animemusicpiano.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.pritafen.animemusicpiano.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.pritafen.animemusicpiano.extra.ERROR_MESSAGE";
    /** Set on the intent that the notification opens the playing screen with. */
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    public static final String BROADCAST_STATE_CHANGED = "com.pritafen.animemusicpiano.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.pritafen.animemusicpiano.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pritafen.animemusicpiano.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.pritafen.animemusicpiano.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.pritafen.animemusicpiano.broadcast.ERROR";

    /**
     * Channel of the playback notification, created on Android O and later at each notification
     * update.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /** The cache file that the screens select in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the hooks that the playlist managers call. */
    private static AudioService instance;

    /** The player type the screen asked for with its playlist (0 audio, 3 radio). */
    public int playerType;

    /**
     * Main-thread handler; onPlaylistLoaded posts to it, so the waiting PLAY is handled on the
     * thread that also runs the commands and player callbacks.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; duration, position and seeking are
     * refused without it, because an unprepared MediaPlayer is in the wrong state for them.
     */
    private boolean prepared;
    private boolean streaming;
    private Playlist playlist;
    /**
     * Kept after the player is released, so failed() can name the track and play() can compare
     * against it.
     */
    private AudioItem currentItem;
    private String nowPlayingText;
    private PlaybackState state = PlaybackState.Stopped;
    /** A PLAY that waits for its playlist to be loaded by the screen's manager. */
    private boolean autoPlay;
    /**
     * While autoPlay is set, these hold the playlist id and track index of the waiting PLAY; the
     * index may be -1 and is then resolved by play().
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;

    /** A running service that asked for this playlist takes it up and plays the waiting track. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Example: a PLAY for list2 at index 3 sends the load intent; when the manager later calls
        // this with list2, the posted task adopts it and plays track 3. A playlist with another
        // id, or a wait cancelled by setAutoPlay(false), is ignored.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoPlay && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.autoPlay = false;
                        service.pendingPlaylistId = null;
                        service.playlist = playlist;
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * Receives the expanded list; it also reaches the service from its screen, so there is nothing
     * to take up here.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Cleared in onDestroy only while it still points to this service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind intent without the extra keeps the previous type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance refuses, the current track and state are left as they are.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        } else if (ACTION_PREV.equals(action)) {
            // The chosen track is started afresh, even when it is the one already playing.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack();
            }
        }
        // After killing the service the system does not restart it; only new start commands bring
        // it back.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void onPlayIntent(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // -1 when absent; play() then falls back to the current track or the first one.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A PLAY for a list that the service no longer holds (e.g. sent after a download, with the
        // screen gone) has the manager load that list first; onPlaylistLoaded then plays it.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            autoPlay = true;
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            // The title is shown as now-playing text while the list is still loading.
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                setNowPlayingText(title);
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the wait and reports that there is no playlist.
                autoPlay = false;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        play(index);
    }

    /** Resumes the track if it is the one paused, else starts the track at index. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: with 5 tracks and index -1, a valid current index 2 is kept; if the current
        // index is invalid too, track 0 plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // When the same track is still loaded, a paused player resumes, while a playing or
        // preparing one is left alone rather than restarted.
        if (player != null && state != PlaybackState.Stopped && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void startTrack() {
        // With no current item nothing changes and nothing is broadcast.
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // Each track gets a fresh MediaPlayer; the old one is released first, so at most one
        // player exists at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder songs and uri a.mp3 open songs/a.mp3, while an empty folder
                // opens a.mp3 at the assets root.
                AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                // A remote file that the cache has downloaded is played from its local copy.
                AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
                // Only FILE items that the selected cache reports as downloaded play from disk;
                // when streaming is false the cache is known to be non-null.
                streaming = !(item.isDownloadable() && cache != null && cache.isCached(item.uri));
                player.setDataSource(streaming ? item.uri : cache.getFilePath(item.uri));
            }
            // Receivers learn of the new track first, then its title, then the Preparing state,
            // before preparation starts.
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            setNowPlayingText(item.title);
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failed();
        }
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE during Preparing is ignored.
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf does not end the service while screens are still bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void failed() {
        // The title is empty when no track was ever started.
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_cannot_play, title));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Repeat and shuffle act here, through the playlist's modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist will not advance, playback ends in Stopped, which removes the
        // notification, while the service itself keeps running.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack();
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance to the next track.
        return true;
    }

    private void setState(PlaybackState newState) {
        // The state is copied into the shared playlist, so screens holding that object see it
        // without a broadcast.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Shown while a track is loaded; a tap opens the playlist's screen with fromNotification. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later the channel must exist before a notification can use it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(state == PlaybackState.Paused ? R.string.status_paused
                        : state == PlaybackState.Playing ? R.string.status_playing : R.string.status_preparing))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        // Without an owner activity name the notification has no tap action. SINGLE_TOP lets a
        // screen already on top receive the intent instead of a new copy, and FLAG_IMMUTABLE is
        // added only from Android M, where it exists.
        if (playlist != null && playlist.ownerName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerName);
            intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        // Calling startForeground again with the same id replaces the shown notification, so each
        // state change just refreshes it.
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the same object (the screen and the service share it); does not start playback. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False drops a PLAY that waits for its playlist to be loaded. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored until a playlist is set; in that case the getters below report OFF and
        // SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes from the network rather than from the APK or a cached file. */
    public boolean isStreaming() {
        // False once stopped, whatever the last track was.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // An unset or empty text falls back to the no_track string.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
            return getString(R.string.no_track);
        }
        return nowPlayingText;
    }

    /** In ms, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** In ms, -1 when unknown. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Ignored until the player is prepared; the broadcast carries the requested position.
     */
    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcast(intent);
        }
    }

    /**
     * The action strings that screens put in their start intents for this service.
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

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }
}
