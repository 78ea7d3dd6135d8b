package com.garnotec.ruqyahsyariyyahfullmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The basic jobs of every audio screen, opened from the launcher as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { "Section 1", "First tone", "Second tone" },
        });
    }

    private final String title;
    private final String first;
    private final String second;

    public AudioScreensTest(String title, String first, String second) {
        this.title = title;
        this.first = first;
        this.second = second;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensListsPlaysPausesAndMoves() throws Exception {
        Activity screen = Start.tap(Start.launch(), title);
        assertEquals(title, ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        String shown = Start.texts(screen);
        assertTrue(shown, shown.contains(first + "\n") && shown.contains(second + "\n"));

        Start.tap(screen, second);
        AudioService service = Start.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(second, text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("0:01", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        Start.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());

        screen.findViewById(R.id.prev).performClick();
        Start.settle();
        assertEquals(first, text(screen, R.id.track_title));
        screen.findViewById(R.id.next).performClick();
        Start.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(second, text(screen, R.id.track_title));
    }
}
