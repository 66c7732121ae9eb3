/*
 * Runnable for a failed track-info request: it closes the owner's dialog 3 and shows a long toast
 * saying the track info could not be fetched.
 */
package com.pritafen.animemusicpiano;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio250127 owner;

    TrackInfoErrorRunnable(Radio250127 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        android.widget.Toast
                .makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG)
                .show();
    }
}
