package com.pritafen.animemusicpiano;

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
 * Background service that loads, expands and saves playlists one intent at a time on its worker
 * thread, reporting each outcome by local broadcast and keeping the last status in
 * SharedPreferences so other components can query it.
 */
public class Radio250124_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.pritafen.animemusicpiano.Radio250124.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.pritafen.animemusicpiano.PlaylistManager.";

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static public final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    static public final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    static public final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    static public final String ACTION_CANCEL_RUNNING_ACTION = ACTION_PREFIX + "action.CANCEL";

    static public final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static public final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static public final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static public final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static public final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static public final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static public final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static public final String EXTRA_MAX_AGE_MILLISECS= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";


    static public final String PREFS_NAME = "com.pritafen.animemusicpiano.Radio250124.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";
    /**
     * Mirrors the stored status for this instance; setStatus updates both, so broadcasts read the
     * same value that was persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the loaded playlist survives this service being destroyed between intents; shared
     * with callers through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile; it
     * is never reset within one service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager localBroadcastManager;

    public Radio250124_PlaylistManager() {
        super(Radio250124_PlaylistManager.class.getSimpleName());

    }

    /**
     * Creates an intent that asks the service to load a playlist from a file,
     * without any limit on the age of the stored playlist
     */
    static Intent createLoadIntent(final Context context, final String name) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio250124_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, name);
        // A max age of 0 disables the age check in loadPlaylist; omitting this extra would fall
        // back to the one-day default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     *  Loads a playlist from a file and records the resulting status
     *
     * @param name Filename (relative to application files dir) from which to load playlist info
     * @return the newly loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String name, long max_age_millisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        try {
            // Taken before the load so time spent reading the file does not count towards the
            // playlist's age.
            long now_millisecs = System.currentTimeMillis();
            loader.open(this, name);

            if (loader.isCancelled() || loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            } else {
                long age_millisecs = now_millisecs - loader.timestamp;
                // Accepts when there is no limit, or when the stored timestamp is not in the
                // future and no older than the limit. For example, a limit of 86400000 ms accepts
                // a playlist saved 3600000 ms ago but rejects one with a timestamp later than now.
                if (max_age_millisecs <= 0 || age_millisecs >= 0 && age_millisecs <= max_age_millisecs) {
                    playlist = loader.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // Only fresh playlists are handed to AudioService; a stale one is reported as
                    // not loaded and yields null.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException fnfe) {
            // A missing file is reported separately from other I/O failures so the UI can tell
            // "nothing saved yet" from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Gets the last stored PlaylistStatus value
     *
     * @param context Required to access SharedPreferences
     * @return Playlist status of the last load or save request
     */
     static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Gets the current playlist
     *
     * @return Current playlist
     *
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Indicates whether or not a playlist is being expanded
     *
     * @param context Used to operate on SharedPreferences
     *
     * @return true if it is currently being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether or not a playlist is currently loading or being expanded
     *
     * @param context Used to operate on SharedPreferences
     *
     * @return true if it is currently loading or being expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether or not a playlist is currently being saved or expanded
     *
     * @param context Used to operate on SharedPreferences
     *
     * @return true if it is currently being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is busy saving is left running so the file write is not cut short by the
        // service stopping.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests, reporting the results
     * through local broadcasts
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, a stored playlist older than one day (24 * 60 * 60 * 1000
                // = 86400000 ms) counts as stale.
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, max_age_millisecs);

                    // Checks every cancellation path, including the flag set by a cancel intent
                    // that arrived while loading, before trusting the result.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) { // successfully loaded

                        if (playlist != null) {
                            // Tell the UI that the playlist was successfully loaded, and give it the playlist id
                            final Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published only after a successful load, so a failed load keeps the
                            // previous current playlist.
                            currentPlaylist = playlist;
                            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            localBroadcastManager.sendBroadcast(broadcast_intent);
                        }

                    } else { // not loaded
                        // Tell the UI that something is wrong with the playlist and it couldn't be loaded
                        final Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set in loadPlaylist, e.g. STALE or NOT_FOUND, so the
                        // receiver can tell why loading failed.
                        broadcast_intent.putExtra(EXTRA_STATUS, status.name());
                        broadcast_intent.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(broadcast_intent);
                    }
                } else { // no filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied once so the whole expansion works from one playlist even if
                // currentPlaylist is replaced meanwhile.
                final Playlist master = currentPlaylist;
                if (master != null) {
                    final String playlist_id = master.id;
                    // Missing resource-id extras default to 0, which is not a valid resource id,
                    // so getStringArray would throw.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String save_filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean save_after_expanding =
                            !"".equals(save_filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand entries
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, master.id);
                        return;
                    } else if (master != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(master.id, master.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] track_types = res.getStringArray(track_types_res_id);
                                Playlist.PlaylistBuilder builder = expander;
                                // The expanded playlist inherits the master's settings so only its
                                // track list differs.
                                builder.ownerName = master.ownerName;
                                builder.source = master.source;
                                builder.shuffleMode = master.shuffleMode;
                                builder.repeatMode = master.repeatMode;
                                playlist = builder.addTracks(files, titles, descriptions, track_types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist != null) { // successfully expanded

                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Tell the UI that the playlist was successfully expanded, and give it the playlist id
                            final Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            localBroadcastManager.sendBroadcast(broadcast_intent);
                        }

                        if (save_after_expanding) {
                            // Runs on this same worker thread, so the status moves from EXPANDED
                            // to SAVING and then SAVED or ERROR_SAVING before the next intent is
                            // handled.
                            savePlaylist(playlist, save_filename);
                        }

                    } else { // not expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else { // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is reached, including one
                // set by an earlier expand.
                savePlaylist(getCurrentPlaylist(), filename);

            } else if (ACTION_CANCEL_RUNNING_ACTION.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent is blocked by the running
            // job; stopSelf then ends the service and onDestroy cancels leftover work.
            if (ACTION_CANCEL_RUNNING_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The super call still queues the cancel intent; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so later cancellation and onDestroy checks act on this
            // save rather than on an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                error = false;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    /**
     * Tells the UI that the playlist was saved to the given file
     */
    private void broadcastPlaylistSaved(final String filename) {
        // Tell the UI that the playlist was successfully saved, and give it the filename
        final Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast_intent);
    }

    /**
     * Stores a PlaylistStatus value
     *
     * Generally called after setting the status
     *
     * @param key Key identifying the preference to store
     * @param status Playlist status value
     */
    private void storeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before any broadcast is
                // sent and a receiver calling readStatus sees it.
                edit.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlist_id) {
        // Tell the UI that something is wrong with the playlist and it couldn't be loaded
        final Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_ERROR);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status set just before this call, which names which operation failed.
        broadcast_intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlist_id != null) {
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        localBroadcastManager.sendBroadcast(broadcast_intent);
    }

}
