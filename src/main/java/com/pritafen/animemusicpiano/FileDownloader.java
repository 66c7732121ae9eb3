/*
 * Takes download requests as start intents, queues each on a single worker thread and streams the
 * response into a ".part" file beside the target path, renaming it into place only after the whole
 * body is read. A shared map of uris lets a later cancel intent flag a queued or running download,
 * which the worker checks before connecting and before each buffer write. A main-thread counter of
 * queued tasks decides when the service stops itself: each finished task decrements it through the
 * main handler, and the last one calls stopSelf. Each outcome is a local broadcast carrying a copy
 * of the request's extras.
 */
package com.pritafen.animemusicpiano;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a remote track into the cache folder (an intent with no action), one at a time, and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast, echoing the
 * request's extras. ACTION_CANCEL stops the download of EXTRA_FROM_URI.
 */
public class FileDownloader extends Service {
    public static final String ACTION_CANCEL = "com.pritafen.animemusicpiano.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.pritafen.animemusicpiano.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.pritafen.animemusicpiano.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.pritafen.animemusicpiano.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.pritafen.animemusicpiano.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.pritafen.animemusicpiano.FileDownloader.broadcast.ERROR";

    /** Uris waiting or downloading; the value turns true when a cancel arrives. */
    private final ConcurrentHashMap<String, Boolean> active = new ConcurrentHashMap<>();
    /**
     * One worker thread, so requests run in arrival order and only one downloads at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only touched on the main thread: incremented in onStartCommand and decremented in a runnable
     * posted to the main handler, so it needs no lock.
     */
    private int taskCount;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent, or one without a uri, is neither queued nor cancelled; it only reaches
        // the stop check below.
        String uri = intent != null ? intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI) : null;
        if (uri != null && ACTION_CANCEL.equals(intent.getAction())) {
            // replace sets the flag only when the uri is already waiting or downloading, so a
            // cancel for an unknown uri adds no entry.
            active.replace(uri, true);
        }
        else if (uri != null) {
            // A repeated request for the same uri resets its cancel flag to false and queues a
            // second task.
            active.put(uri, false);
            taskCount++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread after download returns, whatever its
                            // outcome; the task that brings the count to zero stops the service.
                            if (--taskCount == 0) {
                                stopSelf();
                            }
                        }
                    });
                }
            });
        }
        // Stops at once when nothing is queued, for example when a cancel arrives after every
        // download has ended.
        if (taskCount == 0) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow drops tasks that have not started yet, and those send no broadcast.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File file = new File(path);
        File part = new File(path + ".part");
        try {
            // A cancel that arrived while the request waited in the queue ends it before any
            // connection is made.
            if (Boolean.TRUE.equals(active.get(uri))) {
                send(reply(BROADCAST_CANCELLED, request));
                return;
            }
            // An existing target counts as done unless EXTRA_OVERWRITE asks for a fresh copy.
            if (file.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
                send(reply(BROADCAST_DOWNLOADED, request));
                return;
            }
            send(reply(BROADCAST_DOWNLOADING, request));
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any status other than 200, including 206, is reported as an error.
                if (code != HttpURLConnection.HTTP_OK) {
                    error(request, "HTTP " + code + " for " + uri);
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (type != null && unacceptable != null) {
                    for (String mimeType : unacceptable) {
                        // This is a prefix match, so a listed "text/html" also rejects "text/html;
                        // charset=UTF-8".
                        if (type.startsWith(mimeType)) {
                            error(request, "Unacceptable type " + type + " for " + uri);
                            return;
                        }
                    }
                }
                // getContentLength gives -1 when the server sends no length, and that -1 is passed
                // on as the total unchanged.
                long total = connection.getContentLength();
                long read = 0;
                // Because this starts at 0, the first buffer read always sends a progress
                // broadcast; after that, at most one goes out every 250 ms.
                long lastReport = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked before each write, so a cancel takes effect within one 8192-byte
                        // buffer and the partial file is deleted.
                        if (Boolean.TRUE.equals(active.get(uri))) {
                            out.close();
                            part.delete();
                            send(reply(BROADCAST_CANCELLED, request));
                            return;
                        }
                        out.write(buffer, 0, count);
                        read += count;
                        if (System.currentTimeMillis() - lastReport >= 250) {
                            lastReport = System.currentTimeMillis();
                            Intent progress = reply(BROADCAST_PROGRESS, request);
                            progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, read);
                            progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                            send(progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // Writing to the ".part" file first means the target path never holds a partial
            // download, so the existence check above never mistakes a half-written file for a
            // finished one.
            if (!part.renameTo(file)) {
                error(request, "Unable to write " + path);
                return;
            }
            send(reply(BROADCAST_DOWNLOADED, request));
        } catch (IOException e) {
            // Removes whatever partial data was written before the exception.
            part.delete();
            error(request, e.toString());
        } finally {
            // Runs on every path, so a later request for the same uri starts with no cancel flag.
            active.remove(uri);
        }
    }

    private void error(Intent request, String message) {
        Intent intent = reply(BROADCAST_ERROR, request);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers match a reply to its request by
        // EXTRA_FROM_URI and EXTRA_TO_PATH.
        intent.putExtras(request.getExtras());
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
