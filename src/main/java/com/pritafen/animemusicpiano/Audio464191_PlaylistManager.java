/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports how each ends through local broadcasts. ACTION_LOAD goes through loadPlaylist,
 * ACTION_SAVE through savePlaylist, and ACTION_EXPAND builds a new playlist from string-array
 * resources. setStatus records each step both in a volatile field and in SharedPreferences, so the
 * static is* queries can read it from other components. The resulting playlist is kept in a static
 * field shared by all instances and is also passed to AudioService. Cancellation happens in
 * onStartCommand on the main thread, which lets it flag the loader and expander while the worker
 * thread is still busy.
 */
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

public class Audio464191_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file, which holds only the KEY_STATUS entry.
     */
    private static final String PREFS = "com.pritafen.animemusicpiano.Audio464191.PlaylistManager";
    private static final String ACTION_PREFIX = "com.pritafen.animemusicpiano.Audio464191.PlaylistManager.";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts, so receivers can tell
     * which failure happened.
     */
    public static final String EXTRA_STATUS =
            "com.pritafen.animemusicpiano.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.pritafen.animemusicpiano.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
            "com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.pritafen.animemusicpiano.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.pritafen.animemusicpiano.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pritafen.animemusicpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pritafen.animemusicpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pritafen.animemusicpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Zero or less turns off the staleness check in loadPlaylist; when a LOAD intent lacks this
     * extra, onHandleIntent uses 24*60*60*1000 = 86,400,000 ms, one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.pritafen.animemusicpiano.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Every broadcast action is ACTION_PREFIX + "broadcast." + a suffix, so one prefix keeps
     * broadcasts apart from request actions.
     */
    public static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    /**
     * The worker thread writes this field, while onDestroy and the send methods read it, hence
     * volatile; sendError and sendNotLoadedNotification report whatever value was set last.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy mark it cancelled from the
     * main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by an ACTION_CANCEL intent and never cleared here, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * This field is static so that the playlist outlives this service instance. A later EXPAND or
     * SAVE request, or a caller of getCurrentPlaylist, works on whatever was loaded or expanded last.
     */
    private static Playlist lastPlaylist;
    /**
     * Set in onCreate; every send method depends on it, so broadcasts can only be sent after
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public Audio464191_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio464191_PlaylistManager");
    }

    /**
     * Reads the persisted status instead of the instance field, so callers need no reference to a
     * running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Max age 0 turns off the staleness check, so a file loaded through this intent is never
     * reported as STALE whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String file) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context,
                Audio464191_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    /**
     * Any value found under KEY_STATUS is only ever written by storeStatus from status.name(), so
     * valueOf gets a real constant back; if the key is absent, UNKNOWN is returned.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Read the last stored status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE
        );
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            final String name = prefs.getString(
                    KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()
            );
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * The field is updated first so that a broadcast sent right after this call reports the new
     * status; commit writes synchronously, so readStatus sees it once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void storeStatus(
            String key, PlaylistStatus status
    ) {
        final SharedPreferences prefs = getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE
        );
        if (prefs != null) {
            final SharedPreferences.Editor editor =
                    prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * IntentService calls this on one worker thread, one queued intent at a time. An ACTION_CANCEL
     * intent therefore only gets here after the requests queued before it, which is why the real
     * cancellation is done in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String file =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // With a null file the error broadcast has no filename extra; with "" it carries
                // an empty filename.
                if ((file != null) && !"".equals(file)) {
                    final Playlist playlist =
                            loadPlaylist(file, maxAge);
                    // Any of the three flags counts as a cancel. loadPlaylist may already have
                    // passed the playlist to AudioService before this check, but no loaded
                    // broadcast follows.
                    if (!cancelled &&
                            ((loader == null) || !loader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        // A null playlist means loadPlaylist ended as STALE, NOT_FOUND or
                        // ERROR_LOADING, and the not-loaded broadcast carries which one.
                        if (playlist != null) {
                            // Notify clients that a new playlist is available
                            sendLoadedNotification(file, playlist);
                        }
                        else {
                            // Notify clients that a new playlist is NOT available
                            sendNotLoadedNotification(file);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(file, null);

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(file, null);
                }
            } else
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so a setCurrentPlaylist call during expansion can't
                // swap the source partway through.
                final Playlist src = lastPlaylist;
                if (src != null) {
                    final String srcId = src.id;
                    Playlist dest = null;
                    // A default of 0 is not a valid resource ID, and getStringArray throws
                    // Resources.NotFoundException for it, so callers must supply all four array
                    // IDs.
                    final int filesResId =
                            intent.getIntExtra(
                                    EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(
                                    EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(
                                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String file =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Example: file null and flag true gives save == true, but savePlaylist then
                    // rejects the null file and sends an ERROR_SAVING broadcast; only "" skips
                    // saving quietly.
                    final boolean save =
                            !"".equals(file) &&
                                    intent.getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING, false)
                    ;
                    if (!cancelled) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before any tracks are added, so a cancel
                            // arriving on the main thread can reach this builder while addTracks
                            // runs.
                            expander = new Playlist.PlaylistBuilder(src.id, src.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Playback settings are copied from the source so the expanded
                                // playlist behaves like the one it replaces; only the tracks come
                                // from the resource arrays.
                                expander.ownerName = src.ownerName;
                                expander.source = src.source;
                                expander.shuffleMode = src.shuffleMode;
                                expander.repeatMode = src.repeatMode;

                                // Create the expanded playlist
                                dest = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    } else {
                        // Cancelled expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, src.id);
                        return;
                    }
                    // An expander cancelled from the main thread during addTracks ends the request
                    // here, and nothing is broadcast as expanded or saved.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, srcId);
                        return;
                    }
                    // dest stays null when getResources returned null, which ends the request as
                    // ERROR_EXPANDING.
                    if (dest != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist before clients are told, and before any
                        // save starts.
                        AudioService.onPlaylistExpanded(dest);
                        // Notify clients that a new playlist is available
                        sendExpandedNotification(srcId, dest);
                        // Status then moves from EXPANDED to SAVING, and on to SAVED or
                        // ERROR_SAVING.
                        if (save) {
                            savePlaylist(dest, file);
                        }
                    } else {
                        // Encountered error while expanding the playlist
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, srcId);
                    }
                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its inputs are valid; with no current
                // playlist or no filename it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        lastPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            } else
            if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued for the worker
     * thread. That is how a cancel can reach work that is still in progress; the CANCEL intent
     * itself is still handed to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, which is what
                    // isCancelled checks in onHandleIntent and loadPlaylist.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A destroy while status is SAVING leaves the loader alone, so a save that has started runs to
     * the end.
     */
    @Override
    public void onDestroy() {
        // Cancel loading if we are destroyed other than when
        // saving.  Saving should go ahead and complete its job.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                ((loader.isLoading()) || (loader.isSaving()))) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && ((expander.isRunning()) || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only on the FRESH path. Example: maxAge 86,400,000 and a file stamped
     * 90,000,000 ms ago gives age > maxAge, so the status is STALE and null is returned. A
     * timestamp in the future (age < 0) is also STALE, and maxAge 0 accepts any age.
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the time spent reading the file doesn't count
                // toward its age.
                long timeNow =
                        System.currentTimeMillis();
                loader.open(this, file);
                // A cancel seen here is recorded as ERROR_LOADING; onHandleIntent then replaces it
                // with CANCELLED_LOADING if any cancel flag is set.
                if (loader.isCancelled() || loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = timeNow - loader.timestamp;
                    if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
                        // Playlist is older than maxAge
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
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
     * Replacing the loader with one that wraps the playlist lets onDestroy see a save in progress.
     * The success path returns early, so every other path falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String file) {
        if ((playlist != null) && (file != null) && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, file);
                setStatus(PlaylistStatus.SAVED);

                // Saved playlist
                sendSavedNotification(file);

                // All done
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Encountered error while saving the playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(file, null);
    }

    /**
     * The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, since all
     * three reach this method.
     */
    private void sendNotLoadedNotification(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The caller passes a non-null playlist only; this broadcast carries the filename and the
     * playlist id but no status.
     */
    private void sendLoadedNotification(String file, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // lastPlaylist is set before the broadcast is sent, so receivers can read it through
        // getCurrentPlaylist.
        lastPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedNotification(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedNotification(String srcId, Playlist dest) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the static playlist is replaced before the broadcast, so a later EXPAND
        // or SAVE works on this expanded playlist, not on its source.
        lastPlaylist = dest;
        intent.putExtra(EXTRA_PLAYLIST_ID, dest.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must expect either one
     * to be missing; the status extra is always present.
     */
    private void sendError(String file, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            intent.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
