package com.pritafen.animemusicpiano;

/**
 * Receives the tags of a file from {@link AssetTrackInfoTask} or {@link StreamTrackInfoTask}; null
 * when the file has no tag or could not be read.
 */
interface LoadCallback {
    /**
     * Implementations must accept null.
     */
    void onTrackInfoLoaded(TrackTags tags);
}
