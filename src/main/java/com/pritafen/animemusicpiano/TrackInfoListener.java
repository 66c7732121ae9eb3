package com.pritafen.animemusicpiano;

/**
 * Receives a station's status from {@link HttpMetadataTask}; {@link TrackInfo#empty()} when it
 * could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
