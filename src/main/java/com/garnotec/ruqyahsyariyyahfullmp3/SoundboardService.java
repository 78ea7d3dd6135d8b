/*
 * Runs AudioService for short sound clips. Its own action strings map onto the inherited play,
 * pause, skip, stop and rewind calls. A play request during playback restarts the clip from the
 * start. The progress, error, queue, pause, resume and stop hooks are left empty, so none of that
 * is tracked. When the player is prepared the service marks itself Playing, updates the
 * notification and moves to the foreground.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    /* package-local */ final void play(Intent intent) {
        // If already playing - attempt to seek to the start of the sound
        if (playbackState == PlaybackState.Playing && player != null && player.supports(Capability.SEEK_TO)) {
            // The seek happens only when the player reports SEEK_TO support. It runs before
            // super.play, so a repeated tap restarts the clip from zero.
            player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    /* package-local */ final int getStartMode() {
        // Fixed values handed to AudioService; this class never reads them itself.
        return 1;
    }

    @Override
    /* package-local */ final int getStopMode() {
        return 2;
    }

    @Override
    protected final void onPlaybackProgress (String id, long progress) {
        // Soundboard service does not track / persist playback progress
    }

    @Override
    protected final void onPlaybackError(String id) {
        // Soundboard service does not track / persist playback errors
    }

    @Override
    protected final void onQueueChanged() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackResumed() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    public final String getPlayAction() {
        // The same string must be sent in the Intent action, since onStartCommand matches actions
        // by equals.
        return "com.garnotec.ruqyahsyariyyahfullmp3.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.garnotec.ruqyahsyariyyahfullmp3.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.garnotec.ruqyahsyariyyahfullmp3.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.garnotec.ruqyahsyariyyahfullmp3.soundboard.action.SKIP";
    }

    @Override
    public final String getPrevAction() {
        return "com.garnotec.ruqyahsyariyyahfullmp3.soundboard.action.REWIND";
    }

    @Override
    /* package-local */ final void resetPlaybackState() {
        // Focus is only touched when it is not already IDLE and a manager exists. State becomes
        // IDLE only if requestFocus(3) returns true, so a refused request leaves focusState
        // unchanged for a later call.
        if (focusState != FocusState.IDLE && focusManager != null) {
            if (focusManager.requestFocus(3)) {
                focusState = FocusState.IDLE;
            };
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this instance so bound clients can call the service directly.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set before the notification text so that the title shows the playing label,
        // and the service then enters the foreground.
        setState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        startForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent dispatches nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPrevAction().equals(action)) {
                rewind();
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.garnotec.ruqyahsyariyyahfullmp3.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start intent arrives.
        return Service.START_NOT_STICKY;
    }

}
