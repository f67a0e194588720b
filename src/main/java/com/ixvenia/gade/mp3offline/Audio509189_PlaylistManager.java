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
 * This class uses an IntentService to load, expand, and save a {@link Playlist}
 * object.
 * </p>
 * Broadcast intents are sent to report that some action is complete or has an
 * error. The latest status is also stored in the shared preferences of the app.
 */
public class Audio509189_PlaylistManager extends IntentService
{
    // volatile variables whose lifetime is that of this Service object
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * This is not a compile-time constant, so it is set when the class initializes, in textual
     * order. It must stay above the ACTION_ and BROADCAST_ names, or they would be built with a
     * "null" prefix.
     */
    private static final String ACTION_PREFIX = Audio509189_PlaylistManager.getActionPrefix();

    // Action names
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Extra names
    private static final String EXTRA_PLAYLIST_ID = "com.ixvenia.gade.mp3offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvenia.gade.mp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixvenia.gade.mp3offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvenia.gade.mp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvenia.gade.mp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvenia.gade.mp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixvenia.gade.mp3offline.PlaylistManager.extra.STATUS";

    // Action names for broadcasting during each step of processing
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String SHARED_PREFS_NAME = "com.ixvenia.gade.mp3offline.Audio509189.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // The currently active playlist is stored in a static variable for sharing between this Service and the
    // rest of the app.
    private static Playlist currentPlaylist;

    // Used for broadcasting the results of each action
    private LocalBroadcastManager bcastMgr;

    public Audio509189_PlaylistManager()
    {
        super("Audio509189_PlaylistManager");
    }

    /**
     * Store the currently active playlist as static data for sharing among
     * activities and services.
     */
    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Return the currently active playlist static data.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        bcastMgr = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left running when the service is destroyed, so its file write is
        // not marked cancelled. Only loading or an active or finished expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isBuilding() || expander.isFinished()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent runs queued intents
            // one at a time. A cancel queued behind a running load or expansion would otherwise
            // not be seen until that work ended. The fields it sets are volatile so the worker
            // thread sees them.
            if (ACTION_CANCEL.equals(action))
            {
                // Cancel any loading, expansion, or saving that is in progress
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on a background thread.
     */
    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent == null)
            return;

        final String action = intent.getAction();

        // load playlist
        if (ACTION_LOAD.equals(action))
        {
            Playlist playlist;
            setStatus(PlaylistStatus.LOADING);
            // The default maximum age below is 24 * 60 * 60 * 1000 = 86,400,000 ms. It is computed
            // in int arithmetic and stays well below Integer.MAX_VALUE.
            String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Use the default of 24 hours for the longest time to keep a playlist loaded.
            // If the playlist was saved longer than this number of milliseconds ago, then
            // it will be treated as stale and will not be loaded.
            long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            		             24 * 60 * 60 * 1000);

            // A null or empty file name stops before any loader is created. The error broadcast
            // then carries only the status.
            if (loadFileName == null || "".equals(loadFileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(loadFileName, null);
                return;
            }
            
            playlist = loadPlaylist(loadFileName, maxAgeMSecs);

            // The cancel flags may have been set on the main thread while the file was loading. A
            // cancelled load reports an error even if a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled())
                          || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(loadFileName, null);
                return;
            }

            if (playlist != null)
            {
                // Broadcast loaded intent so the Activity that called this
                // service can take action on it.
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast is sent, so a receiver
                // calling getCurrentPlaylist() gets the one just loaded.
                currentPlaylist = playlist;
                bcastIntent.putExtra(EXTRA_FILENAME, loadFileName);
                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                bcastMgr.sendBroadcast(bcastIntent);
            }
            else
            {
                // Broadcast that no playlist was loaded.
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name tells receivers why nothing was loaded, such as STALE, NOT_FOUND
                // or ERROR_LOADING.
                bcastIntent.putExtra(EXTRA_STATUS, status.name());
                bcastIntent.putExtra(EXTRA_FILENAME, loadFileName);
                bcastMgr.sendBroadcast(bcastIntent);
            }
        }
        // expand playlist
        else if (ACTION_EXPAND.equals(action))
        {
            Playlist playlist = null;
            setStatus(PlaylistStatus.EXPANDING);
            // The static playlist is read once, so a concurrent setCurrentPlaylist() cannot change
            // it partway through expansion.
            Playlist currPlaylist = currentPlaylist;
            if (currPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept for error broadcasts made after expansion.
            String playlistId = currPlaylist.id;

            // All four resource ids must be supplied. Each one is passed to getStringArray, and 0
            // is not a valid resource id.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name turns off saving. A null name still reads the flag, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName)
                                   && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currPlaylist.id);
                return;
            }
            else
            {
                if (currPlaylist != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistBuilder(currPlaylist.id,
                                                                currPlaylist.name);
                        if (expander != null)
                        {
                            // Get arrays of file names, titles, descriptions and track types
                            // from the app resources
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Carry the settings of the current playlist over to the expanded one
                            expander.author = currPlaylist.author;
                            expander.category = currPlaylist.category;
                            expander.description = currPlaylist.description;
                            expander.coverArt = currPlaylist.coverArt;

                            playlist = expander.addTracks(filenames, titles, descriptions,
                                	                        trackTypes)
                                .build();
                        }
                    } // end if we have a reference to app resources

                }// end if currentPlaylist is not null
            }// end if not cancelled


            // The builder can be cancelled from onStartCommand or onDestroy while it builds. A
            // cancelled build reports cancellation rather than ERROR_EXPANDING.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.playlistExpanded(currPlaylist);
                
                // Broadcast expanded intent so the Activity that called this
                // service can take action on it.
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                bcastMgr.sendBroadcast(bcastIntent);

                // Saving happens after the expanded broadcast. It sets its own status and sends
                // its own saved or error broadcast.
                if (saveAfterExpanding)
                {
                    savePlaylist(playlist, fileName);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        // save playlist
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // If no playlist is current, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        // cancelling is handled in onStartCommand()
        else if (ACTION_CANCEL.equals(action))
        {
        }
    }// end method

    /**
     * Load the playlist found in the specified file unless it was saved more
     * than maxAgeMSecs milliseconds ago.
     */
    private Playlist loadPlaylist (String loadFileName, long maxAgeMSecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the playlist's age is measured from the
                // moment the request is handled.
                long currTimeMillis = System.currentTimeMillis();
                loader.read(this, loadFileName);
                // A cancelled or failed store returns null without changing the status set by
                // the caller.
                if (loader.isCancelled() || loader.isFailed())
                    return playlist;
                long duration = currTimeMillis - loader.timestamp;
                // A maximum age of 0 or less turns off the check. A save time in the future counts
                // as stale. With the default of 86,400,000 ms, a file saved 90,000,000 ms ago is
                // STALE.
                if (maxAgeMSecs > 0 && (duration < 0 || duration > maxAgeMSecs))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        
        return playlist;
    }// loadPlaylist

    /**
     * Save the playlist in memory to the file specified by the fileName parameter.
     */
    private void savePlaylist (Playlist playlist, String fileName)
    {
        // A null playlist, null name or empty name skips writing and falls through to ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            try
            {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                // Returning here keeps the error status and broadcast below for failures only.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }// end savePlaylist

    /**
     * Save the latest status to both a class variable and the shared
     * preferences storage location for the app.
     */
    private void setStatus (PlaylistStatus status)
    {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void storeStatus (String key, PlaylistStatus statusValue)
    {
        SharedPreferences shPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (shPrefs != null)
        {
            SharedPreferences.Editor editor = shPrefs.edit();
            if (editor != null)
            {
                editor.putString(key, statusValue.name());
                // commit() writes synchronously, so a status read right after it sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Get the last status written to the shared preferences for this app.
     */
    static PlaylistStatus getStatus (ContextWrapper context)
    {
        // Try to acquire status from SharedPreferences.  If that fails, use UNKNOWN
        // as the value of status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences shPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (shPrefs != null && shPrefs.contains(KEY_STATUS))
        {
            // valueOf throws IllegalArgumentException for a stored name that no longer matches a
            // constant. Renaming a PlaylistStatus constant breaks previously saved values.
            status = PlaylistStatus.valueOf(shPrefs.getString(KEY_STATUS, 
            		                                     PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Return true iff the last status found in the shared preferences means
     * that expansion is currently in progress.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	return getStatus(context)  == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The intent names this service class explicitly and loads the file whatever its age.
     */
    static Intent createLoadIntent (Context context, String filename)
    {
        Intent i = new Intent(Audio509189_PlaylistManager.ACTION_LOAD, null,
                              // operation not specified
                              context, Audio509189_PlaylistManager.class);
        i.putExtra(Audio509189_PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 loads the saved playlist however old it is.
        i.putExtra(Audio509189_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    private void broadcastSaved (String filename)
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(Audio509189_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(Audio509189_PlaylistManager.EXTRA_FILENAME, filename);
        bcastMgr.sendBroadcast(bcastIntent);
    }

    private void broadcastError (String filename, String playlistId)
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(Audio509189_PlaylistManager.BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus stored last, so callers set the status before
        // calling this.
        bcastIntent.putExtra(Audio509189_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
        bcastIntent.putExtra(Audio509189_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            bcastIntent.putExtra(Audio509189_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        bcastMgr.sendBroadcast(bcastIntent);
    }

    /**
     * This is called from a static initializer, so it must not depend on any instance state.
     */
    public static String getActionPrefix() {
        return "com.ixvenia.gade.mp3offline.Audio509189.PlaylistManager.";
    }
}// end class Audio509189_PlaylistManager
