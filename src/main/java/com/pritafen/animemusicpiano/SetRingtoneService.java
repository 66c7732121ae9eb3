package com.pritafen.animemusicpiano;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to shared storage, adds it to the media store and makes it the default ringtone,
 * notification or alarm sound. The outcome is shown as a toast and broadcast as RINGTONE_SET or
 * ERROR. Callers refuse live streams before starting it.
 */
public class SetRingtoneService extends IntentService {
    private static final String ACTION_RINGTONE_SET = "com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.pritafen.animemusicpiano.SetRingtoneService.ERROR";

    private static final String EXTRA_AUDIO_ITEM = "com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.pritafen.animemusicpiano.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.pritafen.animemusicpiano.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without a type sets the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String label = getString(getTypeLabel(type));

        try {
            Uri uri = addToMediaStore(item, folder, type);
            // Only runs after the copy and the media-store insert succeeded, so the default never
            // points at a missing entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            report(ACTION_RINGTONE_SET, getString(R.string.ringtone_set, item.title, label));
        } catch (IOException e) {
            report(ACTION_ERROR, getString(R.string.unable_to_set_sound, item.title, label));
        }
    }

    private int getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }

    private String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** Opens the bundled asset, or the track's address (a remote or local file). */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are addressed relative to the asset root; a null or empty folder means the
            // track sits at the root.
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Copies the track into the shared folder of its type and adds it to the media store, flagged
     * as that type. From Android Q on, the media store makes the file and the copy is written
     * through it; before, the file is written first and its path given to the media store.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        InputStream in = openAudio(item, folder);
        // The file keeps the name of the last path segment. Its extension decides the MIME type,
        // which is null for an unknown extension.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String dirName = getDirectoryName(type);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of the three flags is true, matching the folder chosen by getDirectoryName.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri uri;
        // From Q on, RELATIVE_PATH puts the file in the shared folder and the app needs no direct
        // path. Before Q, the file is written first and its DATA path is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                // Closed here because copy, which closes it otherwise, is never reached.
                in.close();
                throw new IOException("Media store refused " + name);
            }
            copy(in, getContentResolver().openOutputStream(uri));
        } else {
            // Any result of mkdirs is fine as long as the folder exists; otherwise
            // FileOutputStream throws IOException.
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Media store refused " + file);
            }
        }
        return uri;
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed even when a read or write fails. Callers hand over ownership of
        // both.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** Tells the user on the main thread and broadcasts the outcome to the screens. */
    private void report(String action, final String message) {
        // Toasts need a Looper thread; this runs on the worker thread, so the toast is posted to
        // the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });

        // Local broadcast, seen only by receivers inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
