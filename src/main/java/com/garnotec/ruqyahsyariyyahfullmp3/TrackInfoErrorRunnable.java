/*
 * Closes dialog 3 on the activity and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.widget.Toast;

final
class TrackInfoErrorRunnable implements Runnable {
	final Audio208548 activity;

	TrackInfoErrorRunnable(final Audio208548 activity) {
		this.activity = activity;
	}

	@Override
	public
	void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
