package com.pritafen.animemusicpiano;

/**
 * Forwards metadata results for one audio item to the owning Radio250127.
 */
final class MetadataResultListener implements HttpMetadataTask.ResultListener {

    final Radio250127 owner;

    final AudioItem item;

    MetadataResultListener(Radio250127 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(TrackInfo trackInfo) {
        owner.showTrackInfo(item,trackInfo);
    }

    @Override
    public final void onFetchFailed(String badHtml, int failureType) {
        // For a failed HTTP status or a bad page the stream address is kept on the owner; other
        // failures are dropped without notice.
        if (failureType == HttpMetadataTask.FAILURE_HTTP_STATUS ||
                failureType == HttpMetadataTask.FAILURE_BAD_PAGE) {
            owner.lastBadHtml = badHtml;
        }
    }
}
