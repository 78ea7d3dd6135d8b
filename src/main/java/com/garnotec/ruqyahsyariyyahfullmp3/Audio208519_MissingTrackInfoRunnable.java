package com.garnotec.ruqyahsyariyyahfullmp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched. No info dialog is shown.
 */
final class Audio208519_MissingTrackInfoRunnable implements Runnable {
	final Audio208519 activity;
	
	Audio208519_MissingTrackInfoRunnable(Audio208519 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(Audio208519.DIALOG_GET_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
