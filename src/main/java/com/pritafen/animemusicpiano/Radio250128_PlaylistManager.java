/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, keeps
 * the current playlist in a static field, and reports each outcome by local broadcast. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static queries can read it from any context without a service instance. LOAD reads a file
 * through Playlist.PlaylistLoader and publishes it only if it is fresh enough. EXPAND rebuilds the
 * current playlist from four string-array resources and can go on to a save, and SAVE writes the
 * current playlist. CANCEL is handled in onStartCommand on the main thread, which flags and
 * cancels the loader and expander that the worker thread checks.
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

public class Radio250128_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast string starts with the text that getActionPrefix returns.
     */
    private static final String ACTION_LOAD = "com.pritafen.animemusicpiano.Radio250128.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.pritafen.animemusicpiano.Radio250128.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.pritafen.animemusicpiano.Radio250128.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.pritafen.animemusicpiano.Radio250128.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.pritafen.animemusicpiano.Radio250128.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pritafen.animemusicpiano.Radio250128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pritafen.animemusicpiano.Radio250128.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.pritafen.animemusicpiano.Radio250128.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.pritafen.animemusicpiano.Radio250128.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
     * match them.
     */
    private static final String EXTRA_FILENAME = "com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pritafen.animemusicpiano.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.pritafen.animemusicpiano.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.pritafen.animemusicpiano.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.pritafen.animemusicpiano.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pritafen.animemusicpiano.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pritafen.animemusicpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pritafen.animemusicpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pritafen.animemusicpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored under TAG_STATUS in this private preferences file, which is the only
     * place readStatus looks.
     */
    private static final String PREFS_NAME = "com.pritafen.animemusicpiano.Radio250128.PlaylistManager";
    private static final String TAG_STATUS = "STATUS";

    /**
     * Static so the loaded or expanded playlist outlives this service instance; EXPAND and SAVE
     * read it, so they do nothing useful until a LOAD or setCurrentPlaylist has filled it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError copies its name into error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only onStartCommand sets this, and nothing here resets it, so once it is set every later
     * LOAD or EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each loadPlaylist and savePlaylist call; onStartCommand and onDestroy cancel it
     * by writing its state field directly.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Replaced on each EXPAND and left in place afterwards, so a later cancel can still reach the
     * last builder.
     */
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcaster;

    public Radio250128_PlaylistManager() {
        super("Radio250128_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist treat any timestamp as fresh; without this extra,
     * onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio250128_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the last value that
     * setStatus committed.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(TAG_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        sharedPlaylist = pl;
    }

    /**
     * These helpers read the persisted status, so callers only need a ContextWrapper and never
     * touch the service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxtWrapper) {
        PlaylistStatus st = readStatus(ctxtWrapper);
        return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);

    }

    static boolean isSavingOrExpanding(ContextWrapper ctxtWrapper) {
        PlaylistStatus st = readStatus(ctxtWrapper);
        return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);

    }

    static boolean isExpanding(ContextWrapper ctxtWrapper) {
        PlaylistStatus st = readStatus(ctxtWrapper);
        return (st == PlaylistStatus.EXPANDING);

    }

    private void broadcastSaved(final String filename) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(msg);
    }

    /**
     * The current status name goes into the broadcast so receivers can tell, for example,
     * CANCELLED_LOADING from ERROR_LOADING; filename and id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(msg);
    }

    /**
     * commit writes synchronously, so the value is stored before setStatus returns and the worker
     * carries on.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sets the in-memory copy first, which broadcasts read, then persists it for the static
     * queries.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        persistStatus(TAG_STATUS, st);
    }

    public static String getActionPrefix() {
        return "com.pritafen.animemusicpiano.Radio250128.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path sends through
        // this instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone so a write already under way can
        // finish; the expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService hands intents over one at a time, so LOAD, EXPAND and SAVE never overlap; only
     * the cancel path in onStartCommand runs alongside them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback is 24*60*60*1000 = 86,400,000 ms, that is one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // The result is discarded if any of the three cancellation sources fired
                    // during the load, even when a playlist came back.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            final Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            //broadcast updated playlist
                            sharedPlaylist = pl;
                            msg.putExtra(EXTRA_FILENAME, filename);
                            msg.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(msg);
                        } else {
                            final Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);

                            msg.putExtra(EXTRA_STATUS, status.name());
                            msg.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(msg);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so a concurrent setCurrentPlaylist cannot swap
                // it mid-expand.
                final Playlist pl = sharedPlaylist;
                String playlistId = null;
                Playlist exp = null;
                if (pl != null) {
                    playlistId = pl.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be true; a null filename passes the empty-string
                    // test here, but savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An earlier CANCEL stops the job here, before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the source playlist's id and name, so
                            // receivers can match the expanded playlist to the one that was
                            // loaded.
                            expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(typesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                // Carry the owner, source and modes over so that only the
                                // track list differs.
                                builder.shuffleMode = pl.shuffleMode;
                                builder.ownerName = pl.ownerName;
                                builder.repeatMode = pl.repeatMode;
                                builder.source = pl.source;
                                // The four arrays are passed as parallel lists of files, titles,
                                // descriptions and types.
                                exp = builder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after the build, because a cancel from the main thread may have hit
                    // the builder while it was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    } else if (exp != null) {
                        // Order matters here: status, AudioService, the shared playlist, the
                        // broadcast, and only then the save, so the expanded playlist is the one
                        // written. A save then leaves the final status as SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(exp);
                        if (exp != null) {
                            final Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            //broadcast updated playlist
                            sharedPlaylist = exp;
                            msg.putExtra(EXTRA_PLAYLIST_ID, exp.id);
                            broadcaster.sendBroadcast(msg);
                        }
                        if (save) {
                            savePlaylist(exp, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There was no current playlist, so the id in the error stays null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist pl = sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the file opened without failure or cancellation and passed the age
     * check; the status it sets explains which case occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the time spent reading the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds maxAge
                    // and the playlist is STALE. A timestamp in the future gives a negative age,
                    // which is also stale. A maxAge of 0 always counts as fresh.
                    final boolean fresh = maxAgeMillis <= 0 || !(age < 0 || age > maxAgeMillis);
                    if (!fresh) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loaded = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can hear of a load whose broadcast is then replaced
                        // by an error.
                        AudioService.onPlaylistLoaded(loaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }


    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by one wrapping the playlist, so a CANCEL arriving during the
            // write can mark it.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here skips the error reporting below, which is reached only on
                    // invalid input or an IOException.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The service is asked to stop; onDestroy then cancels anything still pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
