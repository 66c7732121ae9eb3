package com.pritafen.animemusicpiano;

final class Radio250125$17
        implements Runnable
{

    Radio250125$17(Radio250125 radio250125, AudioItem audioitem)
    {
        radio = radio250125;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback when no track info is available: shows the title and description only, with the
        // other fields blanked.
        radio.removeDialog(3);
        Radio250125.access$5200(radio);
        Radio250125.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio250125.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio250125 radio;
    final AudioItem item;
}
