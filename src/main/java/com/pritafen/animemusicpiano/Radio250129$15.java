package com.pritafen.animemusicpiano;

/**
 * Stores the stream URI when its status page fails so it is not fetched again; successful results
 * are shown at once.
 */
final class Radio250129$15 implements HttpMetadataTask.ResultListener {

    final Radio250129 radio;

    final AudioItem item;

    Radio250129$15(Radio250129 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(final TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onFetchFailed(final String badHtml, final int failureType) {
        // Only failure types -3 and -1 keep the URI; other failures leave lastBadHtml as it was.
        if (failureType == -3 || failureType == -1) {
            radio.lastBadHtml = badHtml;
        }
    }
}
