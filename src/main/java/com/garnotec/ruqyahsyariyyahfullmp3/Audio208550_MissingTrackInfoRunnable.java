/*
 * When run on the owning Audio208550, it removes GET_TRACK_INFO_DIALOG and shows a long
 * unable_to_get_track_info toast. No track info field changes.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows an error toast.
 */
final class Audio208550_MissingTrackInfoRunnable implements Runnable {
  final Audio208550 owner;

  Audio208550_MissingTrackInfoRunnable(Audio208550 owner) {
  	this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(Audio208550.GET_TRACK_INFO_DIALOG);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
