package com.pritafen.animemusicpiano;

final class Radio250126$15 implements HttpMetadataTask.ResultListener {
    final Radio250126 radio;
    final AudioItem item;

    Radio250126$15(Radio250126 radio250126, AudioItem audioItem) {
        radio = radio250126;
        item = audioItem;
    }

    @Override
    public final void onMetadataFetched(TrackInfo trackMetadata) {
        radio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onFetchFailed(String html, int errorCode) {
        // Only error codes -3 and -1 keep the stream address. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBad7Html = html;
        }
    }
}
