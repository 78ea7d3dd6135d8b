package com.garnotec.ruqyahsyariyyahfullmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
final class Audio208544_MissingTrackInfoRunnable implements Runnable {
	final Audio208544 audio_id208544;  

	Audio208544_MissingTrackInfoRunnable(Audio208544 audio_id208544) {
		this.audio_id208544 = audio_id208544;
	}  

	@Override
	public final void run() {
		audio_id208544.removeDialog(Audio208544.DIALOG_GET_TRACKINFO);
		// The activity serves as the Toast context, so this must run on its UI thread.
		Toast.makeText(audio_id208544, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
