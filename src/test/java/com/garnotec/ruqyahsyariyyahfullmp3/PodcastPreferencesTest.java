/*
 * Checks the default play mode preference. It reads STREAM when nothing is stored. Choosing the
 * second entry in the preference screen's dialog stores DOWNLOAD and updates the summary shown
 * under the title.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void defaultPlayModeWithoutStoredValueIsStream() {
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(context));
    }

    @Test
    public void chosenPlayModeIsStoredAndShown() throws Exception {
        Activity screen = Start.open(new Intent(context, PodcastPreferences.class));
        String shown = Start.texts(screen);
        // The summary under the preference title shows the stored mode, Stream at first.
        assertTrue(shown, shown.contains("Preferences\nDefault play mode\nStream\n"));

        Start.tap(screen, "Default play mode");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Clicks position 1, the second choice, with no view, as the list would for a tap on that
        // row.
        choices.performItemClick(null, 1, choices.getItemIdAtPosition(1));
        // Idling the main looper lets the click's effects reach the stored value and the screen.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(context));
        shown = Start.texts(screen);
        assertTrue(shown, shown.contains("Default play mode\nDownload, then play\n"));
    }
}
