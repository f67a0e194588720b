/*
 * from builds the three fields from a MediaMetadataRetriever that the caller has already pointed
 * at the source. It reads each one through tag, which turns a missing value into "". The
 * constructor takes its values as given.
 */
package com.ixvenia.gade.mp3offline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an asset or file: artist, album and year, each "" when missing.
 */
public class TrackDetails {

    public final String artist;
    public final String album;
    public final String year;

    public TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of the retriever's source: artist falls back to album artist, then author. */
    static TrackDetails from(MediaMetadataRetriever retriever) {
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Only an empty artist tries the next key, so album artist and then author are read only
        // as fallbacks.
        if (artist.isEmpty()) {
            artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        if (artist.isEmpty()) {
            artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        }
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.isEmpty()) {
            String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            // The year falls back to the first four characters of the DATE tag. A DATE shorter
            // than four characters is kept whole, and a missing one leaves "".
            year = date.length() >= 4 ? date.substring(0, 4) : date;
        }
        return new TrackDetails(artist, tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
