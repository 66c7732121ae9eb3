package com.pritafen.animemusicpiano;

import android.widget.Toast;

final class Radio250126$18 implements Runnable {
    final Radio250126 radio;

    Radio250126$18(Radio250126 radio250126SNS) {
        radio = radio250126SNS;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Closes dialog 3 and shows a long toast instead of the track info dialog.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
