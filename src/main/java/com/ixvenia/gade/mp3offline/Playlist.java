/*
 * Holds an ordered track list with a current index and play modes, and moves that index for next
 * and previous under the repeat rules. PlaylistBuilder assembles the list from parallel string
 * arrays and expands podcast feeds over HTTP only in its public array form. PlaylistStore saves
 * and restores a Playlist as JSON with a save time, writing through a temp file. Builder and store
 * expose volatile flags that the main thread sets to cancel work running on a worker; the worker
 * checks them between entries, chunks or parser events rather than being interrupted.
 */
package com.ixvenia.gade.mp3offline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The model of one screen's track list: its items in play order (possibly shuffled), the current
 * index, the repeat and shuffle modes, the last known player state and the identity fields. It is
 * shared by reference between the screen, AudioService and its playlist manager.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: the manager expands the list when no fresh saved copy exists. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user pressed Next. TRACK_ENDED: the player finished the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * These are the recognised values of a track-types entry after trimming and lower-casing; for
     * anything else, typeOf guesses from the file.
     */
    private static final String TYPE_ASSET = "asset";
    private static final String TYPE_WEB = "web";
    private static final String TYPE_LIVE = "live";
    private static final String TYPE_PODCAST = "podcast";

    public String id;
    public String name;
    public String activityClassName;
    public String author;
    public String category;
    public String description;
    public String coverArt;
    public String folder;
    public ExpandMode expandMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * This is the player state saved with the list by PlaylistStore and restored by toPlaylist.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The items are in play order; shuffle reorders this list in place, so a saved list keeps the
     * shuffled order.
     */
    private final List<AudioItem> items;
    /**
     * The value is -1 when no track is current; every method that changes it leaves it either -1
     * or a valid index.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True if an entry of the arrays has the expandable type "podcast" and a file. No I/O. */
    public static boolean isExpandable(Context c, int trackTypesArrayRes, int trackFilesArrayRes) {
        // Only pairs up to the shorter array are checked, and a podcast type with a blank file
        // does not count.
        Resources r = c.getResources();
        String[] types = r.getStringArray(trackTypesArrayRes);
        String[] files = r.getStringArray(trackFilesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PODCAST.equals(typeOf(types[i], files[i])) && files[i] != null && !files[i].trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The one reading of a `*_track_types` entry; unknown or empty: web for http, else asset. */
    private static String typeOf(String type, String file) {
        String t = type == null ? "" : type.trim().toLowerCase(java.util.Locale.ROOT);
        if (t.equals(TYPE_ASSET) || t.equals(TYPE_WEB) || t.equals(TYPE_LIVE) || t.equals(TYPE_PODCAST)) {
            return t;
        }
        return file != null && file.trim().startsWith("http") ? TYPE_WEB : TYPE_ASSET;
    }

    /** Hook called before the service's list is compared with a newly loaded one; nothing to reset. */
    public static void resetCounter() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored, and the current one is kept.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same screen's list (same id), even if it is another object. */
    public boolean matches(Playlist other) {
        // Two lists with null ids also match each other.
        return other != null && Objects.equals(id, other.id);
    }

    public boolean isSameAs(Playlist other) {
        // This compares references, unlike matches and sameTracksAs.
        return other == this;
    }

    /** True if other holds the same tracks in the same order. */
    public boolean sameTracksAs(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Only URIs are compared; titles and other fields may differ.
            if (!Objects.equals(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /** Random order; the current item stays current. */
    public void shuffle() {
        // The current item is looked up again with List.indexOf after shuffling. Example: the
        // current item at 2 lands at 5, so currentIndex becomes 5.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        currentIndex = current != null ? items.indexOf(current) : -1;
    }

    /** One track back; from the first track it wraps to the last only with ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Example with three items: from index 0, ALL_TRACKS goes to 2 and the other modes stay at
        // 0; from -1, the same branch applies.
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * Moves to the next track. ONE_TRACK keeps the track unless the user pressed Next; past the end
     * it wraps only with ALL_TRACKS. Returns false when there is no next track (the index stays).
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK, only a track end repeats; with no valid current index, it falls through
        // and moves on like the other modes.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return true;
        }
        // Example with three items at index 2: ALL_TRACKS wraps to 0, while OFF, or ONE_TRACK
        // after Next, returns false and stays at 2. From -1, the first step goes to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // This uses AudioItem.matches; indexOfUri below compares URIs only.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // The first match wins, and a null uri finds the first item whose uri is null.
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a Playlist: on a screen from its resource arrays (no network), or in a playlist manager
     * from the arrays with every podcast feed expanded on the calling worker thread (cancellable).
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String activityClassName;
        public String author;
        public String category;
        public String description;
        public String coverArt;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Items accumulate across addTracks calls; build copies them, so later additions never
         * reach a Playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * cancelled, building and finished are volatile because the main thread sets or polls them
         * while a worker builds.
         */
        private volatile boolean cancelled;
        private volatile boolean building;
        private volatile boolean finished;
        /**
         * Set when any feed fails; build then returns null instead of a partial list.
         */
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Reads the four parallel arrays; a podcast entry stays one WEB item (no network here). */
        public PlaylistBuilder addTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources r = c.getResources();
            // Passes expandFeeds false, so this form does no network I/O and is fit for the main
            // thread.
            return addTracks(r.getStringArray(filesRes), r.getStringArray(titlesRes),
                    r.getStringArray(descriptionsRes), r.getStringArray(typesRes), false);
        }

        /** Appends one item per entry; a podcast entry becomes one WEB item per feed episode. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // building is true only while the expansion runs, so isBuilding tells whether a worker
            // is inside addTracks or build.
            building = true;
            try {
                return addTracks(files, titles, descriptions, trackTypes, true);
            } finally {
                building = false;
            }
        }

        private PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes, boolean expandFeeds) {
            // A cancel stops before the next entry, and entries already added stay. The files
            // array alone sets the count: a missing title or description becomes "", and a missing
            // type is guessed from the file.
            for (int i = 0; i < files.length && !cancelled; i++) {
                String file = files[i] == null ? "" : files[i].trim();
                String title = i < titles.length ? titles[i] : "";
                String desc = i < descriptions.length ? descriptions[i] : "";
                String type = typeOf(i < trackTypes.length ? trackTypes[i] : null, file);
                if (TYPE_PODCAST.equals(type) && expandFeeds) {
                    try {
                        addFeed(file);
                    } catch (IOException | XmlPullParserException e) {
                        // A failing feed is logged and skipped, and the remaining entries still
                        // load, but failed makes build return null.
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    // A podcast entry read with expandFeeds false falls through to WEB here,
                    // keeping the feed URL as one item.
                    AudioItem.SourceType st = TYPE_ASSET.equals(type) ? AudioItem.SourceType.ASSET
                            : TYPE_LIVE.equals(type) ? AudioItem.SourceType.LIVE : AudioItem.SourceType.WEB;
                    items.add(new AudioItem(file, title, desc, st));
                }
            }
            return this;
        }

        /** Fetches an RSS feed and adds one WEB item per item with an enclosure. */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try (InputStream in = conn.getInputStream()) {
                XmlPullParser p = Xml.newPullParser();
                // A null encoding lets the parser detect it from the XML declaration.
                p.setInput(in, null);
                String url = null, title = null, desc = null;
                boolean inItem = false;
                // The cancel flag is checked at each parser event, so a cancel stops mid-feed;
                // items already added remain.
                for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT && !cancelled; ev = p.next()) {
                    String tag = p.getName();
                    if (ev == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        // The fields are reset at each item start, so values never carry over from
                        // one item to the next.
                        url = title = desc = null;
                    } else if (ev == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                        url = p.getAttributeValue(null, "url");
                    } else if (ev == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                        // nextText leaves the parser on the closing tag, which the loop's next
                        // call then skips. A channel-level title or description is ignored because
                        // inItem is false.
                        title = p.nextText();
                    } else if (ev == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                        desc = p.nextText();
                    } else if (ev == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // An item without an enclosure url is dropped; a missing title or
                        // description is kept as null.
                        if (url != null) {
                            items.add(new AudioItem(url, title, desc, AudioItem.SourceType.WEB));
                        }
                    }
                }
            } finally {
                conn.disconnect();
            }
        }

        /** The Playlist, or null if a feed could not be read or the build was cancelled. */
        public Playlist build() {
            building = true;
            try {
                // A partial list is never returned: one failed feed or a cancel yields null.
                if (failed || cancelled) {
                    return null;
                }
                Playlist p = new Playlist(new ArrayList<>(items));
                p.id = id;
                p.name = name;
                p.activityClassName = activityClassName;
                p.author = author;
                p.category = category;
                p.description = description;
                p.coverArt = coverArt;
                p.expandMode = expandMode;
                p.shuffleMode = shuffleMode;
                p.repeatMode = repeatMode;
                return p;
            } finally {
                building = false;
                // finished is set even when null is returned, so isFinished means the attempt is
                // over, not that it succeeded.
                finished = true;
            }
        }

        public boolean isBuilding() {
            return building;
        }

        public boolean isFinished() {
            return finished;
        }

        /** Called on the main thread; the worker stops at the next entry. */
        public void cancel() {
            // Only the flag is set; an HTTP connect or read already in progress runs on until it
            // returns or times out.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes a Playlist as a UTF-8 JSON file in app-private storage, with its save time.
     * Used by the playlist managers on their worker thread; `state` may be set to CANCELLED from
     * the main thread.
     */
    public static class PlaylistStore {

        public enum StoreState { IDLE, LOADING, SAVING, DONE, CANCELLED }

        /**
         * It is volatile so a CANCELLED set on the main thread is seen by the worker's loop
         * checks.
         */
        public volatile StoreState state = StoreState.IDLE;
        /** Save time of the file in epoch ms, set by read (0 if the file has none) and write. */
        public long timestamp;

        private volatile boolean failed;
        /**
         * This holds the snapshot for writing, or the parsed "playlist" object after read;
         * toPlaylist needs a successful read first.
         */
        private JSONObject json;

        /** A store for reading. */
        public PlaylistStore() {
        }

        /** A store for writing p, from a snapshot taken now. */
        public PlaylistStore(Playlist p) {
            try {
                // The snapshot is taken here, so later changes to p are not written.
                json = toJson(p);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isLoading() {
            return state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return state == StoreState.SAVING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return failed;
        }

        /** Parses the file; FileNotFoundException if it is absent. A cancel returns early. */
        public void read(Context c, String filename) throws IOException {
            state = StoreState.LOADING;
            // Clearing failed from an earlier run lets one store be reused.
            failed = false;
            try (InputStream in = c.openFileInput(filename)) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    // A cancel leaves json and timestamp unchanged and state CANCELLED, and it is
                    // not reported as a failure.
                    if (isCancelled()) {
                        return;
                    }
                    buf.write(chunk, 0, n);
                }
                JSONObject root = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
                timestamp = root.optLong("timestamp", 0);
                // getJSONObject throws when "playlist" is absent, which ends in the catch as a
                // failed read.
                json = root.getJSONObject("playlist");
                done();
            } catch (IOException | JSONException e) {
                failed = true;
                done();
                // failed and state are set before rethrowing, so pollers see the outcome; a
                // JSONException is wrapped in an IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Writes the snapshot to a temp file, then renames it, so a failed write keeps the old file. */
        public void write(Context c, String filename) throws IOException {
            state = StoreState.SAVING;
            failed = false;
            String tmp = filename + ".tmp";
            try {
                // The time is taken before writing and is kept even if the write then fails.
                timestamp = System.currentTimeMillis();
                JSONObject root = new JSONObject().put("timestamp", timestamp).put("playlist", json);
                byte[] data = root.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = c.openFileOutput(tmp, Context.MODE_PRIVATE)) {
                    // The data is written in 8192-byte slices so a cancel is checked between them.
                    // Example: 20000 bytes go as 8192, 8192 and 3616.
                    for (int off = 0; off < data.length; off += 8192) {
                        if (isCancelled()) {
                            throw new IOException("cancelled");
                        }
                        out.write(data, off, Math.min(8192, data.length - off));
                    }
                }
                // The rename replaces the old file only once the temp file is complete; a cancel
                // after the last slice still aborts before the rename.
                if (isCancelled() || !c.getFileStreamPath(tmp).renameTo(new File(c.getFilesDir(), filename))) {
                    throw new IOException("not saved: " + filename);
                }
                done();
            } catch (IOException | JSONException e) {
                failed = true;
                // The temp file is removed on any failure, a cancel included, so no partial .tmp
                // is left behind.
                c.deleteFile(tmp);
                done();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The Playlist parsed by read. */
        public Playlist toPlaylist(Context c) {
            // Missing fields fall back to WEB source type, SEQUENTIAL shuffle, OFF repeat, Stopped
            // state and a null expand mode. A saved index outside the items is ignored and leaves
            // -1.
            JSONArray a = json.optJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                AudioItem item = new AudioItem(str(o, "uri"), str(o, "title"), str(o, "description"),
                        enumOf(AudioItem.SourceType.class, str(o, "sourceType"), AudioItem.SourceType.WEB));
                item.artist = str(o, "artist");
                item.album = str(o, "album");
                item.year = str(o, "year");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = str(json, "id");
            p.name = str(json, "name");
            // The activity class name is stored under "playlistId", the same key toJson writes, so
            // the two must change together.
            p.activityClassName = str(json, "playlistId");
            p.author = str(json, "author");
            p.category = str(json, "category");
            p.description = str(json, "description");
            p.coverArt = str(json, "coverArt");
            p.folder = str(json, "folder");
            p.expandMode = enumOf(ExpandMode.class, str(json, "expandMode"), null);
            p.shuffleMode = enumOf(ShuffleMode.class, str(json, "shuffleMode"), ShuffleMode.SEQUENTIAL);
            p.repeatMode = enumOf(RepeatMode.class, str(json, "repeatMode"), RepeatMode.OFF);
            p.playerState = enumOf(AudioService.PlaybackState.class, str(json, "playerState"),
                    AudioService.PlaybackState.Stopped);
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        private void done() {
            // A cancel wins over completion: DONE never replaces CANCELLED.
            if (state != StoreState.CANCELLED) {
                state = StoreState.DONE;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray a = new JSONArray();
            for (AudioItem item : p.items) {
                a.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("sourceType", item.sourceType.name()));
            }
            // put(name, null) leaves the key out, so null fields read back as null.
            return new JSONObject().put("id", p.id).put("name", p.name).put("playlistId", p.activityClassName)
                    .put("author", p.author).put("category", p.category).put("description", p.description)
                    .put("coverArt", p.coverArt).put("folder", p.folder)
                    .put("expandMode", name(p.expandMode)).put("shuffleMode", name(p.shuffleMode))
                    .put("repeatMode", name(p.repeatMode)).put("playerState", name(p.playerState))
                    .put("currentIndex", p.currentIndex)
                    .put("items", a);
        }

        private static String name(Enum<?> e) {
            return e != null ? e.name() : null;
        }

        private static String str(JSONObject o, String key) {
            // isNull is true for a missing key and for an explicit JSON null, so either reads as
            // Java null; any other value is read as a string.
            return o.isNull(key) ? null : o.optString(key);
        }

        private static <E extends Enum<E>> E enumOf(Class<E> type, String name, E fallback) {
            try {
                // An unknown name, such as one from a renamed constant, gives the fallback instead
                // of throwing.
                return name != null ? Enum.valueOf(type, name) : fallback;
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }
}
