package com.pritafen.animemusicpiano;

/**
 * The cache record of one track (keyed by its uri in AudioCacheMap). fileName is the name of the
 * downloaded file inside the cache folder; AudioCacheService.getFilePath(fileName) gives its path.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int progress;

    /**
     * Starts in state NONE, not downloaded, with progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies every field, so changing the copy leaves the stored record unchanged.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
