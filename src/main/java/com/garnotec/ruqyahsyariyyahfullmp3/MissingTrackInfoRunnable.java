package com.garnotec.ruqyahsyariyyahfullmp3;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast when there is no track to get info for.
 */
final class MissingTrackInfoRunnable implements Runnable {
	final Audio208515 owner;

	MissingTrackInfoRunnable(Audio208515 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// removeDialog also drops the dialog's saved state, so a later showDialog(3) builds it
		// anew.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
