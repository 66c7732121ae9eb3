/*
 * Handles each load request in turn: it resolves the named file in the app's private files folder,
 * parses it into a map stored in AudioCacheService, and reports the outcome by a local broadcast
 * that carries the filename back.
 */
package com.pritafen.animemusicpiano;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache data file EXTRA_FILENAME from the app's files folder, stores the map with
 * AudioCacheService.putCacheMap and replies LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.pritafen.animemusicpiano.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.pritafen.animemusicpiano.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.pritafen.animemusicpiano.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = BROADCAST_LOADED;
        File file = getFileStreamPath(filename);
        // A missing file gets its own reply, so the receiver can tell it apart from a file that
        // failed to parse.
        if (!file.exists()) {
            action = BROADCAST_FILE_NOT_FOUND;
        }
        else {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(file));
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The request's merge-and-delete flag is echoed, false when absent, so the receiver can
        // act on it without keeping the request.
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
