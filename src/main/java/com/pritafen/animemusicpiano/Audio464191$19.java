package com.pritafen.animemusicpiano;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying the track info could not be loaded.
 */
final class Audio464191$19 implements Runnable {
    final Audio464191 this$0;

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio464191$19(Audio464191 audio) {
        this.this$0 = audio;
    }
}
