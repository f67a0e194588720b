/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A load reads a stored playlist and
 * accepts it only if it is new enough. An expand builds a full playlist from the static current
 * playlist plus four string-array resources, and can then save it. A save writes the current
 * playlist to a file. Every state change goes through setStatus, which also stores the status in
 * shared preferences so other components can query it with readStatus, while a CANCEL intent is
 * handled on arrival in onStartCommand by flagging the running store or builder through fields
 * shared with the worker thread.
 */
package com.ixvenia.gade.mp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio491182_PlaylistManager extends IntentService {
  
  static final String ACTION_PREFIX = "com.ixvenia.gade.mp3offline.Audio491182.PlaylistManager.";
  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  static final String EXTRA_FILENAME =
      "com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME";
  static final String EXTRA_FILES_RES_ID =
      "com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID =
      "com.ixvenia.gade.mp3offline.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.ixvenia.gade.mp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.ixvenia.gade.mp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_PLAYLIST_ID =
      "com.ixvenia.gade.mp3offline.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_MAX_AGE_MILLISECS =
      "com.ixvenia.gade.mp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.ixvenia.gade.mp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS =
          "com.ixvenia.gade.mp3offline.PlaylistManager.extra.STATUS";
  
  static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; 
  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; 
  static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
  
  /**
   * Static, so it outlives one service instance: broadcastPlaylist sets it, EXPAND reads it as the
   * source playlist and SAVE writes it out.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  
  /**
   * These fields are volatile because onStartCommand and onDestroy write them on the main thread
   * while onHandleIntent reads and writes them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistStore playlistStore;
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  
  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  public Audio491182_PlaylistManager() {
    super("Audio491182_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While the status is SAVING the store's state is left as it is, but a building or finished
    // builder is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (playlistStore != null &&
          (playlistStore.isLoading() || playlistStore.isSaving())) {
        playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }
    }
    
    if (playlistBuilder != null &&
        (playlistBuilder.isBuilding() || playlistBuilder.isFinished())) {
      playlistBuilder.cancel();
    }
    
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Check if we need to cancel an I/O operation.
    if (intent != null) {
      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
      // the running job at once instead of waiting behind it in the queue.
      if (ACTION_CANCEL.equals(intent.getAction())) {
        // Nothing resets this flag, so after a cancel every later LOAD on this service instance
        // reports CANCELLED_LOADING and every EXPAND returns early with CANCELLED_EXPANDING.
        cancelled = true;
        
        if (playlistStore != null) {
          // Cancel loading/saving of the playlist store.
          playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;          
        }
        
        if (playlistBuilder != null) {
          // Cancel expanding of the playlist builder.
          playlistBuilder.cancel();
        }
        
        stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted first, so isLoadingOrExpanding returns true for the whole read.
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day.
        final long maxAgeMillis = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS,
            DateUtils.DAY_IN_MILLIS);
        Playlist pl = null;
        // A missing or empty filename skips the store and is reported as ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          pl = loadPlaylist(filename, maxAgeMillis);
          
          // Report the loaded playlist to all broadcast receivers for this app.
          if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
              (playlistBuilder != null && playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
          } else if (pl != null) {
            broadcastPlaylist(pl, filename,
                BROADCAST_PLAYLIST_LOADED);
          } else {
            // Reached for STALE, NOT_FOUND or ERROR_LOADING, or with LOADING still set when the
            // store failed quietly; the status extra lets receivers tell these apart.
            final Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist pl = null;
        // Expanding needs a playlist already set through setCurrentPlaylist or an earlier
        // broadcast; without one it reports ERROR_EXPANDING with neither filename nor id.
        Playlist unexpPl = currentPlaylist;
        if (unexpPl != null) {
          final String playlistId = unexpPl.id;
          // Each of the four resource ids defaults to 0, so callers must supply all of them.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs both the flag and a name that is not empty; a null name passes this test
          // and is then rejected by savePlaylist with ERROR_SAVING.
          final boolean saveAfterExpanding =
              !"".equals(saveFilename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, unexpPl.id);
            return;
          } else {
            Resources resources = getResources();
            if (resources != null) {
              playlistBuilder = new Playlist.PlaylistBuilder(
                  unexpPl.id, unexpPl.name);
              if (playlistBuilder != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions =
                    resources.getStringArray(descriptionsResId);
                final String[] trackTypes =
                    resources.getStringArray(trackTypesResId);
                // A local copy, so the setup below works on one builder even if the volatile field
                // is replaced meanwhile.
                final Playlist.PlaylistBuilder builder = playlistBuilder;
                builder.category = unexpPl.category;
                builder.author = unexpPl.author;
                builder.description = unexpPl.description;
                builder.coverArt = unexpPl.coverArt;
                pl = builder.addTracks(files, titles, descriptions, trackTypes)
                    .build();
              }
            }
          }
          
          // The builder's own flag is checked because a cancel that arrives during build() is not
          // seen by the earlier cancelled test.
          if (playlistBuilder != null && playlistBuilder.isCancelled()) {
            // Expanding was cancelled.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          } else if (pl != null) {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.playlistExpanded(unexpPl);
            
            // broadcastPlaylist also replaces currentPlaylist with the expanded playlist, so a
            // later SAVE writes the expanded version.
            broadcastPlaylist(pl, null,
                BROADCAST_PLAYLIST_EXPANDED);
            
            // Save the expanded playlist if requested.
            if (saveAfterExpanding) {
              savePlaylist(pl, saveFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        
        // SAVE takes no playlist extra; it writes whatever currentPlaylist holds, and a null
        // playlist ends in ERROR_SAVING.
        final Playlist pl = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(pl, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }
  
  private Playlist loadPlaylist(final String filename,
      final long maxAgeMillis) {
    Playlist pl = null;
    
    // Try to get a Playlist from the store.
    playlistStore = new Playlist.PlaylistStore();
    if (playlistStore != null) {
      try {
        // Taken before read(), so the time spent loading does not count toward the data's age.
        long nowMillis = System.currentTimeMillis();
        playlistStore.read(this, filename);
        
        // A store that ends cancelled or failed without throwing leaves pl null and the status
        // still at LOADING.
        if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
          // Check if playlist data should be discarded based on maxAgeMillis. 
          long dt = nowMillis - playlistStore.timestamp;
          // With the default of one day (86,400,000 ms), data stamped two hours earlier gives dt =
          // 7,200,000 and is FRESH, while data stamped 25 hours earlier is STALE; a timestamp
          // later than now gives a negative dt and is also STALE, and a maxAgeMillis of 0 or less
          // accepts any age.
          if (maxAgeMillis <= 0L || (dt >= 0L && dt <= maxAgeMillis)) {
            pl = playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.playlistLoaded(pl);
          } else {
            // Stale data.
            setStatus(PlaylistStatus.STALE);
          }
        } else {
          // Cancelled or failed while loading.
        }
      } catch (FileNotFoundException fex) {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to yield
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return pl;
  }
  
  private void savePlaylist(final Playlist pl,
      final String filename) {
    // Only a successful write returns early; a null playlist, a null or empty name, or an
    // IOException from write all fall through to ERROR_SAVING.
    if (pl != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      
      // Pointing the shared field at this store lets a CANCEL arriving in onStartCommand set its
      // state during the write.
      playlistStore = new Playlist.PlaylistStore(pl);
      try {
        playlistStore.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
        
        return;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
      
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);
  }
  
  /**
   * Updates both the field and the stored preference, so the broadcast extras and readStatus
   * report the same value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    persistStatus("STATUS", status);
  }
  
  private void persistStatus(final String key, PlaylistStatus status) {
    final SharedPreferences appSharedPreferences =
        getSharedPreferences("com.ixvenia.gade.mp3offline.Audio491182.PlaylistManager",
            ContextWrapper.MODE_PRIVATE);
    if (appSharedPreferences != null) {
      final SharedPreferences.Editor editor = appSharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit() writes synchronously, so the new status is stored before the broadcast that
        // usually follows is sent.
        editor.commit();
      }
    }
  }
  
  /**
   * Works from any context and reads the value setStatus stored last; it returns UNKNOWN when
   * nothing is stored, and valueOf throws IllegalArgumentException if the stored name matches no
   * constant.
   */
  static PlaylistStatus readStatus(final ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    final SharedPreferences appSharedPreferences =
        cw.getSharedPreferences("com.ixvenia.gade.mp3offline.Audio491182.PlaylistManager",
            ContextWrapper.MODE_PRIVATE);
    if (appSharedPreferences != null) {
      final String key = "STATUS";
      if (appSharedPreferences.contains(key)) {
        status = PlaylistStatus.valueOf(
            appSharedPreferences.getString(
                key, PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return status;
  }

  static boolean isExpanding(final ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(final ContextWrapper cw) {
    final PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper cw) {
    final PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }

  /**
   * Sends a max age of 0, which turns off the age check in loadPlaylist so a stored playlist of
   * any age is accepted.
   */
  static Intent createLoadIntent(final Context ctx,
      final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, ctx,
        Audio491182_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    
    return intent;
  }
  
  /**
   * Does nothing for a null playlist; otherwise it sets the static current playlist before
   * sending, since the broadcast carries only the filename and id and receivers fetch the playlist
   * with getCurrentPlaylist.
   */
  private void broadcastPlaylist(final Playlist pl,
      final String filename, final String action) {
    if (pl != null) {
      final Intent intent = new Intent();
      intent.setAction(action);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = pl;
      if (filename != null) {
        intent.putExtra(EXTRA_FILENAME, filename);
      }
      intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
  
  private void sendSavedBroadcast(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  private void sendErrorBroadcast(final String expectedFilename,
      final String expectedPlaylistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers which failure or cancellation happened; the filename and
    // playlist id are added only when the caller knows them.
    intent.putExtra(EXTRA_STATUS, status.name());
    
    if (expectedFilename != null) {
      intent.putExtra(EXTRA_FILENAME, expectedFilename);
    }
    if (expectedPlaylistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, expectedPlaylistId);
    }
    
    broadcastManager.sendBroadcast(intent);
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
}
