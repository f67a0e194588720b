/*
 * Exercises the playlist manager IntentServices against a local MediaServer that serves the audio
 * assets, plus the Playlist order rules they rely on. Each test registers a receiver for one
 * manager's broadcast prefix, runs requests synchronously through handle or on a worker thread,
 * and reads the broadcast names back with received. Managers keep their current playlist in static
 * state, set through setCurrentPlaylist or setPlaylist, so a test seeds that state before EXPAND
 * or SAVE and inspects it afterwards. LOAD and SAVE carry the list through a JSON file in
 * app-private storage, named by the FILENAME extra.
 */
package com.ixvenia.gade.mp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvenia.gade.mp3offline.stubs.MediaServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The playlist managers' LOAD / EXPAND / SAVE / CANCEL requests, and the Playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Manager extras are this prefix followed by FILENAME, STATUS, the *_RES_ID array ids and
     * similar names.
     */
    private static final String EXTRA = "com.ixvenia.gade.mp3offline.PlaylistManager.extra.";
    /**
     * Base URI that the feed's expanded items are expected to point to.
     */
    private static final String FEED = "http://127.0.0.1:47291/files/";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private MediaServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets a fresh server over the asset audio directory; stopServer releases it
        // afterwards.
        server = MediaServer.start(new File("src/main/assets/audio"), MediaServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Receivers are registered per prefix and never removed, so several listen calls in one test
     * all feed the same broadcasts list.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                broadcasts.add(i);
            }
        }, filter);
    }

    /** The received broadcasts as "NAME" or "NAME STATUS". */
    private List<String> received() {
        // LocalBroadcastManager.sendBroadcast delivers on the main looper, so idling first flushes
        // pending broadcasts into the list.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent i : broadcasts) {
            String status = i.getStringExtra(EXTRA + "STATUS");
            // The regex drops everything up to the last dot, so prefix.broadcast.ERROR with STATUS
            // CANCELLED_EXPANDING becomes ERROR CANCELLED_EXPANDING.
            names.add(i.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
        }
        // Clearing makes each call return only what arrived since the previous call.
        broadcasts.clear();
        return names;
    }

    private Intent intent(String prefix, String action, Class<?> manager) {
        return new Intent(prefix + "action." + action, null, context, manager);
    }

    /**
     * Passes the four string-array resource ids from which EXPAND rebuilds the track list.
     */
    private static Intent withArrays(Intent i, int files, int titles, int descriptions, int types) {
        return i.putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
    }

    /**
     * Creates the IntentService and runs the intent through handleIntent on the calling thread, so
     * its broadcasts are already queued when this returns.
     */
    private static <T extends IntentService> void handle(Class<T> manager, Intent i) {
        Robolectric.buildIntentService(manager, i).create().handleIntent();
    }

    private static List<String> uris(Playlist p) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getItemUri(i));
        }
        return uris;
    }

    /**
     * A playlist with only an id and no tracks, used as a manager's current list before a request.
     */
    private static Playlist template(String id) {
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder((Context) null);
        pb.id = id;
        return pb.build();
    }

    @Test
    public void expandTurnsTheFeedIntoItemsSavesItAndLoadBringsItBack() {
        String prefix = Audio491182_PlaylistManager.getActionPrefix();
        listen(prefix);
        // The manager must already hold a list with the target id; EXPAND fills that id with the
        // feed's items.
        Audio491182_PlaylistManager.setCurrentPlaylist(template("Audio491182/playlist_1"));

        handle(Audio491182_PlaylistManager.class, withArrays(intent(prefix, "EXPAND", Audio491182_PlaylistManager.class),
                R.array.Audio491182_track_files, R.array.Audio491182_track_titles,
                R.array.Audio491182_track_descriptions, R.array.Audio491182_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio491182_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // SAVE_AFTER_EXPANDING makes one request broadcast both results, the expansion first.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        Playlist expanded = Audio491182_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio491182/playlist_1", expanded.id);
        // The single feed entry becomes its three enclosures, followed by the asset entry and the
        // stream entry from the resource arrays.
        assertEquals(Arrays.asList(FEED + "tone_a.wav", FEED + "tone_b.wav", FEED + "tone_c.wav",
                "audio/tone_a.wav", "http://127.0.0.1:47291/stream"), uris(expanded));
        // The expanded item's title is tone_b, its file's base name.
        assertEquals("tone_b", expanded.getItem(1).title);
        assertTrue(expanded.getItem(2).isDownloadable());
        assertTrue(context.getFileStreamPath("Audio491182_playlist.json").isFile());

        handle(Audio491182_PlaylistManager.class, intent(prefix, "LOAD", Audio491182_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio491182_playlist.json"));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received());
        Playlist loaded = Audio491182_PlaylistManager.getCurrentPlaylist();
        // LOAD builds a new Playlist object from the file, equal in URIs but not the same
        // instance, and reports a file written just now as FRESH.
        assertNotSame(expanded, loaded);
        assertEquals(uris(expanded), uris(loaded));
        assertEquals(PlaylistStatus.FRESH, Audio491182_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void staleOrMissingFilesAreNotLoaded() throws Exception {
        String prefix = Audio491170_PlaylistManager.getActionPrefix();
        listen(prefix);
        // 25 hours back makes the file old enough that LOAD reports STALE; the second LOAD names a
        // file that does not exist and gets NOT_FOUND.
        long dayAndHourAgo = System.currentTimeMillis() - 25L * 60 * 60 * 1000;
        try (OutputStream out = context.openFileOutput("Audio491170_playlist.json", Context.MODE_PRIVATE)) {
            // A hand-written file in the saved format: a timestamp in milliseconds next to the
            // playlist object.
            out.write(("{\"timestamp\":" + dayAndHourAgo + ",\"playlist\":{\"id\":\"Audio491170/playlist_0\",\"items\":[]}}")
                    .getBytes(StandardCharsets.UTF_8));
        }

        handle(Audio491170_PlaylistManager.class, intent(prefix, "LOAD", Audio491170_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio491170_playlist.json"));
        handle(Audio491170_PlaylistManager.class, intent(prefix, "LOAD", Audio491170_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "missing.json"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND"), received());
    }

    @Test
    public void saveWritesTheCurrentListAndLoadRestoresIt() {
        String prefix = Audio509189_PlaylistManager.getActionPrefix();
        listen(prefix);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(context).addTracks(context, R.array.Audio509189_track_files,
                R.array.Audio509189_track_titles, R.array.Audio509189_track_descriptions, R.array.Audio509189_track_types);
        pb.id = "Audio509189/playlist_2";
        pb.activityClassName = "com.ixvenia.gade.mp3offline.Audio509189";
        pb.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = pb.build();
        // Index, repeat mode, player state and activity class are all set so the round trip must
        // carry each of them, not only the tracks.
        saved.setCurrentIndex(2);
        saved.playerState = AudioService.PlaybackState.Paused;
        Audio509189_PlaylistManager.setCurrentPlaylist(saved);

        handle(Audio509189_PlaylistManager.class, intent(prefix, "SAVE", Audio509189_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio509189_playlist.json"));
        // createLoadIntent gives a LOAD request for the named file, handled the same way as the
        // hand-built intents.
        handle(Audio509189_PlaylistManager.class, Audio509189_PlaylistManager.createLoadIntent(context, "Audio509189_playlist.json"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), received());
        Playlist loaded = Audio509189_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        // loaded is a distinct object, so it is compared by matches and sameTracksAs rather than
        // identity.
        assertTrue(loaded.matches(saved));
        assertTrue(loaded.sameTracksAs(saved));
        assertEquals("com.ixvenia.gade.mp3offline.Audio509189", loaded.activityClassName);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals("Closing Tone", loaded.getItem(2).title);
        assertTrue(loaded.getItem(0).isAsset());
        // Source types survive the file: item 0 is still an asset and item 3 still live.
        assertTrue(loaded.getItem(3).sourceType.isLive());
    }

    /** The manager with its track files pointed at a slow feed server. */
    public static class SlowFeedManager extends Audio509191_PlaylistManager {
        /**
         * Static because Robolectric creates the service instance; it must be set before the
         * service is built.
         */
        static String feedUrl;

        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.Audio509191_track_files
                            ? new String[] {feedUrl, "http://127.0.0.1:47291/stream"} : super.getStringArray(id);
                }
            };
        }
    }

    @Test
    public void cancelDuringExpandEndsInCancelledExpanding() throws Exception {
        // Counts down when the manager's request reaches the feed handler, so CANCEL is sent only
        // once the fetch is under way.
        CountDownLatch requested = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back to build feedUrl.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/feed.xml", ex -> {
            requested.countDown();
            try {
                // The 500 ms delay holds the fetch open long enough for CANCEL to arrive before
                // any feed items exist.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "<rss><channel><item><enclosure url=\"http://127.0.0.1/x.wav\"/></item></channel></rss>"
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        slow.start();
        SlowFeedManager.feedUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/feed.xml";
        String prefix = Audio509191_PlaylistManager.getActionPrefix();
        listen(prefix);
        Playlist template = template("Audio509191/playlist_3");
        Audio509191_PlaylistManager.setPlaylist(template);
        Intent expand = withArrays(intent(prefix, "EXPAND", SlowFeedManager.class),
                R.array.Audio509191_track_files, R.array.Audio509191_track_titles,
                R.array.Audio509191_track_descriptions, R.array.Audio509191_track_types);
        SlowFeedManager manager = Robolectric.buildIntentService(SlowFeedManager.class, expand).create().get();

        // onHandleIntent runs on its own thread because it blocks on the slow feed while the test
        // thread delivers CANCEL through onStartCommand.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        manager.onStartCommand(intent(prefix, "CANCEL", SlowFeedManager.class), 0, 2);
        // Waits up to 10 s for EXPAND to return before stopping the server and checking
        // broadcasts.
        worker.join(10000);
        slow.stop(0);

        // Only the cancellation error arrives, with no PLAYLIST_EXPANDED, and the manager still
        // holds the very template instance.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), received());
        assertSame(template, Audio509191_PlaylistManager.getPlaylist());
    }

    @Test
    public void expandHandledAfterACancelReportsCancelledOnce() {
        Audio491170_PlaylistManager.setCurrentPlaylist(template("Audio491170/playlist_0"));
        Audio491182_PlaylistManager.setCurrentPlaylist(template("Audio491182/playlist_1"));
        Audio509189_PlaylistManager.setCurrentPlaylist(template("Audio509189/playlist_2"));
        List<Class<? extends IntentService>> managers = Arrays.asList(Audio491170_PlaylistManager.class,
                Audio491182_PlaylistManager.class, Audio509189_PlaylistManager.class);
        for (Class<? extends IntentService> manager : managers) {
            // Each prefix is the class name with _PlaylistManager turned into .PlaylistManager.,
            // so Audio491170_PlaylistManager gives a prefix ending Audio491170.PlaylistManager.
            String prefix = manager.getName().replace("_PlaylistManager", ".PlaylistManager.");
            listen(prefix);
            IntentServiceController<? extends IntentService> controller =
                    Robolectric.buildIntentService(manager, intent(prefix, "EXPAND", manager)).create();
            // CANCEL goes in through onStartCommand before the EXPAND given at build time is
            // handled, so the expand must see the cancel and report CANCELLED_EXPANDING exactly
            // once.
            controller.get().onStartCommand(intent(prefix, "CANCEL", manager), 0, 1);
            controller.handleIntent();
            // received() clears the list, so each manager's check sees only its own broadcasts.
            assertEquals(manager.getSimpleName(), Arrays.asList("ERROR CANCELLED_EXPANDING"), received());
        }
    }

    @Test
    public void onlyListsWithAPodcastEntryAreExpandedAndScreensNeverFetchTheFeed() {
        // The first two lists hold a podcast entry and count as expandable; the third does not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio491170_track_types, R.array.Audio491170_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio509191_track_types, R.array.Audio509191_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio509189_track_types, R.array.Audio509189_track_files));

        // Building from resources without EXPAND keeps the feed URI as one plain web item instead
        // of fetching it, so the list has 3 entries with the feed first.
        Playlist p = new Playlist.PlaylistBuilder(context).addTracks(context, R.array.Audio491182_track_files,
                R.array.Audio491182_track_titles, R.array.Audio491182_track_descriptions, R.array.Audio491182_track_types).build();
        assertEquals(3, p.size());
        assertEquals("http://127.0.0.1:47291/feed.xml", p.getItemUri(0));
        assertEquals(AudioItem.SourceType.WEB, p.getItem(0).sourceType);
    }

    @Test
    public void playOrderFollowsRepeatModeAndShuffleKeepsTheCurrentTrack() {
        Playlist p = new Playlist.PlaylistBuilder(context).addTracks(context, R.array.Audio509189_track_files,
                R.array.Audio509189_track_titles, R.array.Audio509189_track_descriptions, R.array.Audio509189_track_types).build();
        // This list has four items, so index 3 is the last: with repeat OFF, TRACK_ENDED there
        // returns false and leaves the index unchanged.
        p.setCurrentIndex(3);
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index on track end.
        p.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(3, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps a MANUAL advance from 3 to 0, and previous from 0 back to 3.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(3, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF, previous at index 0 stays at 0 instead of wrapping.
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        p.setCurrentIndex(2);
        AudioItem current = p.getCurrentItem();
        // Shuffle must keep the same item object current, whatever order it gives the rest.
        p.shuffle();
        assertSame(current, p.getCurrentItem());
    }
}
