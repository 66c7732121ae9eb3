package com.pritafen.animemusicpiano;

/**
 * Listener for metadata resolution of one item; it handles errors and resolved items.
 */
final class Audio464191$16 implements HttpMetadataTask.ResultListener {
    final Audio464191 this$0;
    final AudioItem val$item;

    @Override // com.pritafen.animemusicpiano.HttpMetadataTask.ResultListener
    public final void onResolveError(String badHtml, int errorCode) {
        // Keeps the HTML only for error codes -3 and -1; other errors leave lastBadHtml as it was.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = badHtml;
        }
    }

    Audio464191$16(Audio464191 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override // com.pritafen.animemusicpiano.HttpMetadataTask.ResultListener
    public final void onItemResolved(StationSong stationSong) {
        Audio464191.access$3300(this.this$0, this.val$item, stationSong);
    }
}
