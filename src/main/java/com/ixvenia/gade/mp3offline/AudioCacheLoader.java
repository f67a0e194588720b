/*
 * Loads one named cache file per request on the IntentService worker thread, which handles queued
 * intents one at a time. The file is parsed into a new map with the default capacity. That map is
 * registered unless the service was destroyed in the meantime, and a local broadcast reports the
 * outcome.
 */
package com.ixvenia.gade.mp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an app-private cache file into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name and answers LOADED (or FILE_NOT_FOUND, ERROR,
 * CANCELLED), echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST = "com.ixvenia.gade.mp3offline.AudioCacheLoader.broadcast.";

    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FILENAME");
        String result;
        try {
            // The map has no delete listener, so no one is told when a file holds more records
            // than capacity and evict deletes their files.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            map.readFrom(openFileInput(filename));
            // onDestroy sets stopped on another thread, and volatile makes the worker see it; a
            // file read by then is discarded, not registered.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action is, for example, BROADCAST + "LOADED"; putExtras copies every request extra,
        // so receivers can match the reply by FILENAME.
        Intent reply = new Intent(BROADCAST + result).putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
