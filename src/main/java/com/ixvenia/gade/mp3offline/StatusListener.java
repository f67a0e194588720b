/*
 * One callback per status change, carrying the key and its new status.
 */
package com.ixvenia.gade.mp3offline;

/**
 * Told by an AudioCacheMap after it changes the status of a key.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status newStatus);
}
