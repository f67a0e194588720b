/*
 * Serves one folder over HTTP on the loopback address; each handler lists the folder again on
 * every request, and the stream and status handlers share listener counts under the instance lock.
 */
package com.ixvenia.gade.mp3offline.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the podcast host and the radio server that the playlists point at: a small HTTP
 * server on 127.0.0.1 that serves the audio files of one folder ({@code /files/<name>}), an RSS 2.0
 * feed listing them ({@code /feed.xml}), a live stream looping the folder's first file
 * ({@code /stream}) and a SHOUTcast v1 status page ({@code /7.html}) counted from its own open
 * stream connections. Uses only the JDK's com.sun.net.httpserver.
 * Run alone: {@code java stubs/server/MediaServer.java [folder] [port]}.
 */
public class MediaServer {

    public static final int DEFAULT_PORT = 47291;
    private static final Map<Integer, MediaServer> RUNNING = new HashMap<>();

    private final File folder;
    private final int port;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> uniqueListeners = new HashSet<>();
    private volatile boolean stopped;
    private int currentListeners;
    private int peakListeners;
    public int maxListeners = 32;
    public int bitrate = 128;

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "src/main/assets/audio");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        start(folder, port);
        System.out.println("Serving " + folder + " on http://127.0.0.1:" + port + "/");
    }

    /** Starts a server on the port (0: any free one), or returns the one this JVM runs there. */
    public static synchronized MediaServer start(File folder, int port) throws IOException {
        MediaServer running = RUNNING.get(port);
        if (running == null) {
            running = new MediaServer(folder, port);
            RUNNING.put(running.port, running);
        }
        return running;
    }

    private MediaServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = server.getAddress().getPort();
        server.setExecutor(executor);
        server.createContext("/files/", this::serveFile);
        server.createContext("/feed.xml", this::serveFeed);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.start();
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        synchronized (MediaServer.class) {
            RUNNING.remove(port);
        }
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    private File[] files() {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".wav") ? "audio/wav" : n.endsWith(".mp3") ? "audio/mpeg"
                : n.endsWith(".ogg") ? "audio/ogg" : "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, new File(name).getName());
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        }
    }

    private void serveFeed(HttpExchange ex) throws IOException {
        String base = "http://127.0.0.1:" + port;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\"><channel><title>MediaServer</title><link>" + base
                + "/</link><description>Files of " + folder.getName() + "</description>\n");
        for (File f : files()) {
            String name = f.getName();
            String title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            xml.append("<item><title>").append(title).append("</title><description>")
                    .append(title).append(" from ").append(base).append("</description><enclosure url=\"")
                    .append(base).append("/files/").append(name).append("\" type=\"")
                    .append(contentType(name)).append("\" length=\"").append(f.length())
                    .append("\"/><guid>").append(base).append("/files/").append(name)
                    .append("</guid></item>\n");
        }
        xml.append("</channel></rss>\n");
        send(ex, 200, "application/rss+xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveStream(HttpExchange ex) throws IOException {
        File[] files = files();
        if (files.length == 0) {
            send(ex, 404, "text/plain", "nothing to stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(files[0].toPath());
        synchronized (this) {
            // maxListeners is never checked, so this stub admits every listener, whereas a
            // SHOUTcast server refuses new listeners once it is full.
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            // Loops the first file from memory until stop() runs, unlike a radio server, which
            // relays a live source.
            for (int pos = 0; !stopped; Thread.sleep(100)) {
                int n = Math.min(4096, data.length - pos);
                out.write(data, pos, n);
                out.flush();
                pos = pos + n >= data.length ? 0 : pos + n;
            }
        } catch (IOException | InterruptedException gone) {
            // the listener disconnected or the server stops
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private void serveStatus(HttpExchange ex) throws IOException {
        File[] files = files();
        String line;
        synchronized (this) {
            // The stream status field is fixed at 1, and the bitrate comes from the public field.
            // A SHOUTcast server reports 0 when no source is connected and takes its bitrate from
            // the source. Here the status stays 1 even when the folder is empty and /stream
            // answers 404.
            line = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                    + uniqueListeners.size() + "," + bitrate + ","
                    + (files.length > 0 ? files[0].getName() : "");
        }
        send(ex, 200, "text/html", ("<html><body>" + line + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }
}
