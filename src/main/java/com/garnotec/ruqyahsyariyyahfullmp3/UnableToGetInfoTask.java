/*
 * Runnable that removes dialog 3 on the Audio208542 instance and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
    final Audio208542 audio;
    UnableToGetInfoTask(Audio208542 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
