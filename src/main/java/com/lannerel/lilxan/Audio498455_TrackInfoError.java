/*
 * Removes the owner's dialog 3 and shows a long toast with the unable-to-get-track-info message;
 * run it on the UI thread.
 */
package com.lannerel.lilxan;

import android.widget.Toast;

final class Audio498455_TrackInfoError implements Runnable {
    final Audio498454 owner;

    Audio498455_TrackInfoError(final Audio498454 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
