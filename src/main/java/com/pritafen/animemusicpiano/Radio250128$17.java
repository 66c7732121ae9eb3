package com.pritafen.animemusicpiano;

/**
 * Shows dialog 2 with only the item's own title and description, the other fields blanked.
 */
final class Radio250128$17 implements Runnable {

	final Radio250128 radio;
	final AudioItem   item;

	Radio250128$17( Radio250128 radio, AudioItem item ){
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run(){
		radio.removeDialog( 3 );
		Radio250128.access$5200( radio );
		Radio250128.access$5400( radio );
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio250128.access$5000( radio );
		radio.showingTrackInfo = true;
		// Fields are set first so dialog 2 reads this item's values.
		radio.showDialog( 2 );
		return;
	}
}
