package com.garnotec.ruqyahsyariyyahfullmp3;

import android.os.Environment;

/**
 * Settings of the audio cache, and whether the storage that holds it can be used.
 */
public class CacheSettings {

    /**
     * Whether an entry keeps its cached flag while its file exists
     */
    public static boolean isCacheCleanup() {
        // No preference screen sets this, so it is fixed: flags of files that exist are kept.
        return true;
    }

    /**
     * Whether a sync pass restarts the download of a queued entry
     */
    public static boolean isAutoDownload() {
        // No preference screen sets this, so it is fixed: downloads start only when asked for.
        return false;
    }

    /**
     * True when the external storage that holds the cache folder is mounted and writable
     */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts. A read-only mount, a shared card or a removed card all give
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
