package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Service that reads an audio cache map from a file in the app's private files, and broadcasts
 * LOADED with the map (empty when the file does not exist yet) or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * These extra keys must stay equal to AudioCacheSaver's, since both services exchange the same
     * intents.
     */
    private static final String FILENAME = "com.garnotec.ruqyahsyariyyahfullmp3.extra.FILENAME";
    private static final String AUDIO_CACHE = "com.garnotec.ruqyahsyariyyahfullmp3.extra.AUDIO_CACHE";
    /**
     * Broadcast actions are this prefix plus LOADED or ERROR.
     */
    private static final String BROADCAST = "com.garnotec.ruqyahsyariyyahfullmp3.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(FILENAME);
        Intent broadcast;
        try {
            // Starts empty so that a missing file gives an empty map rather than ERROR.
            AudioCacheMap map = new AudioCacheMap();
            if (getFileStreamPath(fileName).exists()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                try {
                    map = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            }
            broadcast = new Intent(BROADCAST + "LOADED");
            broadcast.putExtra(AUDIO_CACHE, map);
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a stored state name that CacheState does not have
            broadcast = new Intent(BROADCAST + "ERROR");
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app.
        broadcast.setPackage(getPackageName());
        // The file name goes out with both LOADED and ERROR, so receivers can tell which load
        // finished.
        broadcast.putExtra(FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
