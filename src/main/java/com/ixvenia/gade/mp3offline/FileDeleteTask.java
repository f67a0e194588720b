/*
 * Runs File.delete on an AsyncTask worker and delivers the Boolean in onPostExecute; a null
 * listener is allowed and simply drops the result.
 */
package com.ixvenia.gade.mp3offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file on a worker thread and tells its listener on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told on the main thread when the delete has finished. */
    public interface DeleteResultListener {
        void onDeleteFinished(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that is already missing counts as success: delete fails, but exists is false, so
        // the result is true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onDeleteFinished(result);
        }
    }
}
