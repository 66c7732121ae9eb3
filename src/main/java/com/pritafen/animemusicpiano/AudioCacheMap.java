/*
 * Holds per-track cache records (state, downloaded flag, file name, progress) in insertion order,
 * with record access synchronized on the map. Setters go through item(), which creates a missing
 * record and, at capacity, evicts the oldest one and deletes its file; they then notify the status
 * listener. writeTo and readFrom move the records to and from the binary file that
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater handle.
 */
package com.pritafen.animemusicpiano;

import android.net.Uri;

import com.pritafen.animemusicpiano.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache data file, keyed by track uri. When more than capacity tracks are
 * recorded, the oldest record is dropped and its downloaded file deleted.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean deleted);
    }

    /**
     * Capacity 0: item() only evicts from a non-empty map, so this map still accepts one record
     * and replaces it on each new uri.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** The folder of the downloaded files, set when AudioCacheService starts. */
    static String cacheDirectory;

    private final int capacity;
    /**
     * Insertion-ordered, and updating an existing uri keeps its place, so the first entry is the
     * one recorded earliest, not the one used least recently.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    CacheBinding.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            // Example with capacity 2 holding A then B: a new uri C removes A, deletes A's file
            // only if A was downloaded, reports the result to deleteListener, then appends C.
            if (!items.isEmpty() && items.size() >= capacity) {
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = eldest.next();
                eldest.remove();
                if (entry.getValue().downloaded) {
                    String path = getFilePath(entry.getValue());
                    boolean deleted = new File(path).delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(entry.getKey(), path, deleted);
                    }
                }
            }
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Called after the lock is released, so the listener runs without the map's lock held.
     */
    private void changed(String uri, CacheState state) {
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    public void setStatus(String uri, CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        changed(uri, state);
    }

    public void setDownloaded(String uri, boolean downloaded) {
        CacheState state;
        synchronized (this) {
            CacheItem item = item(uri);
            item.downloaded = downloaded;
            // The listener receives the record's current state, not the downloaded flag.
            state = item.state;
        }
        changed(uri, state);
    }

    public void setProgress(String uri, int progress) {
        CacheState state;
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = progress;
            state = item.state;
        }
        changed(uri, state);
    }

    public void setProgressStatus(String uri, int progress, CacheState state) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = progress;
            item.state = state;
        }
        changed(uri, state);
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    private String getFilePath(CacheItem item) {
        // A record with no file name yields the empty string rather than the bare cache folder.
        return item.fileName.length() > 0 ? new File(cacheDirectory, item.fileName).getPath() : "";
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? getFilePath(item) : "";
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gives CacheItem.empty(); a stored record is returned through copy(), not
        // as the stored object.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheState.NONE;
    }

    /** A file in the cache folder named after the uri's last segment, made unique by the uri's hash. */
    public String generateFilePath(String uri) {
        // Example: a uri ending in /song.mp3 maps to cacheDirectory/<hex of
        // uri.hashCode()>_song.mp3, and a uri with no path segment uses audio as the name; two
        // uris with equal hash and last segment get the same path.
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(cacheDirectory, Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "audio")).getPath();
    }

    public synchronized void setFilePath(String uri, String path) {
        // Only the name is kept; getFilePath rebuilds the full path against cacheDirectory.
        item(uri).fileName = new File(path).getName();
    }

    /** Copies the other map's records into this one; the other map's record wins for the same uri. */
    public void mergeFrom(AudioCacheMap other) {
        // Records are copied under the other map's lock and added under this one, so the two locks
        // are never held together. putAll does not evict, so the result can exceed capacity;
        // existing uris keep their old position and no listener is called.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    synchronized void writeTo(File file) throws IOException {
        // Writing to a .tmp file and then renaming it leaves the previous file in place when a
        // write fails. Layout: record count, then per record the uri, state name, downloaded flag,
        // file name and progress.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(temp));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Reads fields in writeTo's order straight into items, bypassing item(), so nothing is evicted
     * even when the file holds more records than the default size. A truncated file ends in an
     * EOFException, and an unknown state name is rethrown as an IOException.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String uri = in.readUTF();
                item.state = CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }
}
