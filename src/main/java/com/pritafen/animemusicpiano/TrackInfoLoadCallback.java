/*
 * Callback for when tags for an AudioItem load. It closes dialog 3 and stops the fetch. It then
 * copies the item's title and description and the tags' artist, album and year into the owner's
 * fields, and opens dialog 2.
 */
package com.pritafen.animemusicpiano;

final class TrackInfoLoadCallback implements LoadCallback {

    final Radio250127 owner;

    final AudioItem item;

    TrackInfoLoadCallback(Radio250127 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackTags tags) {
        owner.removeDialog(3);
        owner.stopGettingTrackInfo();
        owner.trackInfoTitle = item.title;
        // Null tags leave artist, album and year empty, as in the empty-info path.
        if (tags != null) {
            owner.trackInfoArtist = tags.artist;
            owner.trackInfoAlbum = tags.album;
            owner.trackInfoYear = tags.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showCurrentlyPlayingMetadata();
        owner.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are filled, whereas EmptyTrackInfoRunnable
        // prepares it before.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
