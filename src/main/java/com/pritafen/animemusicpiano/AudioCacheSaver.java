/*
 * Handles each save request in turn: it writes the in-memory map that AudioCacheService holds
 * under the given name to the file of that name in the private files folder, then replies by local
 * broadcast with only the filename.
 */
package com.pritafen.animemusicpiano;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map stored under EXTRA_FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files folder and replies SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.pritafen.animemusicpiano.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.pritafen.animemusicpiano.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification on channel audio_cache stays up for as long as the service exists; an
        // IntentService stops itself once its queue is empty.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = BROADCAST_SAVED;
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        try {
            // A name with no stored map becomes an IOException, so it ends in the same ERROR reply
            // as a failed write.
            if (map == null) {
                throw new IOException("No cache map for " + filename);
            }
            map.writeTo(getFileStreamPath(filename));
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
