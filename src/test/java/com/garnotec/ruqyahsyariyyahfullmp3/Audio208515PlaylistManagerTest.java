/*
 * Robolectric tests of Audio208515_PlaylistManager. send starts the service with an action and
 * extras, calls Start.settle, and returns the action of the newest broadcast without its prefix,
 * so each assertion names a single outcome. The tests use the manager's static current playlist,
 * so each test sets it before sending. One test expands the playlist from the Audio208515 resource
 * arrays, saves it and reloads it as fresh. Another writes a file dated 25 hours back and checks
 * that a one-day LOAD refuses it as STALE. The last drives PlaylistExpander directly against a
 * local HTTP feed.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist manager, driven by its intents as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
public class Audio208515PlaylistManagerTest {

    /**
     * Prefix of the manager's extra names; MANAGER adds the namespace of its actions and
     * broadcasts.
     */
    private static final String P = "com.garnotec.ruqyahsyariyyahfullmp3.";
    private static final String MANAGER = P + "Audio208515.PlaylistManager.";
    /**
     * send attaches this file name to every request, so a LOAD reads what the same test's EXPAND
     * or writeFile produced.
     */
    private static final String FILE = "Audio208515_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();

    private String send(String action, Intent extras) throws Exception {
        Intent intent = new Intent(MANAGER + "action." + action, null, context, Audio208515_PlaylistManager.class);
        // The filename extra is added after the caller's extras, so it overrides any FILENAME they
        // carry.
        context.startService(intent.putExtras(extras).putExtra(P + "PlaylistManager.extra.FILENAME", FILE));
        Start.settle();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the newest broadcast is checked; earlier ones stay in the shadow list. For example,
        // MANAGER + "broadcast.PLAYLIST_SAVED" becomes PLAYLIST_SAVED.
        return sent.get(sent.size() - 1).getAction().replace(MANAGER + "broadcast.", "");
    }

    private Intent expandExtras() {
        // Installs an empty playlist built by the expander as the manager's current one before the
        // request is sent.
        Audio208515_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(context).build());
        // SAVE_AFTER_EXPANDING lets a single EXPAND request end in PLAYLIST_SAVED, which the first
        // test expects.
        return new Intent().putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio208515_track_files)
                .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208515_track_titles)
                .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208515_track_descriptions)
                .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208515_track_types)
                .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    private Intent maxAgeOneDay() {
        // 86,400,000 ms is 24 hours, the age limit passed with each LOAD.
        return new Intent().putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    }

    @Test
    public void expandBuildsFromTheArraysSavesAndAFreshFileLoads() throws Exception {
        assertEquals("PLAYLIST_SAVED", send("EXPAND", expandExtras()));
        assertEquals(PlaylistStatus.SAVED, Audio208515_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // Clearing the in-memory playlist means the playlist read after LOAD can only have been
        // set by that LOAD.
        Audio208515_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", send("LOAD", maxAgeOneDay()));
        Playlist loaded = Audio208515_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.getSize());
        assertEquals("tone2.ogg", loaded.getItem(1).url);
        assertEquals("A high tone", loaded.getItem(1).description);
        assertEquals(PlaylistStatus.FRESH, Audio208515_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aStaleFileIsRefused() throws Exception {
        Playlist old = new Playlist.PlaylistExpander(context)
                .loadFromResources(context, R.array.Audio208515_track_files, R.array.Audio208515_track_titles,
                        R.array.Audio208515_track_descriptions, R.array.Audio208515_track_types).build();
        // 25 hours back is one hour past the 24-hour limit of maxAgeOneDay, so the file counts as
        // stale.
        old.timestamp = System.currentTimeMillis() - 25 * 3600 * 1000L;
        new Playlist.PlaylistLoader(old).writeFile(context, FILE);
        Audio208515_PlaylistManager.setCurrentPlaylist(null);

        assertEquals("PLAYLIST_NOT_LOADED", send("LOAD", maxAgeOneDay()));
        assertEquals(PlaylistStatus.STALE, Audio208515_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        // A refused file leaves the current playlist null, as it was cleared above.
        assertNull(Audio208515_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aFeedEntryExpandsIntoItsItems() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress when the feed
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = ("<rss><channel><title>Talks</title><language>en</language>"
                    + "<item><title>One</title><enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/two.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            Playlist expanded = new Playlist.PlaylistExpander("feed", "Feed")
                    .setTracks(new String[] { "tone1.ogg", feed }, new String[] { "Tone", "Feed" },
                            new String[] { "", "" }, new String[] { "ASSET", "FEED" })
                    .expand();
            // The ASSET entry stays one item and the FEED entry becomes its two enclosures, giving
            // 3. Index 2 is the feed's second item, typed FILE, and the channel's title and
            // language replace the playlist's.
            assertEquals(3, expanded.getSize());
            assertEquals("Two", expanded.getItem(2).title);
            assertEquals(TrackType.FILE, expanded.getItem(2).trackType);
            assertEquals("Talks", expanded.title);
            assertEquals("en", expanded.language);

            // Once the context is removed the server no longer serves the feed, and expand must
            // return null rather than a partial playlist.
            server.removeContext("/feed.xml");
            assertNull(new Playlist.PlaylistExpander("feed", "Feed").setTracks(new String[] { feed },
                    new String[] { "Feed" }, new String[] { "" }, new String[] { "FEED" }).expand());
        } finally {
            // Runs in finally, so the server is stopped without delay even when an assertion
            // fails.
            server.stop(0);
        }
    }
}
