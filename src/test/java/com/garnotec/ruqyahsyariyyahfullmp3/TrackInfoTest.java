package com.garnotec.ruqyahsyariyyahfullmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/** The track-info job of Audio208515: the context menu's item, the fetch and the info dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * Counts every request to the status page; the failing-server test resets it per round.
     */
    private final AtomicInteger fetches = new AtomicInteger();

    @After
    public void tearDown() {
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    /** A stream server on this machine whose status page /7.html answers with the code and body. */
    private String stream(int code, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            byte[] bytes = body.getBytes("UTF-8");
            // With a zero length, as for the empty 404 body, HttpServer sends the body chunked.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The handler is only at /7.html; the returned /stream URL itself has no handler.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private static Audio208515 openScreen() throws Exception {
        return (Audio208515) Start.tap(Start.launch(), "Section 1");
    }

    /** Asks for the item's info as the context menu's item does, and returns what dialog 2 shows. */
    private static String info(Audio208515 screen, AudioItem item) throws Exception {
        // Set directly, as the menu item would set it before showing dialog 3.
        screen.pendingTrackInfo = item;
        screen.showDialog(3);
        return shown(screen);
    }

    /** Waits for the fetch on its worker thread, then returns the texts of the info dialog and closes it. */
    static String shown(Activity screen) throws Exception {
        Dialog dialog = null;
        // This polls up to 1000 times at 10 ms, about ten seconds. Idling each time lets the
        // fetch's result, posted to the main thread, show dialog 2.
        for (int i = 0; i < 1000 && (dialog == null || !dialog.isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = shadowOf(screen).getDialogById(2);
        }
        assertTrue("no info dialog", dialog.isShowing());
        // Dialog 3 must be gone once the info shows.
        assertNull(shadowOf(screen).getDialogById(3));
        String texts = Start.texts(dialog.getWindow().getDecorView());
        ((android.support.v7.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a dialog only when it creates it; Android prepares it on every show.
        screen.removeDialog(2);
        Start.settle();
        return texts;
    }

    @Test
    public void tracksWithoutTagsShowTitleAndDescriptionOnly() throws Exception {
        Audio208515 screen = openScreen();
        String plain = "First tone\nDescription\nA low tone\nOK\n";
        assertEquals(plain, info(screen, new AudioItem("tone1.ogg", "First tone", "A low tone", TrackType.ASSET)));
        // An asset that can't be opened.
        assertEquals("Lost\nDescription\nGone\nOK\n", info(screen, new AudioItem("lost.ogg", "Lost", "Gone", TrackType.ASSET)));
    }

    @Test
    public void liveStreamShowsItsServersStatusLine() throws Exception {
        Audio208515 screen = openScreen();
        // "12,1,30,100,9,128,…" gives 12 listeners, Online for the 1, peak 30, max 100, 9 unique
        // and 128 kbps. The rest, comma included, is the title.
        String url = stream(200, "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>");
        assertEquals("Radio\n\nBand - Song, live\nStream\nOnline\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Max listeners: 100\nBitrate: 128 kbps\nDescription\nOn air\nOK\n",
                info(screen, new AudioItem(url, "Radio", "On air", TrackType.LIVE)));
    }

    @Test
    public void aFailingStreamServerShowsTheItemAloneAndIsNotAskedAgain() throws Exception {
        Audio208515 screen = openScreen();
        // Both a 404 and a page without a status line count as bad HTML.
        for (String[] answer : new String[][] { { "404", "" }, { "200", "<html><body>offline</body></html>" } }) {
            AudioItem radio = new AudioItem(stream(Integer.parseInt(answer[0]), answer[1]), "Radio", "On air", TrackType.LIVE);
            fetches.set(0);
            assertEquals("Radio\nDescription\nOn air\nOK\n", info(screen, radio));
            assertEquals(radio.url, screen.lastBadHtml);
            assertEquals("Radio\nDescription\nOn air\nOK\n", info(screen, radio));
            assertEquals(1, fetches.get());
            // This stops the server so the next round starts its own on a new port.
            server.stop(0);
        }
        // A network failure may pass, so that address is asked again.
        screen.lastBadHtml = null;
        assertEquals("Radio\nDescription\nOn air\nOK\n", info(screen, new AudioItem("http://127.0.0.1:1/s", "Radio", "On air", TrackType.LIVE)));
        assertNull(screen.lastBadHtml);
        // The flag is cleared once the dialog has closed.
        assertFalse(screen.showingTrackInfo);
    }
}
