/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, and reports each
 * outcome to in-process listeners through local broadcasts. Each job moves a PlaylistStatus
 * through stages such as LOADING, FRESH, EXPANDED or SAVED. Every change is written both to a
 * field and to private SharedPreferences, so the static readStatus helpers let other components
 * check progress without binding. A loaded or expanded playlist is kept in a static field that
 * later expand and save jobs read. A cancel request is handled as soon as it arrives, so a job
 * that checks afterwards reports a cancelled status.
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

/**
 * IntentService runs onHandleIntent on one worker thread, taking queued intents in order, while
 * onCreate, onStartCommand and onDestroy run on the main thread; the volatile fields below are
 * touched from both threads.
 */
public class Audio463115_PlaylistManager extends IntentService {
    public static final String ACTION_EXPAND = "com.pritafen.animemusicpiano.Audio463115.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.pritafen.animemusicpiano.Audio463115.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.pritafen.animemusicpiano.Audio463115.PlaylistManager.action.SAVE";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pritafen.animemusicpiano.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.pritafen.animemusicpiano.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.pritafen.animemusicpiano.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pritafen.animemusicpiano.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.pritafen.animemusicpiano.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pritafen.animemusicpiano.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.pritafen.animemusicpiano.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.pritafen.animemusicpiano.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pritafen.animemusicpiano.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.pritafen.animemusicpiano.Audio463115.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pritafen.animemusicpiano.Audio463115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.pritafen.animemusicpiano.Audio463115.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pritafen.animemusicpiano.Audio463115.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.pritafen.animemusicpiano.Audio463115.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_CANCEL = "com.pritafen.animemusicpiano.Audio463115.PlaylistManager.action.CANCEL";
    /**
     * Name of the private SharedPreferences file that holds the persisted status under the STATUS
     * key.
     */
    private static final String PREFS_NAME = "com.pritafen.animemusicpiano.Audio463115.PlaylistManager";
    /**
     * Shared start of the action and broadcast names; the extra keys use a shorter prefix without
     * Audio463115 and do not begin with it.
     */
    private static final String ACTION_PREFIX = "com.pritafen.animemusicpiano.Audio463115.PlaylistManager.";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance and is shared through setCurrentPlaylist
     * and getCurrentPlaylist; a successful load or expand sets it, and expand and save jobs read
     * it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the last value passed to setStatus; broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read by the worker; it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds whichever loader the latest load or save created, so a cancel or onDestroy can reach
     * it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Builder of the latest expand job, kept so a cancel can stop it.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Builds a load request with a maximum age of 0, which disables the age check; an intent that
     * omits the extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio463115_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file with a fresh loader and turns it into a Playlist, returning null on any
     * failure. The status it leaves behind (FRESH, STALE, NOT_FOUND or ERROR_LOADING) is what
     * onHandleIntent reports when null comes back. Success also notifies AudioService before
     * returning.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus failureStatus;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Captured before opening, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // For example, with maxAgeMillisecs of one day (86,400,000) and a timestamp
                    // saved two days before now, age is 172,800,000, so the playlist is reported
                    // STALE.
                    long age = now - this.loader.timestamp;
                    // A positive maximum age rejects playlists saved too long ago or in the future
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Reached only when the loader was neither cancelled nor in error; otherwise
                    // null is returned with ERROR_LOADING.
                    playlist = this.loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after an exception; the normal path has already returned.
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status so callers outside the worker can see the last stage reached,
     * returning UNKNOWN when nothing was ever saved. The stored text is written by saveStatus as
     * an enum name, which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components replace the shared playlist that the next expand or save job will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work from any
     * Context without a running service instance.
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

    public Audio463115_PlaylistManager() {
        super("Audio463115_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any intent is handled, because every broadcast method uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only while it is still loading or saving and the service
        // status is not SAVING, so a save in progress is left to finish when the service is
        // destroyed.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isLoading() && !this.loader.isSaving()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // A builder that is pending or running is cancelled; one that has already finished is left
        // alone.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because a queued intent would wait behind the very job
        // it cancels. The intent is still passed to super below, but onHandleIntent has no branch
        // for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent passes 0 to turn the
                // check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // All three cancellation sources are checked because a cancel can land before
                    // or during loadPlaylist. If any is set, no LOADED or NOT_LOADED broadcast is
                    // sent, and CANCELLED_LOADING goes out as an error.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing loaded.
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Reached for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist held in the static field; with none loaded, the
                // job fails with ERROR_EXPANDING and no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test when the flag is set; savePlaylist
                    // then rejects it with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist;
                    // Checked before building, so a cancel that arrived earlier skips the resource
                    // reads.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the current playlist's id and name, and the
                            // fields copied below keep its owner, source, shuffle and repeat
                            // settings; the four arrays supply the tracks.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = this.expander;
                                builder.ownerName = playlist.ownerName;
                                builder.shuffleMode = playlist.shuffleMode;
                                builder.source = playlist.source;
                                builder.repeatMode = playlist.repeatMode;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // A cancel during building is caught here, after build returns, and takes
                    // precedence over any result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // Status, AudioService and the static field are updated before the
                        // EXPANDED broadcast, and any requested save follows it, so listeners get
                        // EXPANDED and then SAVED or an error as separate broadcasts.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds; savePlaylist reports ERROR_SAVING if it
                // is null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            // ACTION_CANCEL is handled in onStartCommand
        }
    }

    /**
     * Writes the playlist through a loader built from it, and replaces the loader field so a
     * cancel request can reach this save. A null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist currentlyLoadedPlaylist, String filename) {
        if (currentlyLoadedPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(currentlyLoadedPlaylist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached by every failure path; the success path returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every transition goes through here, so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(PREF_PLAYLIST_STATUS, newStatus);
    }

    private void saveStatus(String property, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(property, value.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step or broadcast runs.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name with every error; filename and playlist id are added only when
     * non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports success with the filename that was written.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
}
