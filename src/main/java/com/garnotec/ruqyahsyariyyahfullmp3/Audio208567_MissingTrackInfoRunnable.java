/*
 * Runs after a failed track info lookup: it removes the waiting dialog and shows a long toast
 * saying the track info could not be obtained.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.widget.Toast;

final class Audio208567_MissingTrackInfoRunnable implements Runnable {
    
	final Audio208567 outer;
	
	Audio208567_MissingTrackInfoRunnable( Audio208567 _outer ) {
		
		this.outer = _outer;
	}
	
	// Error on Track meta-data lookup.
	@Override
	public final void run() {
    	
		outer.removeDialog( Audio208567.DIALOG_GETTING_TRACK_INFO );		
    	Toast toast = Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG );
    	toast.show();
	}
}
