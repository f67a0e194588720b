package com.ixvenia.gade.mp3offline;

import android.os.AsyncTask;

/**
 * The common supertype of the track-info lookups (stream status, asset tags, URI tags): a
 * background task that reports to its listener on the main thread, and to nobody once cancelled.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
