/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences. The static isXxx helpers
 * can therefore query progress from any component without binding to the service. The loaded or
 * expanded playlist is kept in a static field shared with the rest of the process. EXPAND and SAVE
 * work on whatever that field holds, so a LOAD or setCurrentPlaylist must come first. CANCEL is
 * caught on the main thread in onStartCommand and flags the running loader or builder.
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

public class Radio250129_PlaylistManager extends IntentService {
    /**
     * Process-wide current playlist. It is set after a successful LOAD or EXPAND and read as the
     * input of EXPAND and SAVE. Because it is static, it outlives each service instance.
     */
    private static Playlist currentPlaylist = null;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Last status set by updateStatus. Broadcasts copy its name into the STATUS extra, and
     * onDestroy reads it so it does not cancel a save. It is volatile because onStartCommand and
     * onDestroy run on the main thread while onHandleIntent runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the latest load or save. loadPlaylist and savePlaylist each replace it, so a
     * cancel reaches the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder of the latest EXPAND. It is kept so CANCEL and onDestroy can cancel it, and so a
     * later LOAD in the same instance sees that it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class, so any LOAD or EXPAND this
     * instance handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;
    
    public Radio250129_PlaylistManager() {
        super("Radio250129_PlaylistManager");
    }
    
    /**
     * Sends a max age of 0, which loadPlaylist treats as no age limit. A LOAD intent without this
     * extra gets the one-day default from onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Radio250129_PlaylistManager.class);
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * Returns null if the file is missing, unreadable, too old, or the loader reports cancelled or
     * failed. In the last two cases the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }
        try {
            // The time is read before open, so the file's age is measured from the start of the
            // request.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                long age = now - playlistLoader.timestamp;
                // Zero or negative max age accepts any age. Otherwise the age must lie within
                // 0..maxAge, so a saved time in the future counts as stale. With a one-day
                // limit, a file modified 25 h ago gives age 90000000 > 86400000, which is STALE.
                if ((maxAgeMSecs <= 0) || (age >= 0 && age <= maxAgeMSecs)) {
                    playlist = playlistLoader.createPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    // The audio service hears of the new playlist here, before onHandleIntent
                    // stores it in currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    updateStatus(PlaylistStatus.STALE);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Reads the status saved by saveStatus, so any component can check progress even when the
     * service is not running. Returns UNKNOWN if nothing is stored. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.pritafen.animemusicpiano.Radio250129.PlaylistManager",
                MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * These helpers each read the stored status once and compare it, so the answer reflects the
     * last updateStatus call of any service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Lets other components supply the playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Shared prefix for every action and broadcast name: actions are the prefix plus "action.X",
     * and broadcasts are the prefix plus "broadcast.X".
     */
    public static String getActionPrefix() {
        return "com.pritafen.animemusicpiano.Radio250129.PlaylistManager.";
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // [Re-]Cancel any pending operation(s).
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            // While the status is SAVING, a loader that is saving is not cancelled. In any other
            // state, marking it CANCELLED is what the worker later sees through isCancelled.
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The builder is cancelled only while it is running or still pending.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. CANCEL therefore
        // takes effect while the worker may still be busy with an earlier request, rather than
        // waiting behind it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service makes onDestroy cancel the loader and builder once more. The
            // CANCEL intent is still handed to super.onStartCommand below.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is saved before any check, so isLoadingOrExpanding is true for the whole
                // request.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME");
                // If the extra is absent the limit is one day; createLoadIntent sends 0, which
                // means no limit.
                long maxAgeMSecs = intent.getLongExtra(
                        "com.pritafen.animemusicpiano.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once. A null name is left out of the error
                // broadcast, because broadcastError skips null extras.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist;
                playlist = loadPlaylist(filename, maxAgeMSecs);
                // This check runs after loading, so a cancel overrides whatever status
                // loadPlaylist set, even FRESH with a loaded playlist. A builder cancelled by an
                // earlier EXPAND in this instance also counts as a cancel.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    broadcast.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }
            if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND builds a new playlist with the current playlist's id and name, plus
                // tracks read from four string-array resources whose ids come from the intent.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.id;
                    // Each resource id defaults to 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException. Callers must pass
                    // all four ids.
                    final int filesResId = intent.getIntExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test, because only "" is excluded, and then fails in savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    
                    Playlist playlist = null;
                    // A cancel that arrived before building started ends the request here, without
                    // creating a builder.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder expander = playlistExpander;
                                // Copies the owner, source and playback modes that the builder's
                                // constructor does not take, so the expanded playlist keeps them.
                                expander.ownerName = originalPlaylist.ownerName;
                                expander.source = originalPlaylist.source;
                                expander.shuffleMode = originalPlaylist.shuffleMode;
                                expander.repeatMode = originalPlaylist.repeatMode;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancel is tested before the null check, so a cancelled build reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // On success the order is: save EXPANDED, notify the audio service, replace
                    // currentPlaylist and broadcast, then save the file if asked. That save moves
                    // the status on to SAVING, then SAVED or ERROR_SAVING.
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // This branch runs when no playlist is current, so the error carries neither a
                    // filename nor a playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            if ((getActionPrefix() + "action.SAVE").equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
                return;
            }
            // CANCEL was already acted on in onStartCommand, so here it is only consumed.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                return;
            }
        }
    }
    /**
     * Keeps the field and the stored preference in step. The field feeds broadcast extras and
     * onDestroy, and the preference feeds readStatus.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences("com.pritafen.animemusicpiano.Radio250129.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before updateStatus
                // returns. Callers run on the worker thread.
                editor.commit();
            }
        }
    }
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist in order to write it. Keeping it in playlistLoader lets
        // CANCEL reach it, while onDestroy leaves it alone during SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra is the last status set, so each caller updates the status before
        // calling this.
        broadcast.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.pritafen.animemusicpiano.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
