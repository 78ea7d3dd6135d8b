package com.garnotec.ruqyahsyariyyahfullmp3;

import android.widget.Toast;

final class Audio208522_MissingTrackInfoRunnable
    implements Runnable
{

    final Audio208522 activity;

    Audio208522_MissingTrackInfoRunnable(Audio208522 audio208522)
    {
        activity = audio208522;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is closed first, so the toast is not hidden behind it.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
