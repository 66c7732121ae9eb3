package com.pritafen.animemusicpiano;

/** What a client holds of the bound AudioCacheService. */
public interface CacheBinding {
    /**
     * Called with the track's uri and its new cache state.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
