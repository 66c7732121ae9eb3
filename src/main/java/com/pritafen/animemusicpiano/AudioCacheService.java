/*
 * Keeps a map from audio URIs to locally cached files, one AudioCacheMap per named cache file, and
 * coordinates the helper services that download audio, save and load those maps, and record
 * downloads in maps of other cache files. Requests arrive through onStartCommand intents or bound
 * calls. The work is handed to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater as started-service intents, and their replies come back as local broadcasts to
 * the four receivers registered in onCreate. The current map `cache`, currentFileName, the
 * pending-download set, the foreground counter and the in-flight save and load names are shared by
 * all of these paths. Every status change on the current map passes through cacheStatusListener,
 * which stamps lastChangeTime so that saveIfChanged can tell whether a save is due. Results leave
 * as local broadcasts built from the ACTION_, EXTRA_ and BROADCAST_ constants at the end.
 */
package com.pritafen.animemusicpiano;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.pritafen.animemusicpiano.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Static, so it outlives any one service instance; it is keyed by cache file name and created
     * lazily as a ConcurrentHashMap in putCacheMap. saveCache stores the map here just before it
     * starts AudioCacheSaver with only the name in the intent. selectFile and the merge path look
     * maps up here by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Capacity passed to every AudioCacheMap this class constructs.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each receiver is registered in onCreate only while its field is null, and is unregistered
     * and nulled again in onDestroy, so a second onCreate cannot register it twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose save is in flight. saveCache refuses another save of the same
     * name until a SAVED, CANCELLED or ERROR reply carrying that name resets it to "".
     */
    private String savingFileName;
    /**
     * Name of the cache file whose load is in flight. loadFile skips a repeat request for it; a
     * LOADED reply for the current file, or a CANCELLED, FILE_NOT_FOUND or ERROR reply for this
     * name, clears it.
     */
    private String loadingFileName;
    /**
     * Name under which `cache` is saved and registered. "" means no file has been chosen yet, so
     * setCurrentFile imports the unnamed map instead of saving it.
     */
    private String currentFileName = "";
    /**
     * A file waiting to be loaded once the running save ends; every saver reply that matches
     * savingFileName loads it and clears it, and loadFile clears it when loading it directly.
     */
    private String queuedFileName = "";
    /**
     * Timestamps in milliseconds. A change at 1500 after a save at 1200 makes hasUnsavedChanges
     * true, and equal values count as saved.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * A map deletion reports back here. If the file was deleted, the deletion is announced;
     * otherwise the file could not be removed and an error message carrying the path is broadcast
     * instead.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = (uri, path, deleted) -> {
        if (deleted) {
            broadcastDeleted(uri, path);
        } else {
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built at construction; onDestroy sets it to null, and onCreate rebuilds it when it is null
     * or AudioCacheMap.EMPTY. All public accessors below check for null because of that.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
    /**
     * URIs whose download this service started or saw reported as DOWNLOADING. It is kept null
     * rather than empty: every removal path sets it back to null once it empties, so readers test
     * for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. It is clamped at zero on each
     * decrement and reaching zero ends the foreground state.
     */
    private int foregroundCount;
    /**
     * Wired into the current map so that every status change counts as an unsaved change, is
     * broadcast as BROADCAST_STATUS_CHANGE and reaches statusListener when one is set.
     */
    private CacheBinding.StatusListener cacheStatusListener = (file, status) -> {lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(file, status);
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(file, status);
        }
    };
    /**
     * Optional observer outside this class, called after the broadcast for each status change.
     */
    private CacheBinding.StatusListener statusListener;
    /**
     * Created once by getNotificationBuilder and reused, so progress updates edit the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Package-private so the inner receivers and helpers can send broadcasts through it; set in
     * onCreate, so nothing may broadcast before that.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    
    @Override
    public void onCreate() {
        // Everything below must be ready before any intent reaches onStartCommand, because
        // downloads, saves and receivers depend on it.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkUtils gets the application context, which lives longer than this service, and
        // AudioCacheMap gets the folder "audio" under the app cache dir as its static directory.
        NetworkUtils.context = getApplicationContext();
        AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio").getPath();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The ID "audio_cache" must match the one
        // used in getNotificationBuilder, and the channel is low importance, hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
        }
        // Reattached on every create so a rebuilt map still stamps lastChangeTime and broadcasts
        // status changes.
        cache.statusListener = cacheStatusListener;

        // The actions added here must match the strings FileDownloaderReceiver compares, or those
        // replies are never delivered. LocalBroadcastManager only carries broadcasts sent inside
        // this process.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.animemusicpiano.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pritafen.animemusicpiano.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pritafen.animemusicpiano.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pritafen.animemusicpiano.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pritafen.animemusicpiano.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.animemusicpiano.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pritafen.animemusicpiano.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pritafen.animemusicpiano.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts empty so the first saveCache call is not rejected as a duplicate.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.animemusicpiano.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pritafen.animemusicpiano.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pritafen.animemusicpiano.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pritafen.animemusicpiano.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts empty so the first loadFile call is not rejected as a duplicate.
                loadingFileName = "";
            }
        }

        // Receives replies from AudioCacheUpdater for downloads that belonged to a cache file
        // other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritafen.animemusicpiano.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pritafen.animemusicpiano.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pritafen.animemusicpiano.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cache is still set and receivers are gone, so the final save's reply is never
        // seen here.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Starting the service with this action only creates it and runs onCreate.
        if (action.equals(AudioCacheService.ACTION_START)) {
        }
        else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            // An empty or missing filename falls back to currentFileName; if both are empty,
            // saveFile ignores the request.
            String path = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((path == null || path.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                path = currentFileName;
            }
            // With EXTRA_ONLY_IF_CHANGED set, the save runs only when lastChangeTime is newer than
            // lastSaveTime; without it the save always runs.
            if (!intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveFile(path);
            }
        }
        else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            // Same fallback as for saving; loadFile then ignores an empty name or one already
            // loading.
            String path = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((path == null || path.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                path = currentFileName;
            }
            loadFile(path);
        }
        else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
        }
        else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            // The extras mirror the download() parameters; a missing autoplay intent arrives as
            // null and is tolerated.
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            download(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteCachedFile(uri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver these commands.
        return START_NOT_STICKY;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Ongoing and alert-once, so the repeated progress updates from PROGRESS replies refresh
        // the notification silently.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // Each call uses the same notification ID, so a second concurrent download replaces the
        // notification instead of adding one, while the count still records both.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    public static void putCacheMap(String key, AudioCacheMap cache) {
        // An empty or null key is ignored. A null map removes the entry, so putCacheMap(name,
        // null) unregisters a file.
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(key, cache);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String key) {
        // Returns null for an empty key, before any map was stored, or for an unknown name.
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(key);
            }
        }
        return null;
    }

    public void setStatus(String uri, CacheState status) {
        // These setters and queries forward to the current map and become no-ops, or return false
        // or "", once onDestroy has cleared it.
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    public void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public void setProgressStatus(String uri, int progress, CacheState status) {
        if (cache != null) {
            cache.setProgressStatus(uri, progress, status);
        }
    }

    public boolean hasItem(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        }
        return false;
    }

    public boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    public String getFilePath(String fileName) {
        // Joins the current map's directory with a bare file name, for example directory
        // ".../audio" and "a.mp3" give ".../audio/a.mp3"; returns "" when there is no map.
        if (cache != null) {
            return new File(cache.getCacheDirectory(), fileName).getPath();
        }
        return "";
    }

    public String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        }
        return "";
    }

    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    public CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        // Callers get an empty item rather than null when there is no map.
        return CacheItem.empty();
    }

    /**
     * Returns true once the uri qualifies, even though deleting the file finishes later on a task.
     * It returns false when there is no cache, the uri is empty, or the entry is not cached.
     */
    public boolean deleteCachedFile(String uri) {
        if (cache != null && uri != null && uri.length() > 0 && cache.isCached(uri)) {
            // Only entries the map reports as cached and that have a non-empty stored path are
            // touched.
            String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The map is captured now, so if the user switches cache files before the
                    // deletion finishes, the callback still updates the map that owned the file.
                    final AudioCacheMap map = cache;
                    new FileDeleteTask(success -> {
                        if (success) {
                            map.setDownloaded(uri, false);
                            map.setStatus(uri, CacheState.READY);
                            broadcastDeleted(uri, path);
                        }
                        else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else {
                    // The file is already gone, so the entry is reset directly without running a
                    // task and without a DELETED broadcast.
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public boolean downloadFile(String uri) {
        // Plain download: no overwrite and no autoplay.
        return download(uri, false, false, null);
    }

    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Returns true when the download is already pending, when the file is already cached and
     * present, or when a download was started; returns false for a missing map, an empty uri or no
     * network.
     */
    public boolean download(String uri, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the null and empty checks, so a repeat request for a download in progress
        // reports success without starting a second one.
        if (isPending(uri)) {
            return true;
        }

        if (cache == null || uri == null || uri.length() == 0) {
            return false;
        }

        // A cached entry whose file has vanished falls through and is downloaded again;
        // forceOverwrite skips this check entirely.
        if (!forceOverwrite && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            File file = new File(path);
            if (file.exists()) {
                cache.setStatus(uri, CacheState.READY);

                broadcastAlreadyInCache(uri, path);
                // For a file already on disk autoplay fires at once; a cancelled PendingIntent is
                // ignored.
                if (autoplay && autoplayIntent != null) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }

                return true;
            }
        }

        if (NetworkUtils.isAvailable()) {
            // The status becomes QUEUED before the downloader starts, so cancelDownload can
            // already act on it.
            cache.setStatus(uri, CacheState.QUEUED);

            File dir = new File(cache.getCacheDirectory());
            dir.mkdirs();
            // A new path is generated and stored on the entry first, so the intent below and later
            // replies refer to the same file.
            String path = cache.generateFilePath(uri);
            cache.setFilePath(uri, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            // Tags the download with the cache file that was current when it started;
            // FileDownloaderReceiver compares this tag to decide which map the reply updates.
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
            // The downloader always receives false here; forceOverwrite only affected the cache
            // check above.
            intent.putExtra(EXTRA_OVERWRITE, false);

            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);

            // Each started download adds one to foregroundCount. The DOWNLOADED, CANCELLED and ERROR
            // receivers subtract one, and the notification is removed only when the count reaches
            // zero.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(intent);

            // Recorded after the service is started; isPending then short-circuits further
            // requests for this uri until a reply removes it.
            addPendingDownload(uri);

            return true;
        }
        return false;
    }

    public void cancelDownload(String uri) {
        // Silently ignored without a map or a uri.
        if (cache == null || uri == null || uri.length() == 0) {
            return;
        }
        CacheState status = cache.getStatus(uri);
        // Only a queued or running download is cancelled; the downloader's CANCELLED reply then
        // updates the status and foreground count.
        if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.pritafen.animemusicpiano.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            startService(intent);
        }
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // Saves under currentFileName, so nothing happens while no file is current because
        // saveCache rejects an empty name.
        if (hasUnsavedChanges()) {
            saveCache(currentFileName, cache);
        }
    }

    public void setCurrentFile(String filename) {
        // Four cases: the same name does nothing; moving away from a named file saves it and
        // selects the new one without importing; the first selection imports whatever the unnamed
        // map collected; with no map at all the file is selected without importing.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                else if (currentFileName != null && currentFileName.length() > 0) {
                    saveCurrent();
                    selectFile(filename, false);
                }
                else {
                    selectFile(filename, true);
                }
            }
            else {
                selectFile(filename, false);
            }
        }
    }

    /**
     * An unknown name gets a fresh empty map registered under it and an asynchronous load. When
     * the LOADED reply for the current file arrives, the receiver calls this again with
     * importCache true, so whatever map is then registered under the name becomes current and
     * absorbs the previous one if it differs.
     */
    private void selectFile(String filename, boolean importCache) {
        AudioCacheMap newcache = getCacheMap(filename);
        if (newcache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
            cache.statusListener = cacheStatusListener;
            putCacheMap(filename, cache);
            loadFile(filename);
        }
        else {
            // Listeners are reattached because a map stored in cacheMaps may have had them cleared
            // by onDestroy of an earlier instance.
            newcache.deleteListener = mapDeleteListener;
            newcache.statusListener = cacheStatusListener;

            if (importCache && cache != null && newcache != cache) {
                newcache.mergeFrom(cache);
            }
            cache = newcache;
        }
        // Set last. In the new-map case loadFile has only started the load, so its LOADED reply
        // still finds this name current.
        currentFileName = filename;
    }

    public void mergeAndDelete(String filename) {
        // Skips names already merged or recorded as missing, and never merges the current file
        // into itself.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            // The loader's reply carries this flag back, which sends it down the merge branch of
            // AudioCacheLoaderReceiver.
            intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
            this.startService(intent);
        }
    }

    private void saveCurrent() {
        // Registers the map under its name before saving, so the saved name and the stored map
        // stay paired before the switch.
        putCacheMap(currentFileName, cache);
        saveFile(currentFileName);
    }

    // Remembers cache files that were already merged or missing, so they are not loaded again.
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.SHARED_PREFERENCES, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(AudioCacheService.PREFERENCE_NOTFOUND_KEY + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound; it is false for a null or empty name, or when the
     * key was never set.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean ret = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.SHARED_PREFERENCES, Context.MODE_PRIVATE);
            if (preferences != null) {
                ret = preferences.getBoolean(AudioCacheService.PREFERENCE_NOTFOUND_KEY + filename, false);
            }
        }
        return ret;
    }

    private void saveFile(String filename) {
        saveCache(filename, cache);
    }

    private void saveCache(String filename, AudioCacheMap cache) {
        // A second save of a name whose save is still running is dropped; the SAVED, CANCELLED or
        // ERROR reply re-enables it.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;

            // Started as a foreground service, so on API 26 and later AudioCacheSaver must itself
            // call startForeground soon after starting.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    void loadFile(String filename) {
        // A repeat request for the file already loading is dropped, which keeps selectFile and
        // ACTION_LOAD_CACHE from starting duplicate loaders.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);

            // Loading the queued file directly means the saver reply must not load it again.
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String uri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers can restore it with
        // CacheState.valueOf.
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A bare error with an empty EXTRA_FILE and no message, used when only failure is known.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the BROADCAST_ERROR action with broadcastError but adds the message and the uri or
     * file it concerns.
     */
    void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only replies whose file name equals savingFileName are handled, so stale replies from
     * earlier saves are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.pritafen.animemusicpiano.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime; after CANCELLED or ERROR,
                    // hasUnsavedChanges stays true and the next saveIfChanged retries.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";

                    // A load queued behind this save starts only now, so the file is not read
                    // while it is being written.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.pritafen.animemusicpiano.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.pritafen.animemusicpiano.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }

        void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles both plain loads and merge-and-delete loads, told apart by the
     * EXTRA_MERGE_AND_DELETE flag echoed back in the reply.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pritafen.animemusicpiano.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);

                    if (mergeAndDelete) {
                        // Merge the current cache into the loaded one, then drop the loaded file.
                        boolean didMerge = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            // The loaded map is looked up by the merged file's name in cacheMaps;
                            // without it nothing is merged and no LOADED is broadcast.
                            AudioCacheMap newcache = getCacheMap(filename);
                            if (newcache != null) {
                                newcache.deleteListener = mapDeleteListener;
                                newcache.statusListener = cacheStatusListener;
                                if (newcache != cache && cache != null) {
                                    newcache.mergeFrom(cache);
                                }
                                cache = newcache;
                                // The merged map becomes current and is re-registered under the
                                // current name, taking the place of the map that was merged into
                                // it.
                                putCacheMap(currentFileName, cache);

                                // The merged file lives in the app's private files directory; its
                                // deletion result is ignored.
                                final File file = getFileStreamPath(filename);
                                final String path =file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(success -> {}).execute(path);
                                }
                                // Recorded before the map is dropped, so mergeAndDelete will not
                                // load this name again even if the deletion fails.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                didMerge = true;
                            }
                        }
                        if (didMerge) {
                            // The merged content counts as an unsaved change, so the next
                            // saveIfChanged writes it under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain load is applied only if its file is still current; replies for a
                        // file the user has moved away from are ignored.
                        if (filename.equals(currentFileName)) {
                            // Passing true merges the map that was current while loading into the
                            // loaded one, so entries added in the meantime are kept.
                            selectFile(filename, true);
                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.pritafen.animemusicpiano.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.pritafen.animemusicpiano.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // A merge source that does not exist is recorded so it is not requested again; no
                // error is broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.pritafen.animemusicpiano.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // Failures of merge loads are dropped silently; only a failed plain load of the
                // file in flight reports an error.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A reply is applied either when it was requested for the open cache file or when the
            // current map already holds the uri; CANCELLED and ERROR also when the uri is pending
            // here. Other replies are ignored, or passed to AudioCacheUpdater when they are DOWNLOADED.
            boolean isCurrentFile = (audioCacheFilename != null && audioCacheFilename.equals(currentFileName));

            // Adds the uri to the pending set even when this service did not start the download,
            // so its later reply still releases the foreground count.
            if ("com.pritafen.animemusicpiano.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // Reached only when the reply was tagged with the current file or the current
                    // map already holds the uri; the path comes from the downloader.
                    if (isCurrentFile || cache.hasItem(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(uri, CacheState.DOWNLOADING);
                        addPendingDownload(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }

            if ("com.pritafen.animemusicpiano.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Marked downloaded before the status change, so a listener that sees
                        // DOWNLOADED also sees the flag.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Decided before the uri is removed from the pending set, because
                        // isPending is false afterwards.
                        boolean updateForeground = false;
                        if (isCurrentFile || isPending(uri)) {
                            updateForeground = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);

                        if (updateForeground) {
                            // Example: two downloads started make the count 2; the first
                            // DOWNLOADED leaves 1 and the notification stays; the second reaches
                            // 0, saves unsaved changes and removes the notification.
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map was updated above, so a download tagged
                    // with another file is also recorded in that file's map.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file; let the updater record it there.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFilename != null &&
                                !audioCacheFilename.isEmpty() &&
                                uri != null &&
                                !uri.isEmpty() &&
                                path != null &&
                                !path.isEmpty()
                        ) {
                            Intent cacheIntent = new Intent("com.pritafen.animemusicpiano.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied, including the autoplay flag and
                                // intent, so the updater's SAVED reply can still start autoplay,
                                // unless the reply was applied to the current map and played above.
                                cacheIntent.putExtras(intent.getExtras());
                            }
                            if (cache.hasItem(uri)) {
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                            }
                            cacheIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                            cacheIntent.putExtra(EXTRA_KEY, uri);
                            cacheIntent.putExtra(EXTRA_PATH, path);

                            ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
                        }
                    }
                }
                return;
            }

            // Updates the notification for downloads of the current file or of uris the current
            // map holds.
            if ("com.pritafen.animemusicpiano.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(uri)) {
                        long bytesRead = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long bytesTotal = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            // Keeps only the last path segment, for example ".../audio/abc.mp3"
                            // gives "abc.mp3"; backslash is tried only when no slash is found, and
                            // a path with neither separator is shown whole.
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                filename = path.substring(i + 1);
                            }
                        }
                        // Progress is cast to int for the notification API, which takes int
                        // maximum and current values.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) bytesTotal, (int) bytesRead, false)
                                .build();
                        // The same ID as the foreground notification, so this updates the
                        // notification started in download().
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.pritafen.animemusicpiano.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // Unlike DOWNLOADED, a cancellation is also accepted for a uri only pending
                    // here, so a download that never reached the map still releases its slot.
                    if (isCurrentFile || cache.hasItem(uri) || isPending(uri)) {
                        cache.setStatus(uri, CacheState.CANCELLED);
                        // Only downloads counted here decrement foregroundCount; a cancellation
                        // merely observed through the map changes the status alone.
                        if (isCurrentFile || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.pritafen.animemusicpiano.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(uri) || isPending(uri)) {
                        // The downloader's message is forwarded when present; otherwise a bare
                        // error is broadcast.
                        cache.setStatus(uri, CacheState.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(uri, message);
                        }
                        else {
                            broadcastError();
                        }

                        if (isCurrentFile || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }

        void broadcastDownloading(String uri, String path) {
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
            intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Replies from AudioCacheUpdater carry the uri in EXTRA_KEY and the file path in EXTRA_PATH,
     * as set in FileDownloaderReceiver, not in EXTRA_FROM_URI and EXTRA_TO_PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The current map is not touched here because the download was recorded in another
            // cache file's map; only autoplay, the pending set and the foreground count are
            // handled.
            if ("com.pritafen.animemusicpiano.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);

                    // Autoplay arrives through the copied extras, and is false when
                    // FileDownloaderReceiver already played it for the current map.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    boolean updateForeground = false;
                    // Checked before removal, as in the DOWNLOADED branch of
                    // FileDownloaderReceiver.
                    if (isPending(uri)) {
                        updateForeground = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(uri, path);

                    if (updateForeground) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.pritafen.animemusicpiano.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                // Cancellation and error are handled only for uris still pending, so the count is
                // never decremented twice for one download.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.pritafen.animemusicpiano.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

        /**
         * Sends the same BROADCAST_DOWNLOADED action and extras as the outer broadcastDownloaded,
         * so listeners cannot tell which path recorded the download.
         */
        void broadcastDownloaded(String uri, String path) {
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
            intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Extra keys shared with the helper services and with broadcast listeners; the values must
     * match on both sides of every intent.
     */
    public static final String EXTRA_FILENAME = "com.pritafen.animemusicpiano.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.pritafen.animemusicpiano.extra.MERGE_AND_DELETE";
    public static final String EXTRA_FILE = "com.pritafen.animemusicpiano.extra.FILE";
    public static final String EXTRA_STATUS = "com.pritafen.animemusicpiano.extra.STATUS";
    public static final String EXTRA_FROM_URI = "com.pritafen.animemusicpiano.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.pritafen.animemusicpiano.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.pritafen.animemusicpiano.extra.ACCEPT_HEADER";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.pritafen.animemusicpiano.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.pritafen.animemusicpiano.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_AUTOPLAY = "com.pritafen.animemusicpiano.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.pritafen.animemusicpiano.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_TIMESTAMP = "com.pritafen.animemusicpiano.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "com.pritafen.animemusicpiano.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pritafen.animemusicpiano.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_KEY = "com.pritafen.animemusicpiano.extra.KEY";
    public static final String EXTRA_PATH = "com.pritafen.animemusicpiano.extra.PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.pritafen.animemusicpiano.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.pritafen.animemusicpiano.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.pritafen.animemusicpiano.extra.TOTAL_BYTES";

    /**
     * Actions accepted by onStartCommand; any other action falls through every branch and is
     * ignored.
     */
    public static final String ACTION_START = "com.pritafen.animemusicpiano.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.pritafen.animemusicpiano.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.pritafen.animemusicpiano.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.pritafen.animemusicpiano.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.pritafen.animemusicpiano.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.pritafen.animemusicpiano.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends to its listeners.
     */
    public static final String BROADCAST_SAVED = "com.pritafen.animemusicpiano.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.pritafen.animemusicpiano.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.pritafen.animemusicpiano.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.pritafen.animemusicpiano.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.pritafen.animemusicpiano.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADING = "com.pritafen.animemusicpiano.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.pritafen.animemusicpiano.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_STATUS_CHANGE = "com.pritafen.animemusicpiano.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "com.pritafen.animemusicpiano.AudioCache.broadcast.ERROR";

    /**
     * Preferences file that holds the not-found flags written by markNotFound.
     */
    public static final String SHARED_PREFERENCES = "AudioCacheService";
    /**
     * Prefix put before a cache file name to form its not-found flag key.
     */
    private static final String PREFERENCE_NOTFOUND_KEY = "notfound_";
}
