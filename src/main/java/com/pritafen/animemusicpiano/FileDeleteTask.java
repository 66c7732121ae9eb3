package com.pritafen.animemusicpiano;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports on the main thread whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths given, the result is true.
        boolean success = true;
        for (String path : paths) {
            // &= evaluates both sides, so every path is tried even after an earlier delete fails.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
