package com.pritafen.animemusicpiano;

/**
 * On track info arrival, closes dialog 3 and fills the track info fields before showing dialog 2.
 */
final class Radio250128$16 implements LoadCallback {

	final Radio250128 radio;
	final AudioItem   item;

	Radio250128$16( Radio250128 radio, AudioItem item ){
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded( TrackTags trackInfo ){
		radio.removeDialog( 3 );
		Radio250128.access$5200( radio );
		radio.trackInfoTitle = item.title;
		if( null != trackInfo ){
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			// Empty strings rather than null keep the dialog fields displayable when no info came
			// back.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio250128.access$5000( radio );
		radio.showingTrackInfo = true;
		Radio250128.access$5400( radio );
		// Fields must be filled before showDialog so dialog 2 shows this item rather than the
		// previous one.
		radio.showDialog( 2 );
		return;
	}
}
