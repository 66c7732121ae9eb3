package com.pritafen.animemusicpiano;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Radio250128$18 implements Runnable {

	final Radio250128 radio;

	Radio250128$18( Radio250128 radio ){
		this.radio = radio;
	}
	
	@Override
	public final void run(){
		radio.removeDialog( 3 );
		Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
		return;
	}
}
