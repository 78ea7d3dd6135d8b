package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Access to the audio cache entries, keyed by URL.
 */
public interface CacheLoader {

    /**
     * Absolute path of the folder that holds the cached files
     */
    String getCacheFolder();

    /**
     * The entry for url, or CacheItem.empty() when unknown
     */
    CacheItem getItem(String url);

    /**
     * True when there is an entry for url
     */
    boolean containsItem(String url);

    /**
     * True when the entry exists and its cached flag is set
     */
    boolean isCached(String url);

    /**
     * Stores the size on a known entry
     */
    void setItemSize(String url, int size);

    /**
     * Stores size and state, then tells the listener once
     */
    void setItemSizeAndStatus(String url, int size, CacheItem.CacheState status);

    /**
     * Sets the state, creating the entry when unknown, then tells the listener
     */
    void setItemStatus(String url, CacheItem.CacheState status);

    /**
     * Stores the file name relative to the cache folder, creating the entry when unknown
     */
    void setItemPath(String url, String path);

    /**
     * Sets the cached flag on a known entry, without telling the listener
     */
    void setItemFlag(String url, boolean value);

    /**
     * The entry's state, or NONE when unknown
     */
    CacheItem.CacheState getStatus(String url);

    /**
     * Sets the one status listener; null clears it
     */
    void setListener(StatusListener listener);

    /**
     * Full path of the cached file, or "" when the entry is unknown or has no path
     */
    String getFilePath(String url);

    /**
     * A readable name for the entry
     */
    String getDisplayName(String url);

    /**
     * A file name, without folder, that is always the same for the same URL
     */
    String createFileName(String url);
}
