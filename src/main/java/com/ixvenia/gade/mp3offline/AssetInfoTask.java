/*
 * Reads a packaged asset's tags with MediaMetadataRetriever in the task's background step and
 * hands them to an InfoCallback in onPostExecute. The task owns the descriptor it is given: the
 * descriptor is closed after reading, whether or not the tags could be read.
 */
package com.ixvenia.gade.mp3offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags (artist, album, year) of a packaged asset, given its open descriptor, and hands
 * them to the callback on the main thread (null when they cannot be read).
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackDetails> {

    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the asset's own bytes inside the file the descriptor opens.
            // Only the first descriptor passed is read.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return TrackDetails.from(retriever);
        } catch (Exception e) {
            // Any failure, including a source the retriever rejects, reaches the callback as null.
            return null;
        } finally {
            try {
                // Runs on success and on failure alike.
                retriever.release();
                fds[0].close();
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
