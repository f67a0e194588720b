/*
 * Applies one finished download to a cache map and writes that map to its app-private file, on the
 * IntentService worker thread. It uses the map registered with AudioCacheService under
 * AUDIO_CACHE_FILENAME, or else reads a fresh map from that file. It marks KEY as cached and
 * DOWNLOADED at PATH, saves the map, and replies by local broadcast with the result appended to
 * BROADCAST. Its static startForeground is shared with AudioCacheSaver. onDestroy sets the
 * volatile stopped flag, which pending requests check before changing anything.
 */
package com.ixvenia.gade.mp3offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which need not be the current one, in the foreground, and answers SAVED (or ERROR, CANCELLED)
 * echoing the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * The request extras are read under this prefix, and all of them are echoed in the reply.
     */
    static final String EXTRA = "com.ixvenia.gade.mp3offline.extra.";
    static final String BROADCAST = "com.ixvenia.gade.mp3offline.AudioCacheUpdater.broadcast.";

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Puts service in the foreground with a notification on the "audio_cache" channel. */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this, R.id.audio_cache_update_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a reply.
        if (!"com.ixvenia.gade.mp3offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            // A registered map is changed in place, so whoever holds that object sees the new
            // entry as well as the file.
            AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
            if (map == null) {
                // Otherwise the map starts at the service's default capacity and is filled from
                // the file, so entries already saved there are kept when it is written back.
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try {
                    map.readFrom(openFileInput(filename));
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map.
                }
            }
            // The flag is checked after loading, so a destroyed service may still read the file
            // but changes nothing and answers CANCELLED.
            if (stopped) {
                result = "CANCELLED";
            } else {
                // All three marks go into memory before the single writeTo. An IOException from
                // reading or writing answers ERROR.
                map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.writeTo(getFileStreamPath(filename));
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        // putExtras copies every request extra, so the listener gets KEY, PATH and
        // AUDIO_CACHE_FILENAME back with the result action.
        Intent reply = new Intent(BROADCAST + result).putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        stopForeground(true);
        super.onDestroy();
    }
}
