package com.garnotec.ruqyahsyariyyahfullmp3;

import android.os.AsyncTask;

/**
 * Common supertype of the background tasks that read a track's info for the info dialog.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
