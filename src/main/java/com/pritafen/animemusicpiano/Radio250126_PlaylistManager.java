/*
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Each step's PlaylistStatus is kept both in a volatile field and in SharedPreferences, so the
 * static readers can query it from any context. Results go out as local broadcasts. A loaded or
 * expanded playlist becomes the static current playlist, which ACTION_EXPAND uses as its base and
 * ACTION_SAVE writes out. Cancellation goes through onStartCommand instead of the queue; it flags
 * the service, loader and expander, and onHandleIntent checks those flags after each long step.
 */
package com.pritafen.animemusicpiano;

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

public class Radio250126_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.pritafen.animemusicpiano.Radio250126.PlaylistManager.";
    private static final String SHARED_PREFS_NAME = "com.pritafen.animemusicpiano.Radio250126.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Extras use a different prefix from actions and broadcasts, so receivers must read them
     * through these constants rather than rebuilding the names from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.pritafen.animemusicpiano.PlaylistManager.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance; only setCurrentPlaylist and the loaded and
     * expanded broadcasts assign it, and ACTION_EXPAND and ACTION_SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the status; it fills EXTRA_STATUS in broadcasts, while the
     * SharedPreferences copy serves the static readers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile;
     * nothing in this class resets it.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field so onStartCommand and onDestroy can cancel it; each load or save replaces it
     * with a new loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcaster;

    public Radio250126_PlaylistManager() {
        super("Radio250126_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, whereas an ACTION_LOAD intent without
     * this extra gets one day as its default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio250126_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // only applies to ACTION_LOAD
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader == null) return playlist;
        try {
            // Age is measured from just before the file is opened. Example: with a one-day limit
            // of 86,400,000 ms and a timestamp two days old, the age is 172,800,000 ms, which
            // exceeds the limit, so the status becomes STALE and null is returned. A timestamp in
            // the future gives a negative age and is also STALE.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // A cancelled open is recorded here as ERROR_LOADING; onHandleIntent then sees the
            // loader's cancelled state and overwrites it with CANCELLED_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            final long playlistAge = now - playlistLoader.timestamp;
            if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before the cancellation check in onHandleIntent, but
            // currentPlaylist is only set later by broadcastLoaded, which a cancelled load skips.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written. The stored string comes from writeStatus as
     * an enum name(), so valueOf reads it back; any other string would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = defaultStatus;
        SharedPreferences sPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sPrefs != null && sPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sPrefs.getString(PREF_STATUS, defaultStatus.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new loader. While the status is SAVING, onDestroy does not cancel
     * that loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change must pass through here so that the field and the persisted value stay
     * the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that follows
     * it; a receiver calling the static readers then sees it.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sPrefs != null) {
            SharedPreferences.Editor editor = sPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status is taken from the field, so callers set the failure status before calling this,
     * as every call site does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted value. If the service stops before writing a final status,
     * they keep reporting LOADING, EXPANDING or SAVING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this, and the framework calls onCreate before any
        // intent is delivered.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loaders are marked cancelled when the service is destroyed, except while the status is
        // SAVING, so a save in progress is not cut off. A pending or running expander is always
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.isLoading() || playlistLoader.isSaving()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is dropped without changing the status.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // the load for its whole duration.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation from any source overrides a successful load: the service flag, the
            // loader, or a cancelled expander left on this instance by an earlier expand. The
            // result is CANCELLED_LOADING and an error broadcast.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                             (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result means loadPlaylist has already stored STALE, NOT_FOUND or
            // ERROR_LOADING, and the not-loaded broadcast carries that status.
            if (playlist != null) {
                broadcastLoaded(filename, playlist);
            } else {
                broadcastNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist oldPlaylist = getCurrentPlaylist();
            // Expanding needs a current playlist from an earlier load, expand or
            // setCurrentPlaylist call.
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist newPlaylist = null;
            String playlistId = oldPlaylist.id;
            // Callers must supply all four string-array ids; a missing extra defaults to 0, which
            // is not a valid resource id.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename still passes this test, so with
            // the flag set, savePlaylist later reports ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Cancellation is checked once before the build starts and again after it, because
            // onStartCommand can cancel the expander during addTracks or build.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist != null) {
                Resources resources = getResources();
                if (resources == null) {
                    newPlaylist = null;
                } else {
                    // The expanded playlist keeps the old id and name, and the lines below copy
                    // its owner, source, shuffle and repeat settings.
                    playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                    if (playlistExpander == null) {
                        newPlaylist = null;
                    } else {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.ownerName = oldPlaylist.ownerName;
                        playlistExpander.source = oldPlaylist.source;
                        playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                        playlistExpander.repeatMode = oldPlaylist.repeatMode;
                        // The four arrays are passed as parallel lists, one entry per track, in
                        // the same order.
                        newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancelled builder overrides its result, even if build returned a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // On success the order is: status EXPANDED, then AudioService, then the broadcast that
            // makes the new playlist current, then the optional save. A save moves the status on
            // to SAVING and then to SAVED or ERROR_SAVING.
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    broadcastExpanded(newPlaylist);
                }
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist also sets SAVING, but setting it here first matters: for a null
            // playlist or filename, savePlaylist goes straight to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // ignore - onStartCommand() handles cancellation
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist == null) return;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist becomes current before the broadcast is sent, so receivers calling
        // getCurrentPlaylist get the new one.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist == null) return;
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that explains why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Work queued for onHandleIntent runs one intent at a time, so a cancel request is handled
        // here on the main thread, while work is running. It sets the loader's state directly,
        // cancels the expander and stops the service. The intent is still passed to super, which
        // queues it, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
