package com.garnotec.ruqyahsyariyyahfullmp3;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio208545 owner;

	TrackInfoErrorTask(final Audio208545 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before telling the user the track info could not be fetched.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
