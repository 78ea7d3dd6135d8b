/*
 * Tests what happens when a track on the screen behind the launcher's "Section 1" row is set as a
 * ringtone, notification sound or alarm sound. Each test opens that screen through Start,
 * long-presses a track row and picks an item from the context menu that pops up. It then checks
 * the dialog, toast, started activity or last broadcast that follows. It also reads back the media
 * store entry that RingtoneManager now names as the default and compares its bytes with the
 * bundled asset. Every test begins with mounted storage and the storage permission granted. The
 * one test that starts a local HTTP server leaves it in the server field, and tearDown stops it.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound from Audio208515's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Prefix of the service's broadcast actions; lastBroadcast strips it, so an action ending in
     * "SetRingtoneService.ERROR" reads as "ERROR".
     */
    private static final String SERVICE = "com.garnotec.ruqyahsyariyyahfullmp3.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only the download test sets this, so it stays null in the other tests.
     */
    private HttpServer server;

    @Before
    public void mountStorage() {
        // The device's shared storage, with its public folders at its root as on a phone.
        Path root = RuntimeEnvironment.getTempDirectory().create("storage");
        // Both directories point at the same root, so a public folder such as the one for alarms
        // is created directly under it, as on a phone.
        ShadowEnvironment.setExternalStorageDirectory(root);
        ShadowEnvironment.setExternalStoragePublicDirectory(root);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted up front so that most tests reach the sound-setting path; the permission test
        // denies it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    private static Activity openScreen() throws Exception {
        // Goes from the launcher through its "Section 1" row to the screen that row opens.
        return Start.tap(Start.launch(), "Section 1");
    }

    /** Opens the screen while the service plays this screen's playlist with one more track in it. */
    private Activity openScreenWith(AudioItem track) throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("Audio208515/playlist_684486_517578_208515", null)
                .loadFromResources(context, R.array.Audio208515_track_files, R.array.Audio208515_track_titles,
                        R.array.Audio208515_track_descriptions, R.array.Audio208515_track_types).build();
        // The resource playlist gets one extra track appended, such as a live stream or a remote
        // file.
        playlist.tracks.add(track);
        // Start.open binds the screen to this same AudioService instance, so the screen lists the
        // appended track.
        Start.service(AudioService.class).setPlaylist(playlist);
        return openScreen();
    }

    /** Long-presses the track's row and returns the texts of the context menu, choosing the item if one is given. */
    static String longPress(Activity screen, String track, String item) throws Exception {
        // find returns the TextView that shows the title; the climb below stops at its first
        // clickable ancestor, the row that takes the long press.
        View row = Start.find(screen.findViewById(R.id.recycler), track);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        Start.settle();
        // The context menu is a framework AlertDialog with a list of choices.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The texts are read before any item is chosen.
        String texts = Start.texts(menu);
        if (item != null) {
            View choice = Start.find(menu, item);
            // performItemClick needs the list's direct child; its child index equals its position
            // only while the list is not scrolled, as holds for this short menu.
            while (choice.getParent() != menu) {
                choice = (View) choice.getParent();
            }
            menu.performItemClick(choice, menu.indexOfChild(choice), 0);
            // Settling delivers any intent the choice started to its service and runs that
            // service's work.
            Start.settle();
        }
        return texts;
    }

    /** The bytes of the media store entry that is the default sound of the type, or null. */
    byte[] defaultSound(int type) throws Exception {
        // Gives null while no default has been set for the type, which the tests use as "nothing
        // was set".
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        if (uri == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    byte[] asset(String path) throws Exception {
        try (InputStream in = context.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    String lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the latest broadcast only; with none sent, get(-1) throws
        // IndexOutOfBoundsException.
        return sent.get(sent.size() - 1).getAction().replace(SERVICE, "");
    }

    private void setWriteSettings(int mode) {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // Sets the mode that the AppOpsManager shadow reports for WRITE_SETTINGS for this app's
        // uid and package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), mode);
    }

    @Test
    public void withoutWriteSettingsThePermissionDialogComesFirst() throws Exception {
        // MODE_ERRORED stands for a denied WRITE_SETTINGS grant, so choosing the item must show
        // the explanation dialog and start no service.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        Activity screen = openScreen();
        longPress(screen, "First tone", "Set as alarm sound");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Setting a sound needs permission to change system settings.\nCancel\nOK\n",
                Start.texts(dialog.getWindow().getDecorView()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // OK leads to the system screen for this package's WRITE_SETTINGS grant, addressed by a
        // "package:" URI.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.garnotec.ruqyahsyariyyahfullmp3", settings.getDataString());

        // The user allows it on the settings screen and comes back.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The mode changes before the result arrives, so the check the screen makes on return
        // finds the grant. "First tone" is tone1.ogg.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        Start.settle();
        assertArrayEquals(asset("audio/tone1.ogg"), defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theStoragePermissionIsAskedAndOnlyAGrantSetsTheSound() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = openScreen();
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // The first round answers "denied" and must leave the notification sound unset; only the
        // second round grants the permission.
        for (int result : new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED }) {
            longPress(screen, "Second tone", "Set as notification sound");
            assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
            // The screen asks for storage with request code 2.
            assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
            // This holds in the second round as well, since its answer has not arrived yet at this
            // point.
            assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
            // Android's permission screen answers.
            if (result == PackageManager.PERMISSION_GRANTED) {
                // Granted in the shadow before the answer, so that any later check of the
                // permission agrees with the reported result.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
            }
            // Activity.requestPermissions starts the system's permission activity for a result;
            // answering it with the names and results extras delivers onRequestPermissionsResult.
            Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
            Start.settle();
        }
        assertArrayEquals(asset("audio/tone2.ogg"), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamsNoStorageAndNoPhoneAreRefused() throws Exception {
        // Nothing listens on port 1, but a live track is refused before any network use.
        Activity screen = openScreenWith(new AudioItem("http://127.0.0.1:1/live", "Radio", "On air", TrackType.LIVE));
        longPress(screen, "Radio", "Set as ringtone");
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());

        // With storage reported as removed, the toast appears and no service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        longPress(screen, "First tone", "Set as alarm sound");
        assertEquals("Without external storage no alarm sound can be set", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));

        // On a device with no phone, the menu leaves out the ringtone item. Passing null only
        // reads the menu.
        shadowOf(context.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(longPress(screen, "First tone", null).contains("Set as ringtone"));
    }

    @Test
    public void aRemoteTrackIsDownloadedAndAFailedDownloadIsAnError() throws Exception {
        byte[] tone = asset("audio/tone1.ogg");
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is matched, so a URL with the query "?key=1" still finds
            // /files/remote.ogg, and gone.ogg gets 404.
            boolean found = exchange.getRequestURI().getPath().equals("/files/remote.ogg");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? tone.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? tone : new byte[0]);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
        Activity screen = openScreenWith(new AudioItem(base + "remote.ogg?key=1", "Remote", "From afar", TrackType.FILE));
        longPress(screen, "Remote", "Set as notification sound");
        assertEquals("RINGTONE_SET", lastBroadcast());
        assertArrayEquals(tone, defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        screen = openScreenWith(new AudioItem(base + "gone.ogg", "Gone", "Removed", TrackType.FILE));
        longPress(screen, "Gone", "Set as alarm sound");
        // The failed download ends in the ERROR broadcast, and no alarm sound is set.
        assertEquals("ERROR", lastBroadcast());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }
}
