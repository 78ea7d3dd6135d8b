/*
 * Closes the getting-info dialog on the Audio208568 screen and shows a long toast saying track
 * info could not be obtained.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
    final Audio208568 audio;
    
    TrackInfoErrorToast(Audio208568 audio)
    {
        this.audio = audio;
    }
    
    @Override
    public final void run()
    {
        this.audio.removeDialog(Audio208568.DIALOG_GETTING_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
