package com.pritafen.animemusicpiano;

final class Radio250126$17 implements Runnable {
    final Radio250126 radio;
    final AudioItem item;

    Radio250126$17(Radio250126 radio250126SNS, AudioItem audioItem) {
        radio = radio250126SNS;
        item = audioItem;
    }

    @Override
    public final void run() {
        // This shows the same dialog as the loaded case but without track info, using only the
        // item's own title and description.
        radio.removeDialog(3);
        radio.stopTitleRenderingTask();
        radio.startTitleRenderingTask();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields are filled before the task is posted so that it renders the values set here.
        radio.runOnUiThreadFixException(radio.titleRenderingTask);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
