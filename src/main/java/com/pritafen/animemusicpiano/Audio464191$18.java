package com.pritafen.animemusicpiano;

/**
 * Fallback that shows the dialog with only the item's title and description once dialog 3 is
 * dismissed.
 */
final class Audio464191$18 implements Runnable {
    final Audio464191 this$0;
    final AudioItem val$item;

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Audio464191.access$5300(this.this$0);
        Audio464191.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio464191.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    Audio464191$18(Audio464191 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }
}
