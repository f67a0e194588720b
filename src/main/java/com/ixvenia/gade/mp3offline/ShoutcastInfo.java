/*
 * Immutable value built once per status line, with its fields in the line's own order. empty
 * supplies one shared instance with zero counts and an empty title.
 */
package com.ixvenia.gade.mp3offline;

/**
 * One parsed SHOUTcast v1 status line (7.html):
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class ShoutcastInfo {

    /**
     * Built once with every count at 0 and the title "", which keeps getSongTitle non-null for it.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** STREAMSTATUS: 1 when the source is connected. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    /**
     * Private behind getSongTitle, unlike the counts, which are public final fields.
     */
    private final String songTitle;

    public ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared "no stream info" instance; callers compare with it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The stream's song title, never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
