package com.ixvenia.gade.mp3offline;

import android.content.Intent;
import android.os.IBinder;

/**
 * TEMPORARY skeleton of the playback service, only so that Playlist and the playlist managers
 * compile; the real AudioService (branch player) replaces it.
 */
public class AudioService extends android.app.Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public static void playlistExpanded(Playlist p) {}

    public static void playlistLoaded(Playlist p) {}

    public IBinder onBind(Intent i) {
        return new ServiceBinder<>(this);
    }
}
