package com.ixvenia.gade.mp3offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvenia.gade.mp3offline.stubs.MediaServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Object> calls = new ArrayList<>();
    private boolean done;

    /** Runs a StreamInfoTask on the URL and waits for its result on the main looper. */
    private ShoutcastInfo lookUp(String url) throws InterruptedException {
        new StreamInfoTask(new StreamInfoTask.ResultListener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                calls.add(info);
                done = true;
            }

            @Override
            public void onError(String html, int errorCode) {
                calls.add(errorCode);
                calls.add(html);
            }
        }).execute(url);
        for (int i = 0; i < 500 && !done; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (ShoutcastInfo) calls.get(calls.size() - 1);
    }

    @Test
    public void liveStreamStatusCountsTheOpenListeners() throws Exception {
        File folder = tmp.newFolder();
        Files.write(new File(folder, "tone_a.wav").toPath(), new byte[10000]);
        MediaServer server = MediaServer.start(folder, 0);
        String stream = "http://127.0.0.1:" + server.getPort() + "/stream";
        HttpURLConnection first = (HttpURLConnection) new URL(stream).openConnection();
        HttpURLConnection second = (HttpURLConnection) new URL(stream).openConnection();
        try (InputStream a = first.getInputStream(); InputStream b = second.getInputStream()) {
            ShoutcastInfo info = lookUp(stream);

            assertEquals(1, calls.size());
            assertEquals(2, info.currentListeners);
            assertEquals(2, info.peakListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(1, info.online);
            assertEquals(32, info.maxListeners);
            assertEquals(128, info.bitrate);
            assertEquals("tone_a.wav", info.getSongTitle());
        } finally {
            first.disconnect();
            second.disconnect();
            server.stop();
        }
    }

    @Test
    public void plainHtmlPageReportsMinusOneWithThePageThenNull() throws Exception {
        String page = "<html><head><title>Hi</title></head><body><h1>It works</h1></body></html>";
        HttpServer server = ScreenHarness.statusPage(page);
        try {
            lookUp("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");

            assertEquals(3, calls.size());
            assertEquals(-1, calls.get(0));
            assertEquals(page, calls.get(1));
            assertEquals(null, calls.get(2));
        } finally {
            server.stop(0);
        }
    }
}
