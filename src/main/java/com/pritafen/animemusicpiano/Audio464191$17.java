package com.pritafen.animemusicpiano;

/**
 * Fills the track info fields from the loaded data and shows dialog 2 after dismissing dialog 3.
 */
final class Audio464191$17 implements LoadCallback {
    final Audio464191 this$0;
    final AudioItem val$item;

    @Override // com.pritafen.animemusicpiano.LoadCallback
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio464191.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still shows the dialog, with the artist, album and year left blank.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio464191.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Called here after showingTrackInfo is set, whereas the Runnable variant calls it before
        // the fields are filled.
        Audio464191.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }

    Audio464191$17(Audio464191 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }
}
