package com.ixvenia.gade.mp3offline;

/**
 * Receives the tags read by an AssetInfoTask or ContentInfoTask, on the main thread.
 */
public interface InfoCallback {

    /** The tags, or null when none could be read. */
    void onInfo(TrackDetails details);
}
