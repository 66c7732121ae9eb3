/*
 * Reads the tags of an asset: doInBackground opens the first descriptor's stream, parses it with
 * TrackTags.read and closes it in finally, and onPostExecute hands the result to the callback,
 * which gets null when reading failed with an IOException.
 */
package com.pritafen.animemusicpiano;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an audio file bundled in the APK.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {

    private final LoadCallback callback;

    AssetTrackInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(AssetFileDescriptor... files) {
        try {
            InputStream in = files[0].createInputStream();
            try {
                return TrackTags.read(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        callback.onTrackInfoLoaded(tags);
    }
}
