/*
 * Reads the tags of a remote or local audio file on a background thread and hands the result, or
 * null, to a LoadCallback on the main thread once the look-up finishes.
 */
package com.pritafen.animemusicpiano;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the tags of an audio file given by its address.
 */
final class StreamTrackInfoTask extends TrackInfoTask<String, TrackTags> {

    private final LoadCallback callback;

    StreamTrackInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackTags doInBackground(String... uris) {
        try {
            // Only the first address is used; the stream is closed whether or not the tags are
            // read.
            InputStream in = new URL(uris[0]).openStream();
            try {
                return TrackTags.read(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A failed read yields null, the same result as a file without tags.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackTags tags) {
        // AsyncTask calls this on the main thread, and never for a cancelled task.
        callback.onTrackInfoLoaded(tags);
    }
}
