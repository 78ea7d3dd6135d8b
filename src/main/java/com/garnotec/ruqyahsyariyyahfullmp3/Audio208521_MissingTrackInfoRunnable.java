package com.garnotec.ruqyahsyariyyahfullmp3;

import android.widget.Toast;

/**
 * Failure path that closes the progress dialog and shows a toast in place of the track info
 * dialog.
 */
final class Audio208521_MissingTrackInfoRunnable implements Runnable
{
    final Audio208521 activity;

    Audio208521_MissingTrackInfoRunnable(Audio208521 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio208521.DIALOG_GET_TRACK_INFO); // progress dialog
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
