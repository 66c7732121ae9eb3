package com.pritafen.animemusicpiano;

import android.widget.Toast;

final class Radio250125$18
        implements Runnable
{

    Radio250125$18(Radio250125 radio250125)
    {
        radio = radio250125;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; the waiting dialog is closed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio250125 radio;
}
