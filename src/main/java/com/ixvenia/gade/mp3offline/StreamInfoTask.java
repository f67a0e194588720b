/*
 * doInBackground derives the status page URL from the stream URL and reads a capped amount of the
 * page. It takes the text between the body tags and splits it into seven fields. fail records the
 * page and an error code in two fields and returns null, and onPostExecute calls onError with that
 * pair before onResult only when the result is null. Each instance therefore serves one lookup,
 * since those fields carry state between the two steps.
 */
package com.ixvenia.gade.mp3offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's SHOUTcast v1 status page ({@code /7.html} on the stream's host) and
 * parses its one CSV line into a ShoutcastInfo. On failure the listener gets onError, then
 * onResult(null): code -1 (with the page) when the answer is no status line, -3 (with the page)
 * when the line is malformed, -2 (no page) when nothing could be read.
 */
public class StreamInfoTask extends MetadataTask<String, ShoutcastInfo> {

    /** Receives the result of a StreamInfoTask on the main thread. */
    public interface ResultListener {

        /** The stream info, or null after a failure. */
        void onResult(ShoutcastInfo info);

        /** Called before onResult(null); html is set only for codes -1 and -3. */
        default void onError(String html, int errorCode) {
        }
    }

    /**
     * The lazy match with DOTALL takes the first body's content across line breaks, and tags match
     * in any case.
     */
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int MAX_BYTES = 8192;

    private final ResultListener listener;
    private String errorHtml;
    private int errorCode;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        String html;
        try {
            URL stream = new URL(urls[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any status other than 200 counts as unreadable, the same as an I/O failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(null, -2);
                }
                html = read(connection.getInputStream());
            } finally {
                // Disconnects after the read and after a failed response, on every path out of the
                // try.
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(null, -2);
        }
        Matcher body = BODY.matcher(html);
        // Rejects a body that contains markup or has no comma, such as an HTML error page, with
        // -1, and keeps the page for onError.
        if (!body.find() || body.group(1).indexOf('<') >= 0 || body.group(1).indexOf(',') < 0) {
            return fail(html, -1);
        }
        // The limit of 7 keeps commas inside the song title, so 5,1,10,100,4,128,Song, Live gives
        // Song, Live as the seventh field.
        String[] fields = body.group(1).trim().split(",", 7);
        // Fewer than seven fields means fewer than six commas, which is reported as -3.
        if (fields.length < 7) {
            return fail(html, -3);
        }
        try {
            // Each number is trimmed before parsing, while the title is only unescaped and so
            // keeps its inner spaces.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    unescape(fields[6]));
        } catch (NumberFormatException e) {
            return fail(html, -3);
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(errorHtml, errorCode);
        }
        listener.onResult(info);
    }

    private ShoutcastInfo fail(String html, int code) {
        errorHtml = html;
        errorCode = code;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // The size is checked before each read, so up to one buffer past MAX_BYTES can be kept: at
        // most 9215 bytes.
        for (int n; out.size() < MAX_BYTES && (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static String unescape(String text) {
        // &amp; is replaced last, so an escaped entity survives one level: &amp;lt; becomes &lt;
        // and not <.
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
