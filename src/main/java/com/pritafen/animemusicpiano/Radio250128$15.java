package com.pritafen.animemusicpiano;

/**
 * Forwards fetched metadata for the given item to the radio and keeps the address of a failed
 * fetch.
 */
final class Radio250128$15 implements HttpMetadataTask.ResultListener {

	final Radio250128 radio;
	final AudioItem   item;

	Radio250128$15( Radio250128 radio, AudioItem item ){
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataFetched( TrackInfo result ){
		Radio250128.access$3100( radio, item, result );
	}
	
	@Override
	public final void onFetchFailed( String html, int statusCode ){
		// Keep the stream address if the fetch failed or the data was bad
		if ( (statusCode == -3) || (statusCode == -1) ) {
			radio.lastBadHtml = html;
		}
	}
}
