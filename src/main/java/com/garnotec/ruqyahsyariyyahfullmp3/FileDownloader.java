/*
 * Downloads the URL named in each start intent to a target path, one intent at a time on the
 * IntentService worker thread. The body goes into a sibling ".part" file. That file is renamed to
 * the target only after the whole body has been read, and is deleted on cancel or failure. Cancels
 * reach onStartCommand on the main thread and mark the URL in a synchronized set. The worker
 * checks that set before a request and between buffers, and clears the mark when it reaches the
 * queued cancel intent. Every outcome is sent as a broadcast restricted to this app's package.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Service that downloads one URL at a time to a file, through a temporary file that is renamed
 * only when complete, and broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.garnotec.ruqyahsyariyyahfullmp3.FileDownloader.action.CANCEL";
    /**
     * Each result action is this prefix plus DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, and
     * every result carries the source URL in FROM_URI so receivers can match it to a request.
     */
    private static final String BROADCAST = "com.garnotec.ruqyahsyariyyahfullmp3.FileDownloader.broadcast.";

    private static final String FROM_URI = "com.garnotec.ruqyahsyariyyahfullmp3.extra.FROM_URI";
    private static final String TO_PATH = "com.garnotec.ruqyahsyariyyahfullmp3.extra.TO_PATH";
    private static final String AUTOPLAY = "com.garnotec.ruqyahsyariyyahfullmp3.extra.AUTOPLAY";
    /**
     * When false or absent, an existing target file is reported as DOWNLOADED at once, with no
     * request made.
     */
    private static final String OVERWRITE = "com.garnotec.ruqyahsyariyyahfullmp3.extra.OVERWRITE";
    private static final String ACCEPT_HEADER = "com.garnotec.ruqyahsyariyyahfullmp3.extra.ACCEPT_HEADER";
    private static final String UNACCEPTABLE_MIME_TYPES = "com.garnotec.ruqyahsyariyyahfullmp3.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String ERROR_MESSAGE = "com.garnotec.ruqyahsyariyyahfullmp3.extra.ERROR_MESSAGE";

    /**
     * URLs cancelled on the main thread; the worker checks it while transferring
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent later runs each queued
     * intent in turn on the single worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must act at once, not after the queued downloads. The cancel intent is still
        // queued, so that when the worker reaches it, all work queued before it has been dropped
        // and later requests for the URL run again.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(FROM_URI);
        // The cancel intent reaches the worker only after every intent queued before it, so
        // dropping the mark here lets later requests for the same URL download again.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(url);
            return;
        }
        // A request queued before its cancel ends as CANCELLED without touching the network.
        if (cancelled.contains(url)) {
            broadcastCancelled(url);
            return;
        }

        String toPath = intent.getStringExtra(TO_PATH);
        boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
        File toFile = new File(toPath);
        if (!intent.getBooleanExtra(OVERWRITE, false) && toFile.exists()) {
            broadcastDownloaded(url, toPath, autoplay);
            return;
        }

        // For a target of /x/a.mp3 the transfer goes to /x/a.mp3.part in the same folder, so the
        // final rename stays within one folder that the mkdirs below has created.
        File tempFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // The system creates the app's external cache folder on request; from API 19 the app
            // may not be allowed to create it by itself.
            getExternalCacheDir();
            toFile.getParentFile().mkdirs();

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            // Without a read timeout a stalled transfer would never reach the cancel check.
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", intent.getStringExtra(ACCEPT_HEADER));

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                broadcastError(url, connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            if (contentType != null) {
                // Parameters are cut off and the case is folded before matching, so "Audio/MPEG;
                // charset=x" is compared as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> refused = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
                if (refused.contains(mimeType)) {
                    broadcastError(url, "Unacceptable content type: " + mimeType);
                    return;
                }
            }
            broadcastDownloading(url, toPath);

            boolean wasCancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per buffer of up to 8192 bytes; the buffer read when the cancel
                    // is seen is not written.
                    if (cancelled.contains(url)) {
                        wasCancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                // Both streams are closed before the .part file is renamed or deleted below.
                out.close();
                in.close();
            }

            if (wasCancelled) {
                tempFile.delete();
                broadcastCancelled(url);
            } else if (tempFile.renameTo(toFile)) {
                broadcastDownloaded(url, toPath, autoplay);
            } else {
                tempFile.delete();
                broadcastError(url, "Unable to rename " + tempFile + " to " + toFile);
            }
        } catch (IOException e) {
            // Connect, read and URL errors all arrive here as IOExceptions; any .part file left
            // behind is deleted before ERROR is sent.
            tempFile.delete();
            broadcastError(url, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent newBroadcast(String result, String url) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra(FROM_URI, url);
        return intent;
    }

    private void broadcastDownloading(String url, String toPath) {
        Intent intent = newBroadcast("DOWNLOADING", url);
        intent.putExtra(TO_PATH, toPath);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String url, String toPath, boolean autoplay) {
        Intent intent = newBroadcast("DOWNLOADED", url);
        intent.putExtra(TO_PATH, toPath);
        intent.putExtra(AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String url) {
        sendBroadcast(newBroadcast("CANCELLED", url));
    }

    private void broadcastError(String url, String message) {
        Intent intent = newBroadcast("ERROR", url);
        intent.putExtra(ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}
