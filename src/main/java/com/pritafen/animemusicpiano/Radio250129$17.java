package com.pritafen.animemusicpiano;

final class Radio250129$17 implements Runnable {

    final Radio250129 radio;

    final AudioItem item;

    Radio250129$17(Radio250129 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Fallback with no lookup data: the dialog shows the item's title and description only.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        // Display is refreshed before the fields are reset; prepareTrackInfoFields below works on
        // the new values.
        radio.updateTrackInfoDisplay();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
