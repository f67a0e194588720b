/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through in-process broadcasts. The playlist being worked on lives
 * in the static currentPlaylist. A load replaces it. An expand reads it, rebuilds it from resource
 * arrays, replaces it and may save it. A save writes it out. So expand and save only succeed after
 * a load or setCurrentPlaylist has filled it. Every status change is written to shared preferences
 * so other components can query progress through the static helpers. Cancel requests arrive on the
 * main thread and set flags that the worker checks after each long step.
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

public class Audio491170_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance of the service and by callers through the static accessors; it
     * stays null until a load, an expand or setCurrentPlaylist fills it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it;
     * broadcastError also copies its name into each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled; 
    /**
     * Holds whichever store was used last, for either reading or writing, so the main thread can
     * cancel the read or write that is in progress.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public Audio491170_PlaylistManager() {
        super("Audio491170_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A store is only cancelled when the status is not SAVING, so a write in progress is
        // allowed to finish when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        
        if (playlistExpander != null && (playlistExpander.isBuilding() || playlistExpander.isFinished())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (intent != null) {
            String action = intent.getAction();
            
            // Cancel is handled here rather than in onHandleIntent because queued intents run one
            // at a time; a cancel waiting behind a long load would only be seen after that load
            // ended.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                
                // Stops the service; onDestroy() cancels any work still running
                stopSelf();
            }
        }
        
        // The super call still queues the intent, so a cancel also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startid);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000
                // ms. createLoadIntent passes 0, which turns the age check off.
                final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                
                // A null or empty name fails at once with ERROR_LOADING; a null name is left out
                // of the broadcast by broadcastError.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist loaded = loadPlaylist(filename, maxage);
                
                // Cancellation is checked after the read returns and overrides any result, so a
                // playlist read during a cancel is dropped and currentPlaylist is left unchanged.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (loaded == null) {
                	// The broadcast carries whichever status loadPlaylist left, such as STALE,
                	// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
                	Intent bintent = new Intent();
                	bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	bintent.addCategory(Intent.CATEGORY_DEFAULT);
                	bintent.putExtra(EXTRA_STATUS, status.name());
                	bintent.putExtra(EXTRA_FILENAME, filename);
                	
                	broadcastManager.sendBroadcast(bintent);
                	
                	return;
                }
                
                if (loaded != null) {
                    Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // The status stays FRESH, as set in loadPlaylist, when the loaded playlist
                    // becomes current.
                    currentPlaylist = loaded;
                    
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    bintent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                    
                    broadcastManager.sendBroadcast(bintent);
                }
                
                return;
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // The input is read from the static field, so a LOAD or setCurrentPlaylist must
                // come before an EXPAND.
                Playlist input = currentPlaylist;
                
                if (input == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                Playlist output = null;
                String playlistId = input.id;
                
                int audiofilesids = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int audiotitlesid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int audiodescsid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int tracktypesid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty. A null filename passes
                // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // A cancel that arrived before this point stops the work before any resource
                // arrays are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, input.id);
                    return;
                }
                else {
                    Resources r = this.getResources();
                    
                    if (r != null) {
                        // Assigned to the field before building so that a cancel from the main
                        // thread reaches this builder. The builder starts from the input's id and
                        // name, and its tracks come from the four arrays passed to addTracks.
                        playlistExpander = new Playlist.PlaylistBuilder(input.id, input.name);
                        
                        if (playlistExpander != null) {
                            String[] audioFiles = r.getStringArray(audiofilesids);
                            String[] audioTitles = r.getStringArray(audiotitlesid);
                            String[] audioDescriptions = r.getStringArray(audiodescsid);
                            String[] trackTypes = r.getStringArray(tracktypesid);
                            
                            // Set the fields to keep from the input playlist
                            playlistExpander.author = input.author;
                            playlistExpander.category = input.category;
                            playlistExpander.description = input.description;
                            playlistExpander.coverArt = input.coverArt;
                            
                            // A null result from build falls through to the ERROR_EXPANDING branch
                            // below.
                            output = playlistExpander.addTracks(audioFiles, audioTitles, audioDescriptions, trackTypes).build();
                        }
                    }
                }
                
                // A cancel during the build wins, even when output was produced.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }                               
                else if (output != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService is given the playlist as it was before expansion, before
                    // currentPlaylist is replaced.
                    AudioService.playlistExpanded(input);
                    
                    Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                    currentPlaylist = output;
                        
                    bintent.putExtra(EXTRA_PLAYLIST_ID, output.id);
                                                
                    broadcastManager.sendBroadcast(bintent);
                    
                    // The save runs after the expanded broadcast, so receivers learn of the
                    // expansion even if the save fails. The save moves the status on from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(output, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // Whatever is current gets saved; a null playlist ends in ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {               
                // No op - this is handled by onStartCommand
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxagemilliseconds) {
        Playlist playlist = null;
        
        // Stored in the field before reading so that onStartCommand and onDestroy can cancel this
        // particular read.
        playlistLoader = new Playlist.PlaylistStore();
        
        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.read(Audio491170_PlaylistManager.this, filename);
                
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                
                    // If age is less than zero or greater than max age, then the playlist is stale or 'bad'                
                    if (maxagemilliseconds > 0 && (age < 0 || age > maxagemilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.toPlaylist(Audio491170_PlaylistManager.this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the load before onHandleIntent sends its
                        // broadcast.
                        AudioService.playlistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }               
        
        return playlist;
    }
    
    private void savePlaylist(Playlist input, String toFilename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to the
        // error report.
        if (input != null && toFilename != null && !"".equals(toFilename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Replacing the loader here pairs with the SAVING status, which onDestroy checks so
            // that it does not cancel this write.
            playlistLoader = new Playlist.PlaylistStore(input);
            
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(Audio491170_PlaylistManager.this, toFilename);
                    
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(toFilename);
                    return;                    
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // Reached on invalid input or when the write throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(toFilename, null);
    }
    
    private void setStatus(PlaylistStatus s) {
        status = s;
        // The status is saved under the key "STATUS", which readStatus reads so that code outside
        // this service instance can see progress.
        saveStatusToPrefs("STATUS", s);
    }
    
    private void saveStatusToPrefs(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edt = prefs.edit();
            if (edt != null) {
                edt.putString(key, value.name());
                // commit writes synchronously, so the value is stored before the worker moves on
                // to its next step.
                edt.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;   
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);        
        
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(statusName);
        }
        
        return value;
    }
    
    static boolean isExpanding(ContextWrapper c) {
        return PlaylistStatus.EXPANDING == readStatus(c);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The same preferences file is used by the worker that writes the status and by the static
     * readers.
     */
    private static final String PREFS_NAME = "com.ixvenia.gade.mp3offline.Audio491170.PlaylistManager";
    
    // INTENT ACTION
    private static final String ACTION_PREFIX = "com.ixvenia.gade.mp3offline.Audio491170.PlaylistManager.";
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    // INTENT EXTRAS
    private static final String EXTRA_PREFIX = "com.ixvenia.gade.mp3offline.PlaylistManager.extra.";
    /**
     * Extras use a different prefix from actions; senders and receivers must use these same keys,
     * for example EXTRA_STATUS on error broadcasts.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Builds an explicit intent aimed at this service, with a maximum age of 0 so a stored
     * playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio491170_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return i;
    }

    // BROADCAST ACTION
    private static final String BROADCAST_PREFIX = "com.ixvenia.gade.mp3offline.Audio491170.PlaylistManager.broadcast.";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process registered for these
     * actions, with the default category, get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    private void broadcastSaved(String withFilename) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, withFilename);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The current status name is always attached, while null arguments are left out, so receivers
     * get null for those extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }
}
