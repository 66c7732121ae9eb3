package com.pritafen.animemusicpiano;

final class Radio250126$16 implements LoadCallback {
    final Radio250126 radio;
    final AudioItem item;

    Radio250126$16(Radio250126 radio250126SNS, AudioItem audioItem) {
        radio = radio250126SNS;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackTags trackInfo) {
        // Dismisses dialog 3 and restarts title rendering before dialog 2 is shown with the new
        // fields.
        radio.removeDialog(3);
        radio.stopTitleRenderingTask();
        if (trackInfo != null) {
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.runOnUiThreadFixException(radio.titleRenderingTask);
        radio.showingTrackInfo = true;
        radio.startTitleRenderingTask();
        radio.showDialog(2);
    }
}
