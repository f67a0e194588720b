/*
 * Saves one registered AudioCacheMap to its app-private file on the IntentService worker thread
 * and reports the outcome as a local broadcast. onCreate puts the service in the foreground
 * through AudioCacheUpdater.startForeground before any request is handled. onHandleIntent looks
 * the map up by FILENAME, writes it, and sends the result. onDestroy sets the stopped flag, which
 * later requests check before writing.
 */
package com.ixvenia.gade.mp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that app-private cache
 * file, in the foreground, and answers SAVED (or ERROR, CANCELLED) with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * This is the prefix of the reply actions; the result word is appended to it, as in BROADCAST
     * + "SAVED".
     */
    static final String BROADCAST = "com.ixvenia.gade.mp3offline.AudioCacheSaver.broadcast.";

    /**
     * onDestroy sets this on the main thread and the worker thread reads it, hence volatile; once
     * it is true, requests answer CANCELLED without writing.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheUpdater.startForeground(this, R.id.audio_cache_save_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
        // ERROR is the default, so a filename with no registered map answers ERROR without
        // touching any file.
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Every reply carries FILENAME back, so a listener can tell which file the result is for.
        Intent reply = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ixvenia.gade.mp3offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        stopForeground(true);
        super.onDestroy();
    }
}
