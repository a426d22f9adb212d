/*
 * Removes the owner's dialog 3 and shows a long toast with the unable-to-get-track-info message,
 * on the UI thread.
 */
package com.lannerel.lilxan;

import android.widget.Toast;

final class Audio498454_TrackInfoError implements Runnable {
  final Audio498454 owner;

  Audio498454_TrackInfoError(Audio498454 audio) {
    this.owner = audio;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
