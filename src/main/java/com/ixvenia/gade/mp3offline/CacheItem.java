/*
 * Keeps one key's mutable cache record: whether its file is kept, the file name, the status, the
 * playback position and the last-use time. copy gives a detached record, so a caller can change it
 * without touching the stored one.
 */
package com.ixvenia.gade.mp3offline;

/**
 * The cache record of one URI (the key of its AudioCacheMap).
 */
public class CacheItem {

    /** The states of a cache record; the names are broadcast and stored in cache files. */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The file for this key is downloaded and kept. */
    public boolean cached;
    /** The file's name inside the cache directory, without a directory part. */
    public String fileName = "";
    public Status status = Status.NONE;
    /** Playback position in ms. */
    public int progress;
    /** When the record was last used, for the least-recently-used order. */
    public long lastUsed;

    /** The record for a key that has none: not cached, no file, status NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field; every field is a primitive, an enum or a String, so the copy shares
     * no mutable state with the original.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        item.lastUsed = lastUsed;
        return item;
    }
}
