/*
 * Drives SoundboardService as Android would, by starting it with intents whose action is the
 * soundboard prefix plus a name such as PLAY or STOP. send settles the main looper and returns the
 * one instance that Start keeps, so every call in a test reaches the same service. The media
 * player shadow reports each source as two seconds long. Before each test, the URL action loads
 * tone1.ogg. playFor advances the main looper's clock, which moves the playback position.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The soundboard service, driven by its intents as Android delivers them; every sound runs two seconds. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void loadTheSound() throws Exception {
        // Every source reports a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        send("URL", Uri.parse("audio/tone1.ogg"));
    }

    private SoundboardService send(String action, Uri data) throws Exception {
        // For example, send("PLAY") starts the service with the action
        // "com.garnotec.ruqyahsyariyyahfullmp3.soundboard.action.PLAY".
        context.startService(new Intent("com.garnotec.ruqyahsyariyyahfullmp3.soundboard.action." + action, data,
                context, SoundboardService.class));
        Start.settle();
        return Start.service(SoundboardService.class);
    }

    private SoundboardService send(String action) throws Exception {
        return send(action, null);
    }

    private static void playFor(int ms) {
        // Idling the main looper for this long advances the shadow clock, so a playing sound's
        // position grows by ms.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aLoadedSoundPlaysAndPlayingItAgainStartsItOver() throws Exception {
        Start.launch();
        SoundboardService service = send("PLAY");
        // Some broadcast must carry the state "Playing"; earlier broadcasts in the list may carry
        // other states.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(intent -> "Playing".equals(
                        intent.getStringExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.STATE"))));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("tone1.ogg (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        playFor(800);
        // After 800 ms of looper time, the position reads exactly 800.
        assertEquals(800, service.getPosition());
        send("PLAY");
        assertTrue(service.isPlaying());
        // PLAY on a playing sound starts it over, so the position is back at 0.
        assertEquals(0, service.getPosition());

        send("STOP");
        assertTrue(service.isStopped());
    }

    @Test
    public void pauseIfPlayingPausesOnlyAPlayingSound() throws Exception {
        SoundboardService service = send("PAUSE_IF_PLAYING");
        // PAUSE_IF_PLAYING on a loaded but stopped sound leaves it stopped.
        assertTrue(service.isStopped());

        send("PLAY");
        send("PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
    }

    @Test
    public void playIfPausedResumesOnlyAPausedSound() throws Exception {
        SoundboardService service = send("PLAY_IF_PAUSED");
        assertTrue(service.isStopped());

        send("PLAY");
        playFor(800);
        send("PLAY_IF_PAUSED");
        // On a playing sound, PLAY_IF_PAUSED does nothing: the position stays at 800, so the sound
        // was not restarted.
        assertEquals(800, service.getPosition());

        send("PAUSE");
        send("PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        // Resuming continues from the paused position 800, not from 0; no looper time has passed,
        // so the position has not moved.
        assertEquals(800, service.getPosition());
    }
}
