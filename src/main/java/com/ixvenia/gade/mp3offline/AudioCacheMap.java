/*
 * Keeps per-URI download records in an access-ordered LinkedHashMap. Whenever a new record takes
 * it over capacity, the least recently used idle records are trimmed and their files deleted.
 * Every setter goes through touch, which creates the record, stamps lastUsed and evicts. readFrom
 * and mergeFrom add records in bulk and evict once at the end. Plain lookups also reorder entries,
 * because get counts as an access. writeTo saves a copied snapshot, so the instance lock is
 * released before any bytes are written.
 */
package com.ixvenia.gade.mp3offline;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded, least-recently-used map from URI (key) to CacheItem, which also owns the cache
 * directory and reads and writes the cache files (format: int version 1, int count, then per
 * item UTF key, UTF fileName, boolean cached, UTF status name, int progress, long lastUsed).
 * Every method is synchronized: services read and change maps on worker threads.
 */
public class AudioCacheMap {

    /** Told after the map deletes a file itself, for example on eviction. */
    public interface DeleteListener {
        /**
         * result is true when the file was already missing or was deleted; this call runs while
         * the map's lock is held.
         */
        void onDelete(String key, String path, boolean result);
    }

    /** A shared empty map, compared by reference. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    /**
     * Called by setStatus on the calling thread with the map locked, on every set, even when the
     * status is unchanged.
     */
    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    // Access order: the first entry is the least recently used.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Because the map is access-ordered, this get also moves key to the most recently used end, as
     * do getPath, getStatus and getItem.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** The absolute path of the key's file, or "" when it has none. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item == null || item.fileName.length() == 0) ? "" : new File(getDirectory(), item.fileName).getPath();
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        touch(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /** The key's status, or null when the key is unknown. */
    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? null : item.status;
    }

    /** The cache directory (on external storage, so no Context is needed). */
    public synchronized String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixvenia.gade.mp3offline/files/audio_cache").getAbsolutePath();
    }

    /** A new absolute path in the directory for key: a hash of the key plus the URI's extension. */
    public synchronized String createPath(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        // The hash covers the whole key, query included, so URIs that differ only in their query
        // get different bases.
        String base = Integer.toHexString(key.hashCode());
        String fileName = base + extension;
        // If another key already records this name, suffixes are tried in turn, as in base.mp3,
        // then base_1.mp3, then base_2.mp3. Only names in the map are checked, not files on disk.
        // The path is not stored; setPath does that.
        for (int n = 1; isTakenByOther(key, fileName); n++) {
            fileName = base + "_" + n + extension;
        }
        return new File(getDirectory(), fileName).getPath();
    }

    private boolean isTakenByOther(String key, String fileName) {
        // The caller holds the lock; iterating entrySet does not count as access, so the order is
        // unchanged.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /** Stores the file name of path for key. */
    public synchronized void setPath(String key, String path) {
        // Only the name is kept and getPath recomputes the directory, so a path in any other
        // directory loses its directory.
        touch(key).fileName = new File(path).getName();
    }

    public synchronized void setCached(String key, boolean cached) {
        touch(key).cached = cached;
    }

    /** The live record of key, or CacheItem.empty() when it has none. */
    public synchronized CacheItem getItem(String key) {
        // The returned record is live, so caller changes reach the map without its lock or a
        // touch; the empty fallback is never added.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized void setProgress(String key, int progress) {
        touch(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        touch(key).progress = progress;
        // setStatus touches the record again, so lastUsed is stamped twice and the listener sees
        // the new progress already stored.
        setStatus(key, status);
    }

    /** The downloader's partial file for key, or "". */
    public synchronized String getTempPath(String key) {
        String path = getPath(key);
        // For example, ".../audio_cache/1a2b.mp3" gives ".../audio_cache/1a2b.mp3.part"; a key
        // without a file name gives "".
        return path.length() > 0 ? path + ".part" : "";
    }

    /** Copies all of other's items into this map; other's item wins on conflict. */
    public void mergeFrom(AudioCacheMap other) {
        // The snapshot is taken before this map is locked, so the two maps' locks are never held
        // together; the copies mean the maps share no CacheItem.
        Map<String, CacheItem> snapshot = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                // Putting an existing key replaces its record and moves it to the most recently
                // used end; evict runs only after the whole loop.
                items.put(entry.getKey(), entry.getValue());
            }
            evict();
        }
    }

    /** Reads the items of a cache file into this map. */
    public void readFrom(InputStream input) throws IOException {
        // Closing the DataInputStream also closes the caller's input.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(input))) {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version");
            }
            // Records are parsed into a local map first, so a truncated or bad file adds nothing,
            // and the lock is not held during I/O.
            Map<String, CacheItem> read = new LinkedHashMap<>();
            // A zero or negative count reads no records.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                String status = in.readUTF();
                item.progress = in.readInt();
                item.lastUsed = in.readLong();
                // An unknown status name leaves the status a new CacheItem starts with.
                for (CacheItem.Status s : CacheItem.Status.values()) {
                    if (s.name().equals(status)) {
                        item.status = s;
                    }
                }
                read.put(key, item);
            }
            synchronized (this) {
                // File order, not the stored lastUsed, sets the eviction order: later records
                // count as more recently used.
                items.putAll(read);
                evict();
            }
        }
    }

    /** Writes this map to file, through file.tmp renamed over it; one write at a time. */
    public void writeTo(File file) throws IOException {
        // The class lock serializes writes from all maps, so two maps saving the same file never
        // interleave on the shared .tmp.
        synchronized (AudioCacheMap.class) {
            Map<String, CacheItem> snapshot = snapshot();
            File tmp = new File(file.getPath() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
                out.writeInt(FILE_VERSION);
                out.writeInt(snapshot.size());
                for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeBoolean(item.cached);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                    out.writeLong(item.lastUsed);
                }
            }
            // The target is replaced only after tmp has been fully written and closed; if the
            // rename fails, tmp is left behind.
            if (!tmp.renameTo(file)) {
                throw new IOException("Unable to rename " + tmp);
            }
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Each record is copied, so later changes to the live map do not reach a writer or a
            // merging map.
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    // The record of key, created if absent, marked as just used.
    private CacheItem touch(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // The new record goes to the most recently used end, so evict reaches it last; if
            // every older record is queued or downloading, it can still be evicted.
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        item.lastUsed = System.currentTimeMillis();
        return item;
    }

    // Drops the least recently used items above capacity, except those queued or downloading,
    // and deletes their files.
    private void evict() {
        // Walks from the least recently used end. With capacity 2 and A (QUEUED), B and C in that
        // order, only B is dropped; if every record is active, the map stays over capacity.
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            CacheItem item = entry.getValue();
            if (item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING) {
                continue;
            }
            it.remove();
            if (item.fileName.length() > 0) {
                File file = new File(getDirectory(), item.fileName);
                // A file that is already missing counts as deleted.
                boolean result = !file.exists() || file.delete();
                if (deleteListener != null) {
                    deleteListener.onDelete(entry.getKey(), file.getPath(), result);
                }
            }
        }
    }
}
