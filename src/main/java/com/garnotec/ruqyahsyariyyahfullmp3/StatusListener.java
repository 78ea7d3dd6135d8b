package com.garnotec.ruqyahsyariyyahfullmp3;

/**
 * Told by the cache map after every status change of an entry.
 */
public interface StatusListener {

    /**
     * @param url    URL of the entry
     * @param status its new state
     */
    void onStatusChange(String url, CacheItem.CacheState status);
}
