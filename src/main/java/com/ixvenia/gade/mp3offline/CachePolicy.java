/*
 * Both checks read the external storage state on every call, so the answer follows mounts and
 * unmounts without keeping any flag.
 */
package com.ixvenia.gade.mp3offline;

import android.os.Environment;

/**
 * Whether the offline cache can be used: it lives on external storage, so it needs that storage
 * mounted read-write.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** True when external storage is mounted read-write; gates download and delete. */
    public static boolean isCacheAvailable() {
        // MEDIA_MOUNTED excludes read-only mounts, which report MEDIA_MOUNTED_READ_ONLY instead.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether queued items are requested again: needs writable storage. */
    public static boolean isAutoDownloadEnabled() {
        return isCacheAvailable();
    }
}
