/*
 * Runs the same user journey for each of the fifteen launcher sections, one parameter row per
 * section, under Robolectric. Each test taps the section title in the launcher and then works the
 * screen through its track list, transport buttons, toolbar menu and long-press menu. The results
 * are checked on AudioService, on started intents, on Robolectric's metadata retriever and on the
 * stored default sounds. The static helpers text, menu and choose are shared with Audio208515Test.
 * Menu and choose settle the main looper, so the menu and the service reflect the last action
 * before a check.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The basic jobs of every audio screen, opened from the launcher as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * Each row holds, in order, the section title shown in the launcher, the first and second
     * track titles, the second track's description and the asset file of the second track; "{0}"
     * names each run after its section title.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { "Section 1", "First tone", "Second tone", "A high tone", "tone2.ogg" },
                { "Section 2", "High tone", "Low tone", "The low tone again", "tone1.ogg" },
                { "Section 3", "Morning tone", "Evening tone", "The high tone for evenings", "tone2.ogg" },
                { "Section 4", "Noon tone", "Night tone", "The low tone for night", "tone1.ogg" },
                { "Section 5", "Dawn tone", "Dusk tone", "The high tone for dusk", "tone2.ogg" },
                { "Section 6", "Sunrise tone", "Sunset tone", "The high tone for sunset", "tone2.ogg" },
                { "Section 7", "Spring tone", "Autumn tone", "The high tone for autumn", "tone2.ogg" },
                { "Section 8", "Summer tone", "Winter tone", "The high tone for winter", "tone2.ogg" },
                { "Section 9", "Rain tone", "Snow tone", "The high tone for snow", "tone2.ogg" },
                { "Section 10", "Wind tone", "Storm tone", "The high tone for storm", "tone2.ogg" },
                { "Section 11", "River tone", "Ocean tone", "The high tone for ocean", "tone2.ogg" },
                { "Section 12", "Lake tone", "Sea tone", "The high tone for sea", "tone2.ogg" },
                { "Section 13", "Hill tone", "Valley tone", "The high tone for valley", "tone2.ogg" },
                { "Section 14", "Field tone", "Forest tone", "The high tone for forest", "tone2.ogg" },
                { "Section 15", "Meadow tone", "Desert tone", "The high tone for desert", "tone2.ogg" },
        });
    }

    private final String title;
    private final String first;
    private final String second;
    private final String secondDescription;
    private final String secondFile;

    public AudioScreensTest(String title, String first, String second, String secondDescription, String secondFile) {
        this.title = title;
        this.first = first;
        this.second = second;
        this.secondDescription = secondDescription;
        this.secondFile = secondFile;
    }

    /**
     * Clears the file descriptor transform set by longPressTrackInfoShowsTheTagsOfTheAsset so it
     * does not carry over into the next test.
     */
    @After
    public void tearDown() {
        DataSource.reset();
    }

    /**
     * Throws ClassCastException if the id does not belong to a TextView.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Invalidating and then settling makes the toolbar rebuild its menu, so checked states read
     * from it reflect the latest choice rather than the menu as first inflated.
     */
    static Menu menu(Activity screen) throws Exception {
        screen.invalidateOptionsMenu();
        Start.settle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    static void choose(Activity screen, int item) throws Exception {
        // Flags 0 runs the item's action as a tap would, and settling lets its effects reach the
        // service and the screen.
        menu(screen).performIdentifierAction(item, 0);
        Start.settle();
    }

    @Test
    public void opensListsPlaysPausesAndMoves() throws Exception {
        Activity screen = Start.tap(Start.launch(), title);
        assertEquals(title, ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        String shown = Start.texts(screen);
        // Titles are matched with a trailing newline, so each must end a line of the screen's
        // joined text.
        assertTrue(shown, shown.contains(first + "\n") && shown.contains(second + "\n"));

        Start.tap(screen, second);
        AudioService service = Start.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(second, text(screen, R.id.track_title));
        // The asset runs two seconds; after one second on the main looper the elapsed time must
        // read 0:01.
        assertEquals("0:02", text(screen, R.id.time_total));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("0:01", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        Start.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the elapsed-time label blinks: it is invisible at 500 ms and visible again
        // at 1000 ms. After a further 500 ms, playback resumes and must leave the label visible,
        // whatever phase the blink was in.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        screen.findViewById(R.id.play).performClick();
        Start.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(second, text(screen, R.id.track_title));

        // Previous moves from the second track to the first, and next comes back to the second
        // while playback keeps going.
        screen.findViewById(R.id.prev).performClick();
        Start.settle();
        assertEquals(first, text(screen, R.id.track_title));
        screen.findViewById(R.id.next).performClick();
        Start.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(second, text(screen, R.id.track_title));
    }

    @Test
    public void reopeningTheScreenLeavesTheTrackThatPlays() throws Exception {
        Activity launcher = Start.launch();
        Activity screen = Start.tap(launcher, title);
        Start.tap(screen, second);
        // Only the screen ends; the reopened screen must find the second track still playing, not
        // the first started again.
        screen.finish();

        Activity again = Start.tap(launcher, title);
        assertEquals(AudioService.PlaybackState.Playing, Start.service(AudioService.class).getPlaybackState());
        assertEquals(second, text(again, R.id.track_title));
    }

    @Test
    public void optionsMenuSetsRepeatAndShuffle() throws Exception {
        Activity screen = Start.tap(Start.launch(), title);
        choose(screen, R.id.repeat_mode_all);
        choose(screen, R.id.shuffle_mode_on);
        assertTrue(menu(screen).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        AudioService service = Start.service(AudioService.class);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
    }

    @Test
    public void shareSendsListeningText() throws Exception {
        Activity screen = Start.tap(Start.launch(), title);
        // Nothing was tapped, so the shared text names the first track, which the screen starts
        // on.
        choose(screen, R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to " + first, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressTrackInfoShowsTheTagsOfTheAsset() throws Exception {
        Activity screen = Start.tap(Start.launch(), title);
        // Robolectric's retriever reads no file: it is given the tags that the asset carries.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key is the asset's start offset inside the package file. That is the same string the
        // transform produces when the retriever is handed this asset's descriptor, so the tags
        // added below are found for it.
        DataSource asset;
        try (AssetFileDescriptor file = screen.getAssets().openFd("audio/" + secondFile)) {
            asset = DataSource.toDataSource("asset@" + file.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_DATE, "20260101T000000");

        // The expected dialog text is the title, then label and value pairs for artist, album and
        // year, then the description and the OK button, each on its own line.
        assertTrue(RingtoneTest.longPress(screen, second, "Track info").startsWith("Track info\n"));
        assertEquals(second + "\nArtist\nTone maker\nAlbum\nTest tones\nYear\n2026\nDescription\n"
                + secondDescription + "\nOK\n", TrackInfoTest.shown(screen));
    }

    @Test
    public void longPressSetsTheTrackAsEachSound() throws Exception {
        RingtoneTest sounds = new RingtoneTest();
        sounds.mountStorage();
        Activity screen = Start.tap(Start.launch(), title);
        // Each row holds the menu entry, the RingtoneManager type as text, and the MediaStore flag
        // column that the entry must set.
        String[][] choices = {
                { "Set as ringtone", "" + RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE },
                { "Set as notification sound", "" + RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION },
                { "Set as alarm sound", "" + RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM } };
        for (String[] choice : choices) {
            int type = Integer.parseInt(choice[1]);
            // No default may exist for this type before its entry is chosen, so a sound left by an
            // earlier row cannot pass the check.
            assertNull(sounds.defaultSound(type));
            RingtoneTest.longPress(screen, second, choice[0]);
            assertEquals("RINGTONE_SET", sounds.lastBroadcast());
            // The bytes stored as the default must equal the second track's asset file.
            assertArrayEquals(choice[0], sounds.asset("audio/" + secondFile), sounds.defaultSound(type));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
            // The media entry behind the new default must carry the track title, have this type's
            // flag set to 1 and have IS_MUSIC at 0.
            try (Cursor entry = screen.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.TITLE,
                    choice[2], MediaStore.Audio.AudioColumns.IS_MUSIC }, null, null, null)) {
                entry.moveToFirst();
                assertEquals(second, entry.getString(0));
                assertEquals(choice[0], 1, entry.getInt(1));
                assertEquals(0, entry.getInt(2));
            }
        }
    }
}
