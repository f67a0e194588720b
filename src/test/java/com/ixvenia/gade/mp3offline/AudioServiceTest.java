/*
 * Drives AudioService through its start-command actions under Robolectric, with ShadowMediaPlayer
 * playing the tones and the main looper clock advanced by hand. setUp gives every tone file a 3000
 * ms duration and a 100 ms preparation delay, reaches the service instance through its binder, and
 * records every local broadcast the service sends. Each test can then check both the service's
 * getters and the order of its STATE, TEXT, TRACK and ERROR broadcasts. Commands go straight to
 * onStartCommand through send, and idle then runs whatever callbacks have come due, so a test must
 * idle past the preparation delay before a track counts as playing.
 */
package com.ixvenia.gade.mp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The service's action, extra and broadcast names are these prefixes followed by a suffix such
     * as PLAY, TRACK_INDEX or STATE_CHANGED.
     */
    private static final String ACTION = "com.ixvenia.gade.mp3offline.audio.action.";
    private static final String EXTRA = "com.ixvenia.gade.mp3offline.extra.";
    private static final String BROADCAST = "com.ixvenia.gade.mp3offline.broadcast.";
    private static final String URL = "http://127.0.0.1:47291/files/";
    /**
     * Three web items; setUp registers media info for each of these data sources.
     */
    private static final String[] FILES = {URL + "tone_a.wav", URL + "tone_b.wav", URL + "tone_c.wav"};
    private static final String[] TITLES = {"Tone A", "Tone B", "Tone C"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received since setUp, in arrival order; extras() filters it by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String file : FILES) {
            // MediaInfo(3000, 100) makes each track last 3000 ms and take 100 ms of looper time to
            // prepare, which sets the idle times used in the tests.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(3000, 100));
        }
        Intent start = new Intent(ACTION + "START", null, app, AudioService.class);
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder's serviceRef yields the instance that create() set up, so tests call its
        // methods directly rather than through a connection.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        playlist = list("Audio491170/playlist_0", FILES, TITLES);
    }

    /**
     * Builds a web-only list: descriptions are an array of nulls the length of files, and every
     * entry is typed web.
     */
    private static Playlist list(String id, String[] files, String[] titles) {
        return new Playlist.PlaylistBuilder(id, null)
                .addTracks(files, titles, new String[files.length], new String[] {"web", "web", "web"})
                .build();
    }

    /**
     * Delivers a command the way the system would, with startId 1; a null trackIndex leaves the
     * extra out, while -1 is sent as is and, as pauseThenPlayResumes shows, resumes the current
     * item.
     */
    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        if (trackIndex != null) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then; the shadow player's
     * preparation, completion and the service's position updates happen here rather than during
     * send.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Collects the named string extra from each broadcast with this action; with an extra that is
     * never set, such as none, the list holds nulls and is used only to count broadcasts.
     */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                values.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    /**
     * 200 ms covers the 100 ms preparation delay, so the item is playing on return.
     */
    private void playAndWait(int index) {
        service.setPlaylist(playlist);
        send("PLAY", index);
        idle(200);
    }

    @Test
    public void playWithIndexPlaysThatItem() {
        playlist.activityClassName = "com.ixvenia.gade.mp3offline.Audio491170";
        service.setPlaylist(playlist);
        send("PLAY", 1);
        // Preparation is asynchronous: right after PLAY the service is still Preparing, and only
        // idling moves it to Playing.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        idle(1200);

        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(3000, service.getDuration());
        assertTrue(service.isStreaming());
        assertEquals("[Preparing, Playing]", extras("STATE_CHANGED", "STATE").toString());
        assertEquals("[Tone B]", extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        assertEquals(1, extras("TRACK_CHANGED", "none").size());
        // Over 1200 ms of playback at least two position updates are expected; the exact count
        // depends on the service's update interval.
        assertTrue(extras("POSITION_CHANGED", "none").size() >= 2);
        // The foreground notification's content intent must reopen the playlist's activity and
        // mark that it came from the notification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(playlist.activityClassName, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseThenPlayResumes() {
        playAndWait(0);
        idle(1000);
        send("PAUSE", null);
        // The position is read right after PAUSE; another second of idle must not move it, and
        // resuming must continue from it.
        int position = service.getPosition();
        idle(1000);
        assertTrue(service.isPaused());
        assertEquals(position, service.getPosition());

        // Index -1 resumes the current item rather than choosing a track, so playback goes on from
        // the paused position without a new Preparing state.
        send("PLAY", -1);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(position, service.getPosition());
        idle(100);
        assertEquals("[Preparing, Playing, Paused, Playing]", extras("STATE_CHANGED", "STATE").toString());
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        playAndWait(2);
        // With repeat OFF, NEXT on the last item (index 2 of 0..2) changes nothing and playback
        // continues.
        send("NEXT", null);
        assertSame("OFF: no track after the last", playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps both ways: NEXT from 2 goes to 0, then PREVIOUS from 0 goes back to 2.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("NEXT", null);
        idle(200);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
        send("PREVIOUS", null);
        idle(200);
        assertSame(playlist.getItem(2), service.getCurrentItem());

        // PREVIOUS while paused moves from 2 to 1 without starting playback.
        send("PAUSE", null);
        send("PREVIOUS", null);
        idle(200);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue("a paused player stays paused on the new track", service.isPaused());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // The repeat mode is set on the playlist itself, and the service follows that field,
        // including changes made while it plays.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playAndWait(1);
        // Trace: preparation ends at 100 ms and the 3000 ms track ends at 3100 ms, inside the 200
        // + 3050 ms idled, so ONE_TRACK has restarted item 1.
        idle(3050);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Each 3100 ms spans one 3000 ms track plus its 100 ms preparation, so ALL_TRACKS steps
        // from 1 to 2 and then wraps from 2 to 0.
        idle(3100);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        idle(3100);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // With OFF, the end of the last item stops playback instead of advancing; 3200 ms covers
        // its preparation and full length.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send("PLAY", 2);
        idle(3200);
        assertTrue(service.isStopped());
    }

    @Test
    public void stopStops() {
        playAndWait(0);
        send("STOP", null);
        idle(100);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertNull(service.getCurrentItem());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        // Index 2 is the state broadcast that follows Preparing and Playing.
        assertEquals("Stopped", extras("STATE_CHANGED", "STATE").get(2));
    }

    @Test
    public void unplayableItemSendsError() {
        String bad = URL + "missing.wav";
        // addException makes the shadow player throw this IOException when given the missing URI
        // as its data source, so item 0 cannot be prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("404"));
        playlist = list("Audio491170/playlist_0", new String[] {bad, FILES[1], FILES[2]}, TITLES);
        playAndWait(0);

        assertTrue(service.isStopped());
        // The failure ends at Stopped without reaching Playing, and one ERROR broadcast carries
        // the audio_error_cannot_play text formatted with the failed item's title.
        assertEquals("[Preparing, Stopped]", extras("STATE_CHANGED", "STATE").toString());
        assertEquals("[" + app.getString(R.string.audio_error_cannot_play, "Tone A") + "]",
                extras("ERROR", "ERROR_MESSAGE").toString());
    }

    @Test
    public void playForAListNotHeldLoadsItFirst() {
        // Only the action of this LOAD intent is checked; it is what the PendingIntent wraps.
        Intent load = new Intent("LOAD").setClassName(app, "com.ixvenia.gade.mp3offline.Audio491170_PlaylistManager");
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 2);
        // PLAY names a playlist id the service does not hold and carries the PendingIntent that
        // loads it.
        play.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        // The service fires the load PendingIntent, seen here as a started service, and stays
        // stopped until a list arrives.
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // A loaded list with another id is ignored; the one whose id matches the pending PLAY is
        // adopted and its track 2 starts.
        AudioService.playlistLoaded(list("Audio491182/playlist_0", FILES, TITLES));
        AudioService.playlistLoaded(playlist);
        idle(200);
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // Once its manager expanded it anew, the held list is superseded: the next PLAY reloads.
        AudioService.playlistExpanded(list(playlist.id, new String[0], new String[0]));
        idle(10);
        service.onStartCommand(play, 0, 2);
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void itemTheCacheHoldsPlaysFromItsFile() throws IOException {
        // The map records FILES[1] as cached at an empty local file, which gets media info of its
        // own with no preparation delay.
        AudioCacheMap map = new AudioCacheMap(10, null);
        File file = new File(map.createPath(FILES[1]));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setPath(FILES[1], file.getPath());
        map.setCached(FILES[1], true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // registerMap publishes the map under the cache file name so the service sees it; the
        // finally block clears it so later tests do not inherit it.
        AudioCacheService.registerMap("audio_cache.dat", map);
        try {
            playAndWait(1);
            assertTrue(service.isPlaying());
            // The cached item plays from its local path, so the service does not report streaming.
            assertFalse(service.isStreaming());

            file.delete();
            // Moving to item 0 first makes the next PLAY of item 1 a fresh start, at which the
            // deleted file is found missing.
            playAndWait(0);
            send("PLAY", 1);
            idle(200);
            assertTrue("a cached item whose file is gone is streamed", service.isStreaming());
        } finally {
            AudioCacheService.registerMap("audio_cache.dat", null);
        }
    }
}
