/*
 * Owns one MediaPlayer at a time and drives it over the held Playlist, with commands arriving on
 * the main thread. onStartCommand dispatches the action intents, and play, skip and onCompletion
 * all lead into startTrack. startTrack releases the old player, records the new current item,
 * picks an asset descriptor, a cached file or the URL, and prepares asynchronously; onPrepared
 * then chooses Playing or Paused from playOnReady. setState is the one place the state changes: it
 * mirrors the state onto the playlist, broadcasts it, and drives the foreground notification and
 * the one-second position tick. Static hooks, posted from worker threads, reach the running
 * instance to mark or swap lists.
 */
package com.ixvenia.gade.mp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. A screen binds it (START) and hands it its Playlist; PLAY, PAUSE, STOP,
 * PREVIOUS and NEXT intents then drive an android.media.MediaPlayer over that list. Asset items come
 * from the APK assets; web and live items from the file the offline cache holds, else from their
 * URL. It keeps the shared Playlist's playerState and reports state, position, now-playing text,
 * track changes and errors as local broadcasts, and shows a foreground notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared; Stopped is also the initial state.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.ixvenia.gade.mp3offline.audio.action.";
    private static final String EXTRA = "com.ixvenia.gade.mp3offline.extra.";
    private static final String BROADCAST = "com.ixvenia.gade.mp3offline.broadcast.";
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, reached by the static hooks; used on the main thread only. */
    private static AudioService instance;

    /** Start offset in ms within the next track that is prepared (the screens write 0). */
    public int startPosition;

    /**
     * This handler is bound to the main looper, so positionTick runs on the same thread as
     * onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    /**
     * This is set when a manager expanded the held list. A later PLAY that brings a load intent
     * then reloads the list instead of playing the stale one.
     */
    private boolean playlistSuperseded;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; getDuration, getPosition and seekTo
     * touch the player only while it holds.
     */
    private boolean prepared;
    /**
     * Whether the track being prepared starts once it is ready; skip reads it to carry a pending
     * start over to the new track.
     */
    private boolean playOnReady;
    /**
     * True when a web or live item plays from its URL because no cached file was found.
     */
    private boolean streaming;
    private AudioItem currentItem;
    private String nowPlayingText;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Holds the id of a list whose load intent was sent and whose playlistLoaded has not arrived
     * yet; pendingTrackIndex is the track to play then.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            // The tick reschedules itself only while playing, so a pause or stop ends the loop;
            // setState starts it again on Playing.
            if (isPlaying()) {
                Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
                send(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * A manager expanded the list `template` stands for (worker thread). A held list with its id is
     * superseded: a PLAY for that id reloads it through its load intent.
     */
    public static void playlistExpanded(final Playlist template) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Running on the main thread keeps this flag in step with onStartCommand, which
                // reads it.
                if (instance != null && template.matches(instance.playlist)) {
                    instance.playlistSuperseded = true;
                }
            }
        });
    }

    /** A manager loaded a fresh list (worker thread); it is played if a PLAY waits for it. */
    public static void playlistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A load for an id no PLAY is waiting for is ignored, and so is a second arrival
                // after the first has cleared pendingPlaylistId.
                if (instance != null && loaded.id != null && loaded.id.equals(instance.pendingPlaylistId)) {
                    instance.pendingPlaylistId = null;
                    instance.setPlaylist(loaded);
                    instance.play(instance.pendingTrackIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only while it still points at this service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the branches below, so nothing
        // happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // A missing extra gives −1, which play treats as resume.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // A reload happens only when the PLAY brings both an id and a load intent, and no list
            // is held, the held list was superseded, or its id differs. Otherwise the held list
            // plays at once.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || playlistSuperseded || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // The title is kept as the now-playing text while the list loads, where
                // getNowPlayingText finds it.
                nowPlayingText = intent.getStringExtra(EXTRA + "TITLE");
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so a later playlistLoaded for that
                    // id is ignored.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // This is cleared even while Preparing, so a track still being prepared comes up
            // Paused instead of starting.
            playOnReady = false;
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            skip(false);
        } else if (getNextAction().equals(action)) {
            skip(true);
        }
        // The system does not restart the service after killing it, so onStartCommand never gets a
        // null intent from such a restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Plays `index` of the held list; −1 resumes the current track or starts the list's current one. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // With no current item, the list's own current index is used. A −1 from either lookup
            // falls back to index 0.
            index = currentItem != null ? playlist.indexOf(currentItem) : playlist.getCurrentIndex();
            if (index == -1) {
                index = 0;
            }
        }
        AudioItem item = playlist.getItem(index);
        // For the track already loaded there is no restart. Paused resumes in place, Preparing
        // starts once onPrepared runs, and Playing is left as it is.
        if (item != null && item.matches(currentItem) && player != null) {
            playOnReady = true;
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else if (item != null) {
            // Any other track is loaded afresh and set to play when ready.
            startTrack(index, true);
        }
    }

    /** PREVIOUS / NEXT: moves through the list; a loaded player goes on with the new track. */
    private void skip(boolean forward) {
        if (playlist == null) {
            return;
        }
        // This is decided before the move because startTrack resets the state. A playing track, or
        // one being prepared to play, goes on with the new track; a paused one stays paused.
        boolean play = state == PlaybackState.Playing || (state == PlaybackState.Preparing && playOnReady);
        if (forward) {
            // When advance reports false, nothing changes and nothing is broadcast.
            if (!playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                return;
            }
        } else {
            playlist.previous();
        }
        // Stopped is only broadcast again, so screens refresh after the current index moved,
        // without creating a player.
        if (state == PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        } else {
            startTrack(playlist.getCurrentIndex(), play);
        }
    }

    private void startTrack(int index, boolean playWhenReady) {
        // The old player is released first, so at most one MediaPlayer exists; its position tick
        // is removed with it.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            // An index with no item stops the whole service.
            stop();
            return;
        }
        // The index and currentItem are set before TRACK_CHANGED goes out, so listeners reading
        // getCurrentItem see the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        playOnReady = playWhenReady;
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        // An empty title falls back to the uri.
        setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(
                        TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once setDataSource has returned.
                afd.close();
            } else {
                String path = cachedPath(item.uri);
                // No cached file means the URL is streamed, which isStreaming then reports.
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
            // prepareAsync returns at once; onPrepared or onError follows as a later callback.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** The downloaded file of uri in the cache service's current map ("audio_cache.dat"), or null. */
    private static String cachedPath(String uri) {
        // This always reads the map registered under "audio_cache.dat", whichever file
        // AudioCacheUpdater was told to write.
        AudioCacheMap map = AudioCacheService.getRegisteredMap("audio_cache.dat");
        String path = map != null && map.isCached(uri) ? map.getPath(uri) : "";
        // A stored path whose file no longer exists also gives null, so playback falls back to the
        // URL.
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // startPosition is read on every prepare and is never reset here, so a nonzero value also
        // applies to later tracks until a caller writes it again.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        // playOnReady false (after a PAUSE, or a skip while Paused) leaves the track loaded and
        // Paused.
        if (playOnReady) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /** End of a track: the list's repeat mode picks the next one (ONE_TRACK: the same); none stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With TRACK_ENDED, advance applies the repeat mode, and whatever track it picks always
        // starts playing.
        if (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentIndex(), true);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** The current item cannot be played: stop, then report it (the screens show the message). */
    private void fail() {
        // The message names the failed track by its now-playing text.
        String title = nowPlayingText;
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_cannot_play, title));
        send(intent);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        playOnReady = false;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service, but a bound screen keeps it alive until it unbinds.
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTick);
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared and streaming are reset even when no player exists, so the getters report no
        // track.
        prepared = false;
        streaming = false;
    }

    /** Keeps the state on the shared list, then broadcasts it; the notification follows playing. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Screens read playerState from the shared list, so it must follow every state change.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        send(intent);
        if (newState == PlaybackState.Playing) {
            // Every change to Playing, including a resume, re-posts the foreground notification
            // with the current now-playing text.
            startForeground(NOTIFICATION_ID, buildNotification());
            // Removing the tick first keeps a single loop when Playing is set twice.
            handler.removeCallbacks(positionTick);
            handler.post(positionTick);
        } else if (newState == PlaybackState.Paused) {
            // When Paused, the notification stays but the service leaves the foreground; stop()
            // handles Stopped.
            stopForeground(false);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The now-playing text; a tap opens the screen the list belongs to. */
    private Notification buildNotification() {
        // Notification channels exist only from Android O on; creating an existing channel again
        // does not duplicate it, so this runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        // Without an activity class name, tapping the notification does nothing.
        if (playlist != null && playlist.activityClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.activityClassName)
                    .putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A newly set list is never marked as superseded.
        playlistSuperseded = false;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean hasTrack() {
        // True only after onPrepared, not merely once a track has been chosen.
        return prepared;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Clears (false) a pending start of the track being prepared. */
    public void setPlayOnReady(boolean playOnReady) {
        this.playOnReady = playOnReady;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /**
     * With no list held the mode is dropped, and getRepeatMode then reports OFF.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int ms) {
        // A seek before the track is prepared is ignored.
        if (prepared) {
            player.seekTo(ms);
        }
    }

    public int getDuration() {
        // −1 means no prepared track, the same as in getPosition.
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }
}
