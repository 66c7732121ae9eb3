package com.pritafen.animemusicpiano;

final class Radio250129$16 implements LoadCallback {

    final Radio250129 radio;

    final AudioItem item;

    Radio250129$16(Radio250129 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackTags info) {
        // Close progress dialog 3 before showing dialog 2 with the result.
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, showing only the item's own title and description
        // with the other fields blank.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared, since this loader gives no shoutcast value.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoDisplay();
        radio.showDialog(2);
    }
}
