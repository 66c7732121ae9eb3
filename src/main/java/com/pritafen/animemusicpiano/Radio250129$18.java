package com.pritafen.animemusicpiano;

import android.widget.Toast;

final class Radio250129$18 implements Runnable {

    final Radio250129 radio;

    Radio250129$18(Radio250129 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Drop the progress dialog before telling the user the lookup failed.
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                1).show();
    }
}
