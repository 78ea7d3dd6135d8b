/*
 * Checks the first section's audio screen under Robolectric. Each test opens the launcher, taps
 * "Section 1" and then drives the new activity through its views and toolbar menu. Playback state
 * is read back from the AudioService that Start.service returns. The text, choose and menu
 * helpers, shared with AudioScreensTest, read labels and fire menu items. They settle the main
 * thread after each action, so the service and the screen agree before anything is asserted.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the first audio screen, opened from the launcher as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio208515Test {

    private final AudioService.PlaybackState paused = AudioService.PlaybackState.Paused;

    /**
     * Goes through the launcher on every call, so calling it twice yields a second, newly opened
     * screen rather than the same activity.
     */
    private static Activity openScreen() throws Exception {
        return Start.tap(Start.launch(), "Section 1");
    }

    @Test
    public void freshLaunchPlaysTheFirstTrack() throws Exception {
        Activity screen = openScreen();
        AudioService service = Start.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("First tone", AudioScreensTest.text(screen, R.id.track_title));
        // The foreground notification's text is expected to carry the track title followed by a
        // playing suffix.
        assertEquals("First tone (playing)", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentText());
    }

    @Test
    public void stopStops() throws Exception {
        Activity screen = openScreen();
        AudioScreensTest.choose(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, Start.service(AudioService.class).getPlaybackState());
        assertEquals("No track", AudioScreensTest.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekingMovesThePosition() throws Exception {
        Activity screen = openScreen();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Ten right-arrow key presses on the seek bar are expected to move playback to 1000 ms,
        // which the current-time label shows as 0:01.
        for (int i = 0; i < 10; i++) {
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        // Settling lets the seek reach the service before its position is read.
        Start.settle();
        assertEquals(1000, Start.service(AudioService.class).getPosition());
        assertEquals("0:01", AudioScreensTest.text(screen, R.id.time_current));
    }

    @Test
    public void repeatAndShuffleShowCheckedAndStayAfterReopening() throws Exception {
        Activity screen = openScreen();
        AudioScreensTest.choose(screen, R.id.repeat_mode_all);
        AudioScreensTest.choose(screen, R.id.shuffle_mode_on);
        assertTrue(AudioScreensTest.menu(screen).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(AudioScreensTest.menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Start.service(AudioService.class).getRepeatMode());

        // Reopened from the launcher, the new screen must show both choices still checked, so they
        // outlive the first activity.
        Activity again = openScreen();
        assertTrue(AudioScreensTest.menu(again).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(AudioScreensTest.menu(again).findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        Activity screen = openScreen();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The Up arrow has no id of its own here; it is found as an ImageButton child of the
        // toolbar and clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Up must both start the launcher and finish this screen.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void optionsMenuOpensPreferences() throws Exception {
        Activity screen = openScreen();
        AudioScreensTest.choose(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
