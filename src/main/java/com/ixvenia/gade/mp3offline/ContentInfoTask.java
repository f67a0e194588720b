/*
 * Runs a MediaMetadataRetriever on a worker thread, picking the data-source overload from the
 * URI's scheme. The resulting TrackDetails go to the InfoCallback in onPostExecute, and any
 * failure becomes null instead of an exception.
 */
package com.ixvenia.gade.mp3offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (artist, album, year) of an item's URI: an http(s) URL, a file path or a
 * file:// URI. Hands them to the callback on the main thread (null when they cannot be read).
 */
public class ContentInfoTask extends MetadataTask<String, TrackDetails> {

    private final InfoCallback callback;

    public ContentInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if (uri.startsWith("file://")) {
                retriever.setDataSource(uri.substring("file://".length()));
            } else if (!uri.contains("://")) {
                retriever.setDataSource(uri);
            } else {
                return null;
            }
            return TrackDetails.from(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            // release runs on every path, the early null return included, so the retriever is
            // always freed.
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onInfo(details);
    }
}
