/*
 * Marks a track as downloaded in a cache file while running as a foreground service. It uses the
 * map AudioCacheService holds under that name if there is one, otherwise reads the file or starts
 * an empty map. It then updates the record, writes the whole map back and replies by local
 * broadcast.
 */
package com.pritafen.animemusicpiano;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.pritafen.animemusicpiano.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * ACTION_SET_DOWNLOADED: records a finished download (EXTRA_KEY = uri, EXTRA_PATH) in a cache data
 * file that is not the current one (EXTRA_AUDIO_CACHE_FILENAME), saves that file and replies SAVED
 * with the request's extras, or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.pritafen.animemusicpiano.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.pritafen.animemusicpiano.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.pritafen.animemusicpiano.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String action = BROADCAST_SAVED;
        File file = getFileStreamPath(filename);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A map read or created here is not stored with putCacheMap, so the next request
                // reads the file again.
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // The file name, downloaded flag and DOWNLOADED state are set in that order; the first
            // call creates the record, possibly evicting the oldest one and its file.
            map.setFilePath(uri, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            map.setDownloaded(uri, true);
            map.setStatus(uri, CacheState.DOWNLOADED);
            map.writeTo(file);
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply copies every request extra, so the receiver gets the uri, path and filename
        // back.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
