/*
 * Checks the rules playback rests on, apart from any screen. It covers Playlist movement under
 * each repeat mode and under shuffle, AudioService's reaction to a track's end and to audio focus
 * changes, and TimeFormatter's output. The playlist is built from the Audio208515 resource arrays
 * and holds two tracks in these tests. The service is driven through its play intent, with
 * Robolectric's media player told that any source lasts two seconds.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The rules that playback rests on: moving through a list, repeat at a track's end, times. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Index 0 is "First tone" and index 1 plays tone2.ogg, as the tests below rely on; the repeat
     * mode is set on the field after building.
     */
    private Playlist twoTracks(Playlist.RepeatMode mode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistId = "rules";
        Playlist playlist = expander.loadFromResources(context, R.array.Audio208515_track_files,
                R.array.Audio208515_track_titles, R.array.Audio208515_track_descriptions,
                R.array.Audio208515_track_types).build();
        playlist.repeatMode = mode;
        return playlist;
    }

    @Test
    public void movingThroughTheListWrapsOnlyWhenRepeatingAll() {
        // With repeat off, advancing past the last track fails and stays at 1, and previous at the
        // first track stays at 0.
        Playlist off = twoTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(1);
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        // Repeating all, both directions wrap: 1 advances to 0, and 0 goes back to 1.
        Playlist all = twoTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(1);
        assertTrue(all.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(1, all.getCurrentIndex());

        // Repeating one, a completed track replays index 0, while a manual advance still moves on
        // to 1.
        Playlist one = twoTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(0);
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrent() {
        Playlist playlist = twoTracks(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        // Five shuffles in a row must each leave the chosen track current.
        for (int i = 0; i < 5; i++) {
            playlist.shuffle();
            assertEquals("tone2.ogg", playlist.getCurrentItem().url);
        }
    }

    /** Plays track 0 and lets it run to its end (two seconds). */
    private AudioService playToEnd(Playlist.RepeatMode mode) throws Exception {
        // Any source reports 2000 ms of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioService service = Start.service(AudioService.class);
        service.setPlaylist(twoTracks(mode));
        context.startService(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra("com.garnotec.ruqyahsyariyyahfullmp3.extra.TRACK_INDEX", 0));
        Start.settle();
        // 2100 ms is past the two-second end, so completion has fired.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        return service;
    }

    @Test
    public void aFinishedTrackIsFollowedAsTheRepeatModeSays() throws Exception {
        // With repeat off, track 0's end starts track 1, and track 1's end stops playback.
        AudioService service = playToEnd(Playlist.RepeatMode.OFF);
        assertEquals("Second tone", service.getTitle());
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // Repeating one, the finished track starts over and keeps playing.
        service = playToEnd(Playlist.RepeatMode.ONE_TRACK);
        assertEquals("First tone", service.getTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aBriefFocusLossPausesUntilTheFocusComesBack() throws Exception {
        AudioService service = Start.service(AudioService.class);
        service.setPlaylist(twoTracks(Playlist.RepeatMode.OFF));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        context.startService(new Intent(service.getPlayAction(), null, context, AudioService.class));
        Start.settle();
        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;

        // A transient loss pauses and a regain resumes; a full loss pauses, and a later regain
        // does not resume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        // Played again by the user after a loss, the track asks for the focus again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        ShadowAudioManager.AudioFocusRequest lost = audio.getLastAudioFocusRequest();
        context.startService(new Intent(service.getPlayAction(), null, context, AudioService.class));
        Start.settle();
        assertTrue(service.isPlaying());
        assertNotSame(lost, audio.getLastAudioFocusRequest());
    }

    @Test
    public void timesReadAsMinutesAndFromAnHourAsHours() {
        // 65999 ms is 65 s after truncation, so it reads 1:05, not 1:06; 3601000 ms is one hour
        // and one second, so the hour field appears.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:00:01", TimeFormatter.format(3601000));
    }
}
