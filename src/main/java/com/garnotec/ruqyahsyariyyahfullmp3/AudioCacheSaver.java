/*
 * Takes a file name and a parcelled AudioCacheMap from each intent, in turn on the IntentService
 * worker thread. It writes the map through AudioCacheMap.write over a buffered stream into
 * app-private storage and closes the stream. It then sends a broadcast, limited to this package,
 * whose action ends in SAVED or ERROR and which carries the file name so receivers can tell saves
 * apart.
 */
package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Service that writes an audio cache map to a file in the app's private files, and broadcasts
 * SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The same key strings that AudioCacheLoader uses for its extras.
     */
    private static final String FILENAME = "com.garnotec.ruqyahsyariyyahfullmp3.extra.FILENAME";
    private static final String AUDIO_CACHE = "com.garnotec.ruqyahsyariyyahfullmp3.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(AUDIO_CACHE);
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any earlier contents of the file rather than appending.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                map.write(out);
            } finally {
                // Closing also flushes the buffer, so a failed flush still ends as ERROR. The
                // finally block closes the stream even when write throws.
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.garnotec.ruqyahsyariyyahfullmp3.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
