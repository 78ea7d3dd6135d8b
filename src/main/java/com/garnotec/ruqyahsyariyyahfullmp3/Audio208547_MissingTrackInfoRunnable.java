/*
 * Runnable that closes dialog 3 on the owning Audio208547 and shows a long toast with the
 * unable_to_get_track_info string. The track info fields are left unchanged.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.widget.Toast;

final class Audio208547_MissingTrackInfoRunnable implements Runnable {
	final Audio208547 owner;
	Audio208547_MissingTrackInfoRunnable(Audio208547 activity) {
		super();
		owner = activity;
	}
	
	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
