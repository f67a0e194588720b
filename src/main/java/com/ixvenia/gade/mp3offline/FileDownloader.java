/*
 * Turns start intents into Jobs that a single-thread executor runs one at a time. Each job
 * broadcasts DOWNLOADING, streams the URL into TO_PATH + ".part" with throttled PROGRESS, and
 * renames the part file onto TO_PATH before broadcasting DOWNLOADED, or ERROR if that fails. The
 * jobs list, guarded by its own lock, is shared between the worker and the main thread, so a
 * CANCEL can flag matching jobs and disconnect their live connection. Each start command is paired
 * with one finished call through a pending counter, and the service stops itself when that counter
 * reaches zero.
 */
package com.ixvenia.gade.mp3offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one URI at a time to a file for AudioCacheService, on its own worker thread, and
 * answers with local broadcasts that echo the request's extras. A CANCEL is handled at once on
 * the main thread, also for the download that is running.
 */
public class FileDownloader extends Service {

    /**
     * Every extra and action name is one of these prefixes plus a suffix, e.g. EXTRA + "TO_PATH".
     */
    static final String EXTRA = "com.ixvenia.gade.mp3offline.extra.";
    static final String BROADCAST = "com.ixvenia.gade.mp3offline.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.ixvenia.gade.mp3offline.FileDownloader.action.CANCEL";

    /** One requested download; cancelled may be set from the main thread. */
    private static class Job {
        final Intent request;
        final int startId;
        /**
         * Both fields are volatile because the main thread sets cancelled and reads connection
         * while the worker writes it.
         */
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Job(Intent request, int startId) {
            this.request = request;
            this.startId = startId;
        }
    }

    private final List<Job> jobs = new ArrayList<>();
    private ExecutorService worker;
    private LocalBroadcastManager broadcastManager;
    /**
     * pending counts start commands not yet finished, and lastStartId is what stopSelf receives;
     * both are guarded by the service's monitor.
     */
    private int pending;
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The count goes up before dispatch, so the worker's finished call for this request can
        // never run ahead of its increment.
        synchronized (this) {
            lastStartId = startId;
            pending++;
        }
        // A CANCEL runs right here on the main thread; queued behind the single worker, it would
        // only be seen after the running download had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancel(intent);
            finished();
        } else if (intent != null) {
            final Job job = new Job(intent, startId);
            // The job is listed before it is queued, so a CANCEL that arrives while it still waits
            // in the executor finds and flags it.
            synchronized (jobs) {
                jobs.add(job);
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(job);
                    synchronized (jobs) {
                        jobs.remove(job);
                    }
                    finished();
                }
            });
        } else {
            // A null intent still balances the increment above.
            finished();
        }
        return START_NOT_STICKY;
    }

    // Stops the service once no request is left.
    private synchronized void finished() {
        // Example: with two downloads queued, pending is 2; the first finish leaves 1, and the
        // second reaches 0 and stops with the newest startId.
        if (--pending == 0) {
            stopSelf(lastStartId);
        }
    }

    // Cancels the queued or running downloads of FROM_URI requested at or before TIMESTAMP, and
    // answers CANCELLED even if there is none.
    private void cancel(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // The default Long.MAX_VALUE cancels every job of the URI, and a job with no TIMESTAMP
        // reads as 0, so it always matches. Example: a cancel at 1000 hits a job stamped 900 but
        // spares one stamped 1100.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE);
        synchronized (jobs) {
            for (Job job : jobs) {
                if (job.request.getStringExtra(EXTRA + "FROM_URI").equals(uri)
                        && job.request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= timestamp) {
                    job.cancelled = true;
                    HttpURLConnection connection = job.connection;
                    if (connection != null) {
                        // Disconnecting makes a blocked connect or read fail at once; since
                        // cancelled is already true, the worker treats that failure as a cancel,
                        // not an error.
                        connection.disconnect();
                    }
                }
            }
        }
        // The CANCELLED broadcast carries the cancel intent's own extras, not those of the jobs it
        // matched.
        send(new Intent(BROADCAST + "CANCELLED").putExtras(intent));
    }

    private void download(Job job) {
        Intent request = job.request;
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        // A job cancelled while it was still queued ends here with no broadcast of its own; cancel
        // has already sent CANCELLED.
        if (job.cancelled) {
            return;
        }
        send(new Intent(BROADCAST + "DOWNLOADING").putExtras(request));
        try {
            // Without OVERWRITE, an existing target is kept and reported DOWNLOADED without any
            // request.
            if (request.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists()) {
                fetch(job, part);
                // This check takes the same lock that cancel holds, so a cancel either lands
                // before the rename and turns it into a failure, or lands after it and leaves the
                // finished file.
                synchronized (jobs) {
                    if (job.cancelled || !part.renameTo(target)) {
                        throw new IOException("Unable to write " + toPath);
                    }
                }
            }
            send(new Intent(BROADCAST + "DOWNLOADED").putExtras(request));
        } catch (IOException e) {
            part.delete();
            // A cancelled job only removes its part file; real failures also broadcast ERROR with
            // the exception message.
            if (!job.cancelled) {
                send(new Intent(BROADCAST + "ERROR").putExtras(request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
            }
        } finally {
            HttpURLConnection connection = job.connection;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // GETs FROM_URI (following up to 5 redirects, also between http and https) into part.
    private void fetch(Job job, File part) throws IOException {
        Intent request = job.request;
        URL url = new URL(request.getStringExtra(EXTRA + "FROM_URI"));
        HttpURLConnection connection = null;
        // Redirects are followed by hand because HttpURLConnection does not follow them between
        // http and https; the loop allows at most six requests in all.
        for (int redirects = 0; redirects <= 5; redirects++) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // The connection is published before the cancelled check, so any cancel from now on
            // can disconnect it.
            job.connection = connection;
            if (job.cancelled) {
                throw new IOException("Cancelled");
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A non-3xx code, or a 3xx without Location, is the final response.
            if (code < 300 || code >= 400 || location == null) {
                break;
            }
            connection.disconnect();
            // Location is resolved against the current URL, so relative redirects work.
            url = new URL(url, location);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        String type = connection.getContentType();
        ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the
        // refused list must hold lower-case types without parameters.
        if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
            throw new IOException("Unacceptable content type " + type);
        }
        // An unknown length (-1) is sent as TOTAL_BYTES 0.
        long total = Math.max(connection.getContentLength(), 0);
        long done = 0;
        long lastProgress = 0;
        byte[] buffer = new byte[16384];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            // PROGRESS is sent at most every 500 ms; lastProgress starts at 0, so the first chunk
            // always reports.
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (job.cancelled) {
                    throw new IOException("Cancelled");
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                if (now - lastProgress >= 500) {
                    lastProgress = now;
                    send(new Intent(BROADCAST + "PROGRESS").putExtras(request)
                            .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
        }
    }

    private void send(Intent intent) {
        // LocalBroadcastManager delivers an intent only to filters that list all of its
        // categories, so receivers' filters need CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
