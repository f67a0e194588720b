/*
 * Runs AudioCacheService under Robolectric against a local HttpServer. Each test creates the
 * service through a controller, sends it START, and binds to it to get the instance, then calls
 * its methods or feeds it command intents. Action and extra names are built from the ACTION and
 * EXTRA prefixes. Helper services it starts are handled by StartedServices, whose runUntil drives
 * them until a condition holds. A local receiver records every broadcast, and the release latch
 * holds the slow response open. Static map registrations are cleared in tearDown so that no index
 * carries over into the next test.
 */
package com.ixvenia.gade.mp3offline;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService driven through its intents and bound calls, with its helper services run as
 * started, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Extra names are this prefix plus a suffix, such as FROM_URI or STATUS.
     */
    private static final String EXTRA = "com.ixvenia.gade.mp3offline.extra.";
    private static final String ACTION = "com.ixvenia.gade.mp3offline.AudioCache.action.";
    /**
     * Every served body is this long and is sent in two halves of 20000 bytes.
     */
    private static final int TRACK_BYTES = 40000;

    private HttpServer server;
    private String base;
    /**
     * A one-shot latch: once counted down, by a test or by tearDown, /slow.mp3 stops waiting for
     * good.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private StartedServices services;
    /**
     * Holds the STATUS extra of each STATUS_CHANGE broadcast in arrival order, which lets a test
     * assert the exact sequence.
     */
    private final List<String> statuses = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every created service is tracked here so that tearDown destroys it; a test that destroys one
     * early removes it from the list first.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than a single thread, so a /slow.mp3 response blocked on the latch does
        // not stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // Storage is reported as mounted, because the service refuses downloads and deletes
        // otherwise, as the storage test shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        services = new StartedServices(app);
        IntentFilter filter = new IntentFilter("com.ixvenia.gade.mp3offline.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.ixvenia.gade.mp3offline.AudioCache.broadcast.DELETED");
        filter.addAction("com.ixvenia.gade.mp3offline.AudioCache.broadcast.ERROR");
        filter.addAction("com.ixvenia.gade.mp3offline.AudioCache.broadcast.SAVED");
        filter.addAction("com.ixvenia.gade.mp3offline.FileDownloader.broadcast.PROGRESS");
        // A broadcast that carries categories only matches a filter listing all of them, so
        // DEFAULT is added for intents that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    // Records the service's broadcasts and the downloader's progress.
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            // Every broadcast goes into received, but only status changes add to statuses.
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
    };

    @After
    public void tearDown() {
        // Held responses are released first so their server threads finish before the server
        // stops.
        release.countDown();
        // LocalBroadcastManager outlives the test: leave no receiver behind.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        services.destroy();
        server.stop(0);
        // The map registry is static and would outlive the test, so each index name the tests use
        // is cleared.
        for (String name : Arrays.asList("", "audio_cache.dat", "Audio491182_cache.dat")) {
            AudioCacheService.registerMap(name, null);
        }
    }

    // /track.mp3 audio; /slow.mp3 sends a part, then waits for release; /page.mp3 HTML; else 404.
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean html = path.equals("/page.mp3");
        // Any other path gets 404, and a length of -1 tells HttpServer there is no body.
        if (!html && !path.equals("/track.mp3") && !path.equals("/slow.mp3")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
        // The declared length covers both halves. The flush lets the client see the first half,
        // and its progress, while /slow.mp3 waits up to 10 seconds for release.
        exchange.sendResponseHeaders(200, TRACK_BYTES);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[TRACK_BYTES / 2]);
            out.flush();
            if (path.equals("/slow.mp3")) {
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(new byte[TRACK_BYTES / 2]);
        } catch (IOException | InterruptedException e) {
            // The client went away.
        }
    }

    private AudioCacheService startService() {
        // create only runs onCreate, so the start command is delivered by hand on the next line.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        controller.get().onStartCommand(new Intent(ACTION + "START"), 0, 1);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        return binder.serviceRef.get();
    }

    private void sendCommand(AudioCacheService service, String action, String uri) {
        // FROM_URI carries the target uri for DOWNLOAD and DELETE.
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + "FROM_URI", uri), 0, 2);
    }

    private long count(String broadcast) {
        // Matching on a dot plus the name compares only the last segment of the action.
        return received.stream().filter(i -> i.getAction().endsWith("." + broadcast)).count();
    }

    // Downloads uri through the service and waits until it is DOWNLOADED.
    private void download(AudioCacheService service, String uri) throws Exception {
        sendCommand(service, "DOWNLOAD", uri);
        services.runUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADED);
    }

    @Test
    public void downloadLandsInCacheWithProgressAndPlaysOnce() throws Exception {
        AudioCacheService service = startService();
        String uri = base + "/track.mp3";
        // The play intent names AudioService by class. Wrapped as a PendingIntent, it becomes the
        // AUTOPLAY_INTENT that the service starts when the download ends.
        Intent play = new Intent("com.ixvenia.gade.mp3offline.audio.action.PLAY").setClassName(app, "com.ixvenia.gade.mp3offline.AudioService");
        PendingIntent autoplay = PendingIntent.getService(app, 0, play, 0);
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 2);
        // The download notification is put in the foreground at once, before any bytes arrive.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

        services.runUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADED);

        File file = new File(service.getItemPath(uri));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertEquals(TRACK_BYTES, file.length());
        assertTrue(service.isCached(uri));
        // The full sequence in order, with nothing repeated or skipped.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(count("PROGRESS") > 0);
        // Once finished, the service leaves the foreground and has started exactly one other
        // service: the PLAY intent, so autoplay fires once.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, services.others.size());
        assertEquals(play.getAction(), services.others.get(0).getAction());
    }

    @Test
    public void cancelDuringDownloadEndsCancelledWithoutPartialFile() throws Exception {
        AudioCacheService service = startService();
        String uri = base + "/slow.mp3";
        // requestDownload returns true when the uri is accepted for download.
        assertTrue(service.requestDownload(uri));
        // Waiting for progress means the first half has arrived and the temporary file exists,
        // while the server holds back the rest.
        services.runUntil(() -> count("PROGRESS") > 0);
        File part = new File(service.getItemTempPath(uri));
        assertTrue(part.exists());

        service.cancelDownload(uri);
        // Both conditions are awaited because the temporary file may be removed after the status
        // changes.
        services.runUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.CANCELLED && !part.exists());

        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void cancelOfQueuedItemUnknownToDownloaderStillEndsCancelled() throws Exception {
        AudioCacheService service = startService();
        String uri = base + "/track.mp3";
        // The item is only marked QUEUED in the map, so no download is running for it when the
        // cancel comes.
        service.setItemStatus(uri, CacheItem.Status.QUEUED);

        service.cancelDownload(uri);
        services.runUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
    }

    @Test
    public void httpErrorOrHtmlAnswerEndsAsError() throws Exception {
        AudioCacheService service = startService();
        String missing = base + "/missing.mp3";
        String page = base + "/page.mp3";
        // One answer is a 404, the other a full 200 body whose content type is HTML; both must end
        // in ERROR.
        service.requestDownload(missing);
        service.requestDownload(page);

        services.runUntil(() -> service.getCacheItem(missing).status == CacheItem.Status.ERROR
                && service.getCacheItem(page).status == CacheItem.Status.ERROR);

        assertFalse(service.isCached(missing) || service.isCached(page));
        // The HTML body must not be kept as the item's file.
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    @Test
    public void deleteRemovesFileAndEntry() throws Exception {
        AudioCacheService service = startService();
        String uri = base + "/track.mp3";
        download(service, uri);
        File file = new File(service.getItemPath(uri));

        sendCommand(service, "DELETE", uri);
        services.runUntil(() -> !service.isCached(uri));

        assertFalse(file.exists());
        // Delete keeps the entry but resets it to READY and not cached.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertTrue(count("DELETED") > 0);
    }

    @Test
    public void deleteFinishingAfterDestroyStillClearsTheEntry() throws Exception {
        AudioCacheService service = startService();
        service.setCurrentFile("audio_cache.dat");
        String uri = base + "/track.mp3";
        download(service, uri);
        // The registered map is taken before the service is destroyed, so the check below still
        // reaches it.
        AudioCacheMap map = AudioCacheService.getRegisteredMap("audio_cache.dat");

        sendCommand(service, "DELETE", uri);
        // The service is destroyed while the delete is still pending.
        controllers.remove(0).destroy();

        services.runUntil(() -> !map.isCached(uri));
    }

    @Test
    public void changesMadeWhileASaveRunsAreSavedAgain() throws Exception {
        AudioCacheService service = startService();
        service.setCurrentFile("audio_cache.dat");
        String uri = base + "/track.mp3";
        service.setItemStatus(uri, CacheItem.Status.QUEUED);
        // This save runs as start id 3. The short sleep lets it begin before the status changes on
        // the next line.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 3);
        Thread.sleep(5);
        service.setItemStatus(uri, CacheItem.Status.ERROR);
        services.runUntil(() -> count("SAVED") == 1);

        // With ONLY_IF_CHANGED set, a second SAVED can only come if the change made during the
        // first save was still marked unsaved.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 4);
        services.runUntil(() -> count("SAVED") == 2);
    }

    @Test
    public void savedIndexIsLoadedByNewInstance() throws Exception {
        AudioCacheService first = startService();
        first.setCurrentFile("audio_cache.dat");
        String uri = base + "/track.mp3";
        download(first, uri);
        String path = first.getItemPath(uri);
        // The end of the download saves once; SAVE_CACHE saves again.
        services.runUntil(() -> count("SAVED") == 1);
        first.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 3);
        services.runUntil(() -> count("SAVED") == 2);
        controllers.remove(0).destroy();
        // Clearing the registration makes the second instance read the file instead of reusing the
        // map in memory.
        AudioCacheService.registerMap("audio_cache.dat", null);

        AudioCacheService second = startService();
        second.setCurrentFile("audio_cache.dat");
        services.runUntil(() -> second.isCached(uri));

        assertEquals(path, second.getItemPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getCacheItem(uri).status);
    }

    @Test
    public void mergedScreenIndexEndsInSharedOneAndIsDeleted() throws Exception {
        String uri = base + "/track.mp3";
        // Capacity 10 and no callback; only the index entry matters here, and nothing is created
        // at its path.
        AudioCacheMap screenMap = new AudioCacheMap(10, null);
        screenMap.setPath(uri, "/x/abc.mp3");
        screenMap.setCached(uri, true);
        File screenFile = app.getFileStreamPath("Audio491182_cache.dat");
        screenMap.writeTo(screenFile);
        AudioCacheService service = startService();
        service.setCurrentFile("audio_cache.dat");
        // The screen index is merged into the current one, and then its file and registration are
        // removed.
        service.mergeAndDelete("Audio491182_cache.dat");
        services.runUntil(() -> service.isCached(uri) && !screenFile.exists());
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 3);
        services.runUntil(() -> app.getFileStreamPath("audio_cache.dat").exists());

        AudioCacheMap shared = new AudioCacheMap(10, null);
        shared.readFrom(new FileInputStream(app.getFileStreamPath("audio_cache.dat")));
        assertTrue(shared.isCached(uri));
        assertNull(AudioCacheService.getRegisteredMap("Audio491182_cache.dat"));
    }

    @Test
    public void unavailableStorageRefusesDownloadAndDelete() throws Exception {
        AudioCacheService service = startService();
        String uri = base + "/track.mp3";
        download(service, uri);
        // Storage becomes unavailable only after the file already exists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        // Both refusals return false at once, without starting any download or foreground work.
        assertFalse(service.deleteCachedFile(uri));
        assertFalse(service.downloadFile(base + "/other.mp3", false, false, null));

        assertTrue("a refused download leaves no foreground", shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).peekNextStartedService());
        // A refused delete leaves the cached file in place, and the refused uri is never tracked.
        assertTrue(new File(service.getItemPath(uri)).exists());
        assertFalse(service.isTracked(base + "/other.mp3"));
    }

    @Test
    public void downloadFinishingAfterSwitchIsRecordedInItsOwnIndex() throws Exception {
        AudioCacheService service = startService();
        service.setCurrentFile("Audio491182_cache.dat");
        String uri = base + "/slow.mp3";
        service.requestDownload(uri);
        services.runUntil(() -> count("PROGRESS") > 0);

        service.setCurrentFile("audio_cache.dat");
        release.countDown();
        File screenFile = app.getFileStreamPath("Audio491182_cache.dat");
        AudioCacheMap screenMap = new AudioCacheMap(10, null);
        // The file is written asynchronously, so every pass reads it again if it exists.
        services.runUntil(() -> {
            if (screenFile.exists()) {
                screenMap.readFrom(new FileInputStream(screenFile));
            }
            return screenMap.isCached(uri);
        });

        assertTrue(new File(screenMap.getPath(uri)).exists());
        // The shared index, current since the switch, never learns of this uri.
        assertFalse(service.isTracked(uri));
    }

    @Test
    public void failedDownloadAfterSwitchToAnIndexWithoutItStillEndsIt() throws Exception {
        AudioCacheService service = startService();
        service.setCurrentFile("Audio491182_cache.dat");
        String uri = base + "/missing.mp3";
        service.requestDownload(uri);
        // The switch comes before the 404 arrives, so the failure finds an index that does not
        // hold the uri.
        service.setCurrentFile("audio_cache.dat");

        // The download must still leave the pending set and give up the foreground.
        services.runUntil(() -> !service.isPendingDownload(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unreadableIndexGivesError() throws Exception {
        try (OutputStream out = app.openFileOutput("audio_cache.dat", Context.MODE_PRIVATE)) {
            // A few bytes that do not form a readable index.
            out.write(new byte[] {0, 0, 0, 9});
        }
        AudioCacheService service = startService();
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, 2);

        services.runUntil(() -> count("ERROR") > 0);
        // A failed load registers no map under that name.
        assertNull(AudioCacheService.getRegisteredMap("audio_cache.dat"));
    }
}
