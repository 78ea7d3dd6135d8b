/*
 * Runnable that removes DIALOG_PROGRESS from the owning Audio208561 and shows a long
 * unable_to_get_track_info toast. The track info fields keep their old values.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.widget.Toast;

final class Audio208561_MissingTrackInfoRunnable implements Runnable {

		final Audio208561 audio;
		
		Audio208561_MissingTrackInfoRunnable(final Audio208561 radioPlayer) {
			super();
			this.audio = radioPlayer;
		}
		
		@Override
		public final void run() {
			audio.removeDialog(Audio208561.DIALOG_PROGRESS);
			Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();									
		}
	}
