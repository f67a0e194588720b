/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A LOAD reads a stored playlist and rejects it
 * when it is older than a maximum age. EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes it out. The static lastPlaylist carries the current playlist between
 * these actions, so EXPAND and SAVE act on whatever the last LOAD or EXPAND produced. Each step
 * also writes its status to shared preferences, where static helpers let other components read it.
 */
package com.ixvenia.gade.mp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load/Save Playlist instances
 * <p/>
 */
public class Audio509191_PlaylistManager extends IntentService {
    /**
     * Mirrors the value last written by updateStatus. It is volatile because the worker thread
     * writes it while onDestroy and onStartCommand run on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store from the latest loadPlaylist or savePlaylist call. Each call replaces it,
     * and the cancel paths mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Set on the main thread by a CANCEL action and checked by LOAD after reading and by EXPAND
     * before building. No method here sets it back to false, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the builder from the latest EXPAND so that a cancel arriving on the main thread can
     * stop it while it is building.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * All results go through this local broadcast manager, so they reach receivers inside this app
     * only.
     */
    private LocalBroadcastManager broadcaster;

    // ======================
    // Static fields
    // ======================

    private static Playlist lastPlaylist;

    // ======================
    // Setters / Getters
    // ======================

    static void setPlaylist(Playlist playlist) {
        // Lets other classes in the package seed the playlist that later EXPAND and SAVE actions
        // will use.
        lastPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return lastPlaylist;
    }

    public Audio509191_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audio509191_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so the broadcaster is ready
        // before the first broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is left alone while a save is in progress, so a write that has already started
        // can finish after the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (expander != null && (expander.isBuilding() || expander.isFinished())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL takes effect at
        // once, even while a LOAD or EXPAND is busy on the worker. The CANCEL intent is still
        // passed to super and queued, where the empty CANCEL branch of onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (null != store) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also leads to onDestroy, which repeats the cancellation
                // checks for the store and the expander.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.action.LOAD".equals(action)) {
                // 0. Notify we're loading ...
                updateStatus(PlaylistStatus.LOADING);

                // 1. Get params from the intent
                final String filename = intent.getStringExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. A value
                // of zero or less turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);

                // 2. Check if filename is not a null or empty string
                boolean isFilenameValid = filename != null && !"".equals(filename);

                // 3. If filename null or "" then terminate
                if (!isFilenameValid) {
                    // A missing or empty filename sends ERROR with status ERROR_LOADING and no
                    // filename extra.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // 4. Retrieve a Playlist from filename
                Playlist foundPlaylist = loadPlaylist(filename, maxAgeMillis);

                // 5. Check if cancelled
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Cancellation is checked only after the read returns, so a cancelled load
                    // reports CANCELLED_LOADING even when the read produced a playlist.
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // 6. Check any error occurred
                if (foundPlaylist == null) {
                    // The STATUS extra tells receivers why nothing was loaded, for example
                    // NOT_FOUND, STALE or ERROR_LOADING. If the read only marked the store failed
                    // without throwing, the status is still LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME", filename);

                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }

                // 7. foundPlaylist != null -> broadcast Loaded
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast goes out, so a receiver that calls
                // getPlaylist gets the new playlist.
                lastPlaylist = foundPlaylist;
                loadedIntent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.PLAYLIST_ID", foundPlaylist.id);

                broadcaster.sendBroadcast(loadedIntent);
            }
            else if ("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.action.EXPAND".equals(action)) {
                // 0. Notify we're expanding ...
                updateStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on the playlist left by an earlier LOAD, EXPAND or
                // setPlaylist. With none, it broadcasts ERROR with status ERROR_EXPANDING and no
                // extras.
                Playlist toBeExpanded = lastPlaylist;
                if (toBeExpanded == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = toBeExpanded.id;

                // 1. Get params from the intent
                String filename;
                // Each extra is the id of a string-array resource. Element i of the four arrays
                // describes one track.
                final int filesResId = intent.getIntExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descrsResId = intent.getIntExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int tracksResId = intent.getIntExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                boolean shouldSaveAfterExpansion = false;

                // 2. Check whether file should be saved
                filename = intent.getStringExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME");
                // Saving needs both the flag and a filename that is not empty. A null filename
                // passes this test, and savePlaylist then rejects it and broadcasts ERROR with
                // status ERROR_SAVING.
                shouldSaveAfterExpansion =
                    !"".equals(filename) &&
                        intent.getBooleanExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // 3. Expand the Playlist
                Playlist foundPlaylist = null;
                // Only a cancel that arrived before building starts is caught here. A cancel
                // during building is seen through expander.isCancelled below.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toBeExpanded.id);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(toBeExpanded.id, toBeExpanded.name);
                        if (expander != null) {
                            // The arrays are passed to addTracks in this order: files, titles,
                            // descriptions, then track types.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descrs = resources.getStringArray(descrsResId);
                            String[] tracks = resources.getStringArray(tracksResId);

                            // Only the id and name go to the builder's constructor, so the other
                            // descriptive fields are copied across by hand.
                            expander.description = toBeExpanded.description;
                            expander.category = toBeExpanded.category;
                            expander.author = toBeExpanded.author;
                            expander.coverArt = toBeExpanded.coverArt;
                            foundPlaylist =
                                expander
                                    .addTracks(files, titles, descrs, tracks)
                                    .build();
                        }
                    }
                }

                // 4. Check if expander was cancelled otherwise build the expanded Playlist
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (foundPlaylist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(toBeExpanded);
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (foundPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces lastPlaylist, so a later SAVE writes the
                    // expanded version.
                    lastPlaylist = foundPlaylist;
                    expandedIntent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.PLAYLIST_ID", foundPlaylist.id);

                    broadcaster.sendBroadcast(expandedIntent);
                }

                // 5. Check if should save playlist after expansion and, if so, save it
                if (shouldSaveAfterExpansion) {
                    // This runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                    // first and then either PLAYLIST_SAVED or ERROR.
                    savePlaylist(foundPlaylist, filename);
                }
            }
            else if ("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.action.SAVE".equals(action)) {
                // 0. Notify we're saving ...
                updateStatus(PlaylistStatus.SAVING);

                // 1. Get params from the intent
                final String filename = intent.getStringExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME");

                // 2. Save playlist
                savePlaylist(lastPlaylist, filename);
            }
            else if ("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Returns the stored playlist only when the read succeeds and passes the age check. Otherwise
     * it returns null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        store = new Playlist.PlaylistStore();

        if (null != store) {
            long now;
            try {
                // The time is taken before the read, so the age measures the stored timestamp
                // against the moment the load began.
                now = System.currentTimeMillis();
                store.read(this, filename);
                if (!store.isCancelled() && !store.isFailed()) {

                    long age = now - store.timestamp;
                    // With the one-day default, a file written 90,000,000 ms ago has an age above
                    // 86,400,000 and is STALE. A timestamp in the future gives a negative age,
                    // which is also STALE. With maxAgeMillis 0 neither test applies.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = store.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told about a load only when it succeeds and the playlist
                        // is fresh.
                        AudioService.playlistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException fileEx) {
                result = null;
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioEx) {
                result = null;
                ioEx.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Every failed path falls through to the ERROR broadcast with status ERROR_SAVING: a null
     * playlist, a null or empty filename, or an IOException. Only a successful write returns early
     * after sending PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist toBeSaved, String filename) {
        if (toBeSaved != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(toBeSaved);

            if (store != null) {
                try {
                    store.write(this, filename);

                    updateStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                }
                catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the stored preference are updated together, so in-process checks and
     * readStatus from other components agree.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
            this.getSharedPreferences("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable here because updateStatus is
                // called on the worker thread. A readStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well, because expansion can end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expansion can finish with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.action.LOAD", null, context, Audio509191_PlaylistManager.class);

        load.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check, so a playlist loaded through this
        // intent is never rejected as STALE.
        load.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return load;
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME", filename);

        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Every failure goes out as one ERROR action. The STATUS extra says which step failed, and the
     * filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();

        errorIntent.setAction("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Action and broadcast names share this prefix. Extras use the shorter
     * "com.ixvenia.gade.mp3offline.PlaylistManager." prefix instead.
     */
    public static String getActionPrefix() {
        return "com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.";
    }
}
