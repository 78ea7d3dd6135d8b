/*
 * Runnable that removes dialog 3 from the owning Audio208553 and shows a long
 * unable_to_get_track_info toast. No field is changed.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.widget.Toast;

final class Audio208553_MissingTrackInfoRunnable implements Runnable {
	final Audio208553 audio;

	Audio208553_MissingTrackInfoRunnable(final Audio208553 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
