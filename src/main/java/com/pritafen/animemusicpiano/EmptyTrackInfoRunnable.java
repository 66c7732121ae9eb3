/*
 * Runnable for the case where no tag data is available for an AudioItem. It closes dialog 3, stops
 * the track-info fetch, fills the owner's fields with only the item's title and description,
 * blanks the rest, and opens dialog 2.
 */
package com.pritafen.animemusicpiano;

final class EmptyTrackInfoRunnable implements Runnable {

    final Radio250127 owner;

    final AudioItem item;

    EmptyTrackInfoRunnable(Radio250127 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopGettingTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showCurrentlyPlayingMetadata();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
