/*
 * Exercises AudioCacheService through the intents and broadcasts the screens use, against a
 * loopback HTTP server. The server offers a real track, an HTML page and a slow, long stream.
 * setUp gives each test a temporary mounted storage folder and starts the server. Each test then
 * sends an action and settles or polls the main looper. It reads back the STATUS_CHANGE sequence
 * and other broadcasts, the cache folder contents and the service's item state. Downloads and
 * deletes finish on other threads, so await polls until the expected state appears before
 * asserting.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService driven by its intents, downloading from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

    /**
     * Action, extra and broadcast names all share this package prefix; FROM_URI carries the track
     * URL and FILENAME the cache index file.
     */
    private static final String PREFIX = "com.garnotec.ruqyahsyariyyahfullmp3.";
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String FILENAME = PREFIX + "extra.FILENAME";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read relative to the working directory, so the tests must run from the module root; the
     * server sends these bytes and the cached file must match them.
     */
    private final byte[] tone = read("src/main/assets/audio/tone1.ogg");
    private HttpServer server;
    private String base;

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            // Wrapped as an error so the helper can be used in a field initializer and still fail
            // the test.
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() throws IOException {
        // Each test gets a fresh temp folder as mounted external storage.
        ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().create("storage"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; the cached pool lets the slow handler keep
        // running while other requests are answered.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tone.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        // Answers 200 with an HTML body, so a refusal here can only come from the content type,
        // not the status.
        server.createContext("/login.ogg", exchange -> {
            byte[] page = "<html>Please sign in</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // A long track that arrives slowly, a kilobyte every 20 ms, until the client goes away.
        server.createContext("/long.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // Length 0 means a chunked reply with no declared length; in full it would send 500 KB
            // over about ten seconds, long enough to cancel mid-transfer.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client stopped reading
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts AudioCacheService with the action, as the screens do, and lets Android deliver it. */
    private void send(String action, String extra, String value) throws Exception {
        // Actions are named PREFIX plus "AudioCache.action." plus the verb: DOWNLOAD, DELETE,
        // SAVE_CACHE or LOAD_CACHE.
        context.startService(new Intent(PREFIX + "AudioCache.action." + action, null, context, AudioCacheService.class)
                .putExtra(extra, value));
        Start.settle();
    }

    private static AudioCacheService cache() {
        return Start.service(AudioCacheService.class);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Every broadcast the application has sent during the test, in send order, filtered to the
        // full broadcast action.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((PREFIX + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The states the item went through, from the STATUS_CHANGE broadcasts. */
    private List<String> states(String url) {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts("STATUS_CHANGE")) {
            if (url.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        return states;
    }

    /** Waits for work on other threads (a download, a file delete) to reach the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1000 rounds of 10 ms, about ten seconds. Each round idles the main looper,
        // so results posted from worker threads are handled before the next check. The final
        // assert fails the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadFetchesTrackIntoCacheFolder() throws Exception {
        String url = base + "/tone.ogg";
        send("DOWNLOAD", FROM_URI, url);

        // A fresh download goes QUEUED, DOWNLOADING, DOWNLOADED and lands in the cache folder with
        // exactly the served bytes.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url));
        String path = cache().getFilePath(url);
        assertEquals(cache().getCacheFolder(), new File(path).getParent());
        assertArrayEquals(tone, read(path));
        assertTrue(cache().isCached(url));
        assertEquals(path, broadcasts("DOWNLOADED").get(0).getStringExtra(PREFIX + "extra.TO_PATH"));

        // Asked again, the service answers from the cache instead of downloading, and the item
        // becomes READY.
        send("DOWNLOAD", FROM_URI, url);
        assertEquals(path, broadcasts("ALREADY_IN_CACHE").get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, cache().getStatus(url));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String url = base + "/login.ogg";
        send("DOWNLOAD", FROM_URI, url);

        assertEquals(Arrays.asList("QUEUED", "ERROR"), states(url));
        // The error broadcast names the refused content type, and no partial file is left in the
        // folder.
        assertTrue(broadcasts("ERROR").get(0).getStringExtra(PREFIX + "extra.FILE").contains("text/html"));
        assertFalse(cache().isCached(url));
        assertEquals(0, new File(cache().getCacheFolder()).list().length);
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String url = base + "/long.ogg";
        AudioCacheService cache = cache();
        // Called directly rather than through send, so the intent the cache service passes to
        // FileDownloader can be taken from the started-service queue and run by hand.
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(FROM_URI, url), 0, 1);
        // The downloader's worker runs on while the transfer is cancelled from the main thread.
        Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Start.service(FileDownloader.class).onStartCommand(fetch, 0, 1);
        // Waits until the slow transfer is under way before cancelling it.
        await(() -> cache.getStatus(url) == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(url);
        Start.settle();

        // The cancel must end the item as CANCELLED and leave no partial file.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), states(url));
        assertFalse(cache.isCached(url));
        assertEquals(0, new File(cache.getCacheFolder()).list().length);
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String url = base + "/tone.ogg";
        send("DOWNLOAD", FROM_URI, url);
        String path = cache().getFilePath(url);

        send("DELETE", FROM_URI, url);
        // The delete finishes off the main thread; the item returns to READY once it is done.
        await(() -> cache().getStatus(url) == CacheItem.CacheState.READY);

        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(url));
        assertEquals(path, broadcasts("DELETED").get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void deleteEndingAfterTheServiceStopsStillReportsIt() throws Exception {
        String url = base + "/tone.ogg";
        send("DOWNLOAD", FROM_URI, url);
        String path = cache().getFilePath(url);

        cache().onStartCommand(new Intent(PREFIX + "AudioCache.action.DELETE", null, context, AudioCacheService.class)
                .putExtra(FROM_URI, url), 0, 1);
        // Stopping the service right after the delete starts checks that its result is still
        // broadcast, exactly once.
        Start.stop(AudioCacheService.class);
        await(() -> broadcasts("DELETED").size() == 1);

        assertFalse(new File(path).exists());
    }

    @Test
    public void savedCacheIsLoadedByNewInstanceAndSwitchSavesFirst() throws Exception {
        String url = base + "/tone.ogg";
        send("DOWNLOAD", FROM_URI, url);
        send("SAVE_CACHE", FILENAME, "Audio208515_cache.dat");
        assertEquals(1, broadcasts("SAVED").size());

        // A new instance loading that file must know the item as DOWNLOADED and find its file with
        // the same bytes.
        Start.stop(AudioCacheService.class);
        send("LOAD_CACHE", FILENAME, "Audio208515_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getStatus(url));
        assertTrue(cache().isCached(url));
        assertArrayEquals(tone, read(cache().getFilePath(url)));

        // Answered from the cache, the item becomes READY; switching away saves that before loading.
        send("DOWNLOAD", FROM_URI, url);
        cache().switchCache("Audio208519_cache.dat");
        Start.settle();
        // Under the other index the URL is unknown; switching back brings READY with it.
        assertEquals(CacheItem.CacheState.NONE, cache().getStatus(url));
        cache().switchCache("Audio208515_cache.dat");
        Start.settle();
        assertEquals(CacheItem.CacheState.READY, cache().getStatus(url));
        assertTrue(cache().isCached(url));
    }
}
