package com.pritafen.animemusicpiano;

final class Radio250125$16
        implements LoadCallback
{

    Radio250125$16(Radio250125 radio250125, AudioItem audioitem)
    {
        radio = radio250125;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo)
    {
        // Closes the waiting dialog before showing the track-info dialog.
        radio.removeDialog(3);
        Radio250125.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked so no values
        // from the previous track remain.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio250125.access$5000(radio);
        // Set before showDialog so the activity knows track info is on screen.
        radio.showingTrackInfo = true;
        Radio250125.access$5400(radio);
        radio.showDialog(2);
    }

    final Radio250125 radio;
    final AudioItem item;
}
