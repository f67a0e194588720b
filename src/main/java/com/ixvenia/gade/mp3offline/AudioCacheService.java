/*
 * Keeps an in-memory map of audio items keyed by source URI, saves it to and loads it from named
 * cache files, and drives downloads of those items through separate worker services. Requests
 * arrive either as intent actions in onStartCommand or as direct calls on the public methods. The
 * work goes to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, which
 * report back through local broadcasts to the four inner receivers. The receivers update cacheMap,
 * pendingDownloads, activeDownloadCount and the saving and loading markers, then re-announce
 * results as AudioCache.broadcast actions. While downloads run, the service stays in the
 * foreground with one shared progress notification; when the last one ends, it saves if anything
 * changed and leaves the foreground.
 */
package com.ixvenia.gade.mp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind returns a ServiceBinder built from this instance, so bound clients can call the public
 * methods directly instead of sending the intent actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements CacheServiceApi {
	/**
	 * Registered in onCreate and unregistered and set to null in onDestroy; the null check in
	 * onCreate keeps it from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Built once by getNotificationBuilder and reused for every download notification, so any text
	 * or progress set on it carries over into the next build unless it is overwritten.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Fetched in onCreate and used there to create the notification channel, then by the PROGRESS
	 * handler to update the foreground notification.
	 */
	private NotificationManager notificationManager;
	// Number of downloads keeping this service in the foreground.
	private int activeDownloadCount;

	// Sends and receives local broadcasts to and from FileDownloader,
	// AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
	LocalBroadcastManager localBroadcastManager;

	// Name of the cache file whose data is held in cacheMap.
	private String currentFileName = "";
	// The filename of the background save operation currently in progress,
	// or empty string if no save is active.
	private String savingFileName;
	// A load deferred until the running save has finished.
	private String pendingLoadFileName = "";
	// The filename of the background load operation currently in progress,
	// or empty string if no load is active.
	private String loadingFileName;

	// Maps cache file names to their registered cache maps.
	private static Map<String, AudioCacheMap> cacheMapsByName;
	// Tracks the URIs of files currently being downloaded in the foreground service.
	// Used to decide whether to decrement the foreground download counter.
	private Set<String> pendingDownloads;

	// Lets us know if there are unsaved changes to cacheMap.
	private long lastChangeTime;
	/**
	 * Starts at 0 and changes only when a SAVED result for the current file arrives, so any change
	 * made after the service starts counts as unsaved until that happens.
	 */
	private long lastSavedTime;
	// When the save in savingFileName started; changes made after it may not be in that file.
	private long savingStartTime;
	// Callback to be notified when CacheItems change state.
	private StatusListener externalStatusListener;

	/**
	 * Given to every AudioCacheMap this service creates or adopts, so per-item deletions inside a
	 * map become DELETED or ERROR broadcasts from the service.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDelete(String key, String path, boolean result)
		{
			// On failure the error broadcast carries a localized message that includes the path of
			// the file that could not be deleted.
			if (result)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
		}
	};

	// The operative cache map associated with currentFileName.
	private AudioCacheMap cacheMap = new AudioCacheMap(1024, deleteListener);

	/**
	 * Attached to the operative map by onCreate, switchToMap and the merge branch of the loader
	 * receiver, so status changes in whichever map is current reach the service.
	 */
	private StatusListener cacheStatusListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.Status newStatus)
		{
			// This timestamp is the only input hasUnsavedChanges compares against, so every status
			// change, including those set by downloads and loads, marks the cache as needing a
			// save.
			lastChangeTime = System.currentTimeMillis();
			AudioCacheService.this.broadcastStatusChange(key, newStatus);
			if (AudioCacheService.this.externalStatusListener != null)
			{
				AudioCacheService.this.externalStatusListener.onStatusChanged( key, newStatus);
			}
		}
	};

	/**
	 * Dispatches on the intent action; SET_ITEM and unknown actions do nothing, and START only
	 * makes sure the service is running so that onCreate has set up the receivers and the map.
	 */
	public int onStartCommand( Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.ixvenia.gade.mp3offline.AudioCache.action.START"))
		{
			// Starting the service needs no further handling.
		}
		else if (action.equals("com.ixvenia.gade.mp3offline.AudioCache.action.SAVE_CACHE"))
		{
			// A missing or empty FILENAME extra falls back to currentFileName; if both are empty,
			// the name stays empty and startSaving ignores the request.
			String filename = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// With ONLY_IF_CHANGED the save is skipped when lastChangeTime is not later than
			// lastSavedTime.
			if (intent.getBooleanExtra("com.ixvenia.gade.mp3offline.extra.ONLY_IF_CHANGED", false)) {
				if (this.hasUnsavedChanges()) {
					this.saveCache(filename);
				}
			} else {
				this.saveCache(filename);
			}
		}
		else if (action.equals("com.ixvenia.gade.mp3offline.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// Uses the same fallback as SAVE_CACHE; an empty or already-loading name is ignored
			// inside startLoading.
			this.startLoading(filename);
		}
		else if (action.equals("com.ixvenia.gade.mp3offline.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.ixvenia.gade.mp3offline.AudioCache.action.DOWNLOAD"))
		{
			// OVERWRITE and AUTOPLAY default to false, and AUTOPLAY_INTENT may be absent, in which
			// case downloadFile passes no autoplay intent on.
			String fromURI = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixvenia.gade.mp3offline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixvenia.gade.mp3offline.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixvenia.gade.mp3offline.extra.AUTOPLAY_INTENT");
			this.downloadFile(fromURI, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.ixvenia.gade.mp3offline.AudioCache.action.DELETE"))
		{
			String rawURI = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI");
			this.deleteCachedFile(rawURI);
		}

		// START_NOT_STICKY: if the process is killed, the system does not recreate the service to
		// redeliver these intents.
		return START_NOT_STICKY;
	}

	// Increments the active download counter, makes this service a foreground
	// service and displays the notification.
	private void showForegroundNotification(Notification notification)
	{
		// Each call adds one to the counter, and every download end handler subtracts one;
		// startForeground with the same notification id replaces the displayed notification, so
		// all concurrent downloads share one notification.
		this.activeDownloadCount++;
		this.startForeground(R.id.audio_download_notification, notification);
	}

	// Triggers a save only if there are unsaved changes since the last successful save.
	// Called when all foreground downloads finish and when the service is destroyed.
	private void saveIfChanged()
	{
		if (this.hasUnsavedChanges())
		{
			this.startSaving(this.currentFileName, this.cacheMap);
		}
	}

	private void saveCache(String filename)
	{
		this.startSaving(filename, this.cacheMap);
	}

	// Launches the AudioCacheSaver in the foreground to save map to disk.
	// No-ops if filename is empty or a save for that filename is already in progress.
	private void startSaving(String filename, AudioCacheMap map)
	{
		// A save for a name that is already saving is dropped rather than queued. A save for a
		// different name overwrites savingFileName, and the saver receiver then ignores the
		// earlier save's result because its name no longer matches.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFileName))
		{
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			// The saver intent carries only the file name, so the map is placed in the static
			// registry under that name before the saver starts.
			AudioCacheService.registerMap(filename, map);
			saverIntent.putExtra("com.ixvenia.gade.mp3offline.extra.FILENAME", filename);
			this.savingFileName = filename;
			// This start time, not the finish time, becomes lastSavedTime on success. For example,
			// a save that starts at t=1000 with a change at t=1500 and SAVED at t=2000 leaves
			// lastSavedTime=1000 < lastChangeTime=1500, so the cache is still dirty.
			this.savingStartTime = System.currentTimeMillis();
			// On Android 8.0 and later, ContextCompat uses startForegroundService, which the
			// platform requires to be followed by startForeground in the started service.
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	// Launches the AudioCacheLoader to load the cache for filename from disk.
	// No-ops if filename is empty or a load for that filename is already in progress.
	// If a pending load was deferred waiting for this file, the pending marker is cleared.
	final void startLoading(String filename)
	{
		// loadingFileName is cleared by a plain LOADED, CANCELLED, ERROR or FILE_NOT_FOUND for the
		// same name.
		if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFileName))
		{
			// Unlike the saver, the loader is started with a plain startService.
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.ixvenia.gade.mp3offline.extra.FILENAME", filename);
			// Set before the service starts; the loader receiver uses it to tell this load's
			// results apart from stale ones.
			this.loadingFileName = filename;
			this.startService(loaderIntent);
			if (filename.equals(this.pendingLoadFileName)) {
				this.pendingLoadFileName = "";
			}
		}
	}

	public static void registerMap(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (AudioCacheService.cacheMapsByName == null) {
				AudioCacheService.cacheMapsByName = new ConcurrentHashMap<>();
			}
			if (AudioCacheService.cacheMapsByName != null)
			{
				if (map != null) {
					AudioCacheService.cacheMapsByName.put(filename, map);
				} else {
					AudioCacheService.cacheMapsByName.remove(filename);
				}
			}
		}
	}
	/**
	 * Returns null for an empty name, for an unregistered name, or before the first registerMap
	 * call has created the registry.
	 */
	public static AudioCacheMap getRegisteredMap(String filename)
	{
		return (filename != null && filename.length() > 0 && AudioCacheService.cacheMapsByName != null) ? AudioCacheService.cacheMapsByName.get(filename) : null;
	}

	// Loads fromFileName in the background so that it is merged into the
	// current cache and then deleted.
	public final void mergeAndDelete(String fromFileName)
	{
		// Skips files flagged by markNotFound and the current file. It does not set
		// loadingFileName, so a merge load runs alongside any tracked load, and its LOADED result
		// is recognized by the MERGE_AND_DELETE extra instead.
		if (fromFileName.length() > 0 && !AudioCacheService.isMarkedNotFound(AudioCacheService.this, fromFileName)
				&& !fromFileName.equals(this.currentFileName))
		{
			Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra("com.ixvenia.gade.mp3offline.extra.FILENAME", fromFileName);
			// The loader is expected to echo this extra; the loader receiver branches on it to
			// merge the loaded map into the current one instead of switching to it.
			loadIntent.putExtra("com.ixvenia.gade.mp3offline.extra.MERGE_AND_DELETE", true);
			AudioCacheService.this.startService(loadIntent);
		}
	}

	// Registers cacheMap under currentFileName and triggers a background save.
	private void persistCurrent()
	{
		// Must run before switchToMap, which replaces both cacheMap and currentFileName; doing it
		// afterwards would save the new, possibly empty, map under the new name.
		AudioCacheService.registerMap(this.currentFileName, this.cacheMap);
		this.saveCache(this.currentFileName);
	}

	// Switches the operative cache to filename.
	// If no map is registered for filename, creates a new empty map, registers it
	// and starts a load from disk.
	// Otherwise uses the registered map; with mergeBeforeSwitch=true the items of
	// the current cacheMap are merged into it first.
	private void switchToMap(String filename, boolean mergeBeforeSwitch)
	{
		// With no registered map, the old cacheMap is dropped from this field but stays reachable
		// through the registry if it was registered. The new empty map is a placeholder until a
		// plain LOADED for this name arrives, when the receiver calls this method again with
		// mergeBeforeSwitch=true.
		AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
		if (map == null)
		{
			// When the second call finds the same placeholder still registered, map == cacheMap
			// and no merge happens.
			cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
			cacheMap.statusListener = cacheStatusListener;
			AudioCacheService.registerMap(filename, cacheMap);
			startLoading(filename);
		}
		else
		{
			// A map taken from the registry may have been built elsewhere without listeners, so
			// both are attached here before it becomes operative.
			map.deleteListener = deleteListener;
			map.statusListener = cacheStatusListener;
			// The merge goes into the registered map, so items tracked in the outgoing map, such
			// as queued downloads, are carried across rather than lost.
			if (mergeBeforeSwitch && cacheMap != null && map != cacheMap) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		// Assigned last, after cacheMap has changed, so receivers comparing against
		// currentFileName already see the matching map.
		currentFileName = filename;
	}

	// Main entry point for switching the active cache file.
	// - No cache map: does NOT persist anything, just switches to filename.
	// - Same file: no-op.
	// - Different file: persists current cache first, then switches.
	public final void setCurrentFile(String filename)
	{
		// An empty name leaves everything unchanged.
		if (filename.length() > 0)
		{
			// cacheMap is null only after onDestroy has run.
			if (cacheMap == null)
			{
				// No existing cache to persist.
				switchToMap(filename, false);
				return;
			}

			if (filename.equals(currentFileName)) {
				return;
			}

			// With no file set yet, the items collected so far are merged into the target map
			// instead of being saved under an empty name, which startSaving would ignore anyway.
			if (currentFileName == null || currentFileName.length() <= 0)
			{
				// Map exists but no file was set yet.
				switchToMap(filename, true);
				return;
			}

			// Different file: persist current cache, then switch.
			persistCurrent();
			switchToMap(filename, false);
			return;
		}
	}

	// False when lastSavedTime is equal to or later than lastChangeTime.
	private boolean hasUnsavedChanges()
	{
		// Both are System.currentTimeMillis() values. lastSavedTime is the start of the last save
		// of the current file, so changes made while it ran still count as unsaved.
		return (this.lastChangeTime > this.lastSavedTime);
	}

	// Registers an audio file URI as having a foreground download in progress.
	private void addPendingDownload(String fromURI)
	{
		// Created on first use; the receivers set it back to null once it empties, so a null set
		// means no tracked downloads.
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new ArraySet<>();
		}
		// Set semantics make a repeat add for the same URI a no-op, which the DOWNLOADING handler
		// relies on.
		this.pendingDownloads.add(fromURI);
	}

	// Returns true if fromURI is tracked as an active foreground download.
	final boolean isPendingDownload(String fromURI)
	{
		return (this.pendingDownloads != null && fromURI != null && this.pendingDownloads.contains(fromURI));
	}

	/**
	 * Same as downloadFile with no overwrite, no autoplay and no autoplay intent; the return value
	 * has the same meaning.
	 */
	public final boolean requestDownload(String fromURI)
	{
		return this.downloadFile(fromURI, false, false, null);
	}

	// Returns a cached or newly built NotificationCompat.Builder for the
	// foreground download progress notification.
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (this.notificationBuilder == null)
		{
			// The channel id "audio_cache" must match the channel created in onCreate.
			// setOnlyAlertOnce keeps frequent progress updates from alerting again, and setOngoing
			// keeps the notification from being swiped away while downloads run.
			this.notificationBuilder = (
				new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(this.getString(R.string.status_downloading))
					.setCategory( NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon( android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			);
		}

		return this.notificationBuilder;
	}

	// Initiates a download. Returns true at once if a foreground download for
	// fromURI is already in progress. Otherwise reports a file that is already
	// cached, or shows the foreground notification and starts the FileDownloader.
	// The active download counter is decremented (and saveIfChanged triggered)
	// when the download finishes or fails.
	public final boolean downloadFile(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A repeat request for a tracked URI reports success without touching the counter or the
		// notification.
		if (this.isPendingDownload(fromURI)) {
			return true;
		}
		// Returns false after onDestroy has cleared cacheMap, or for a null or empty URI.
		if (this.cacheMap == null || fromURI == null || fromURI.length() <= 0) {
			return false;
		}
		// A cached entry whose file no longer exists on disk falls through and is downloaded again
		// to a newly created path.
		if (!overwrite && this.cacheMap.isCached(fromURI))
		{
			String cachedPath = this.cacheMap.getPath(fromURI);
			File toPath = new File(cachedPath);
			if (toPath.exists())
			{
				this.cacheMap.setStatus(fromURI, CacheItem.Status.READY);
				broadcastAlreadyInCache(fromURI, cachedPath);
				return true;
			}
		}
		// When CachePolicy reports no cache storage, nothing is queued and the method returns
		// false.
		if (CachePolicy.isCacheAvailable())
		{
			// Setting QUEUED fires cacheStatusListener, so the change is broadcast and the cache
			// is marked dirty before the download starts.
			this.cacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);
			File dir = new File(this.cacheMap.getDirectory());
			// The result of mkdirs is not checked; a directory that cannot be created shows up
			// later as a downloader failure.
			dir.mkdirs();
			// The destination path is stored in the map before the download starts, so a save made
			// meanwhile already records where the file will be.
			this.cacheMap.setPath(fromURI, this.cacheMap.createPath(fromURI));
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI", fromURI);
			intent.putExtra("com.ixvenia.gade.mp3offline.extra.TO_PATH", this.cacheMap.getPath(fromURI));
			intent.putExtra("com.ixvenia.gade.mp3offline.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.ixvenia.gade.mp3offline.extra.AUTOPLAY", autoplay);
			// Stamps the file that is current now; FileDownloaderReceiver compares it with
			// currentFileName to decide whether a result belongs to the operative map.
			intent.putExtra("com.ixvenia.gade.mp3offline.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
			intent.putExtra("com.ixvenia.gade.mp3offline.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				intent.putExtra("com.ixvenia.gade.mp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			intent.putExtra("com.ixvenia.gade.mp3offline.extra.OVERWRITE", false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.ixvenia.gade.mp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			// Only a download that starts increments activeDownloadCount, so each increment is
			// matched by its finish. The content text is reset because the builder is shared and
			// still holds the last PROGRESS file name.
			Notification notification = this.getNotificationBuilder().setContentText("").build();
			// The notification shows an empty content text until the first PROGRESS broadcast
			// fills in the file name and progress.
			this.showForegroundNotification(notification);
			this.startService(intent);
			this.addPendingDownload(fromURI);
			return true;
		}
		// Reached only when the cache storage is unavailable.
		return false;
	}

	public final void cancelDownload(String fromURI)
	{
		if ( (this.cacheMap != null) && (fromURI != null) && (fromURI.length() > 0) )
		{
			CacheItem.Status status = this.cacheMap.getStatus(fromURI);
			// Only QUEUED or DOWNLOADING items are cancelled; for other states, or for an unknown
			// URI, nothing is sent.
			if ( (status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING) )
			{
				// The downloader's CANCELLED broadcast sets the item's status and ends the
				// foreground tracking in FileDownloaderReceiver.
				Intent cancelIntent = new Intent("com.ixvenia.gade.mp3offline.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI", fromURI);
				cancelIntent.putExtra("com.ixvenia.gade.mp3offline.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.ixvenia.gade.mp3offline.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
				this.startService(cancelIntent);
				// Status will be updated on broadcast.
			}
		}
	}

	/**
	 * Returns true whenever the URI is marked cached, even when its path is empty or the
	 * background deletion later fails; that outcome is reported only through DELETED or ERROR
	 * broadcasts.
	 */
	public final boolean deleteCachedFile(String fromURI)
	{
		boolean result = false;
		if (this.cacheMap != null && fromURI != null && fromURI.length() > 0 && CachePolicy.isCacheAvailable())
		{
			// The task may finish after onDestroy or a switch of files has replaced cacheMap.
			final AudioCacheMap map = this.cacheMap;
			if (this.cacheMap.isCached(fromURI))
			{
				final String cachedPath = this.cacheMap.getPath(fromURI);
				if (cachedPath != null && cachedPath.length() > 0) {
					File path = new File(cachedPath);
					if (path.exists()) {
						// The callback updates the captured map, so the result reaches the map the
						// file was deleted from.
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
						{
							@Override
							public final void onDeleteFinished(boolean result)
							{
								if (result)
								{
									map.setCached(fromURI, false);
									map.setStatus(fromURI, CacheItem.Status.READY);
									AudioCacheService.this.broadcastDeleted(fromURI, cachedPath);
								}
								else
								{
									AudioCacheService.this.broadcastErrorMessage(fromURI, AudioCacheService.this.getString(R.string.unable_to_delete_file, cachedPath));
								}
							}
						});
						task.execute(cachedPath);
					} else {
						this.cacheMap.setCached(fromURI, false);
						this.cacheMap.setStatus(fromURI, CacheItem.Status.READY);
					}
				}
				result = true;
			}
		}
		return result;
	}

	// Methods

	public final String getCacheDirectory()
	{
		// After onDestroy, this and the other accessors below return neutral values (an empty
		// string, CacheItem.empty() or false) instead of null.
		if (this.cacheMap != null) {
			return this.cacheMap.getDirectory();
		} else {
			return "";
		}
	}

	public final CacheItem getCacheItem( String key)
	{
		if (this.cacheMap != null) {
			return this.cacheMap.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	// Wrappers around the element accessors of cacheMap.
	public final boolean isTracked( String key)
	{
		if (this.cacheMap != null) {
			return this.cacheMap.contains(key);
		} else {
			return false;
		}
	}
	public final boolean isCached( String key)
	{
		if (this.cacheMap != null) {
			return this.cacheMap.isCached(key);
		} else {
			return false;
		}
	}


	// Wrappers around the element mutators and accessors of cacheMap.
	public final void setItemFlag( String key, boolean flag)
	{
		// The flag is the item's cached marker, the same one downloads set on success and
		// deletions clear.
		if (this.cacheMap != null) {
			this.cacheMap.setCached( key, flag);
		}
	}
	public final void setItemProgress( String key, int progress)
	{
		if (this.cacheMap != null) {
			this.cacheMap.setProgress( key, progress);
		}
	}
	public final void setItemStatus( String key, CacheItem.Status status)
	{
		if (this.cacheMap != null) {
			this.cacheMap.setStatus( key, status);
		}
	}
	public final void setItemProgressStatus( String key, int progress, CacheItem.Status
			status)
	{
			if (this.cacheMap != null) {
				this.cacheMap.setProgressAndStatus( key, progress, status);
			}
	}
	public final String getItemPath( String key)
	{
		if (this.cacheMap != null) {
			return this.cacheMap.getPath(key);
		} else {
			return "";
		}
	}
	public final String getItemTempPath( String key)
	{
		if (this.cacheMap != null) {
			return this.cacheMap.getTempPath(key);
		} else {
			return "";
		}
	}


	// Lifecycle methods

	public void onCreate()
	{
		// The broadcast manager is fetched first because every receiver registration below goes
		// through it.
		super.onCreate();

		this.localBroadcastManager =
			LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channel for Android 8.0 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}

		// The field initializer normally supplies the map; it is replaced here if it is missing or
		// is the EMPTY sentinel, and the listener is attached in either case.
		if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
			this.cacheMap = new AudioCacheMap(getDefaultCapacity(), this.deleteListener);
		}
		this.cacheMap.statusListener = this.cacheStatusListener;

		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixvenia.gade.mp3offline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixvenia.gade.mp3offline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixvenia.gade.mp3offline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixvenia.gade.mp3offline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixvenia.gade.mp3offline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
			}
		}

		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixvenia.gade.mp3offline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixvenia.gade.mp3offline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixvenia.gade.mp3offline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
				// Setting savingFileName to "" on registration means no save is in progress,
				// matching how the receivers clear it.
				this.savingFileName = "";
			}
		}

		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixvenia.gade.mp3offline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixvenia.gade.mp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ixvenia.gade.mp3offline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixvenia.gade.mp3offline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
				// Likewise marks that no load is in progress, so the first startLoading for any
				// name proceeds.
				this.loadingFileName = "";
			}
		}

		// AudioCacheUpdater reports here after it has written a download into a cache file other
		// than the current one.
		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixvenia.gade.mp3offline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ixvenia.gade.mp3offline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ixvenia.gade.mp3offline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
			}
		}
	}

	public void onDestroy()
	{
		// Receivers are unregistered first so no worker result can touch the map while it is being
		// detached below.
		if (this.downloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			// Clearing savingFileName here also lets the saveIfChanged below start even when a
			// save of the same file was still running.
			this.savingFileName = "";
		}
		if (this.loaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}
		if (this.updaterReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		// Must run before cacheMap is set to null, since it saves cacheMap under currentFileName;
		// its SAVED result is no longer received.
		this.saveIfChanged();
		if (this.cacheMap != null) {
			// The map may stay in the static registry after this service is gone, so its listeners
			// are detached to stop callbacks into the destroyed service.
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}
		this.cacheMap = null;
		super.onDestroy();
		return;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true asks the system to call onRebind, not onBind, when clients bind again later.
	 */
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	// Methods to broadcast changes to tracking objects.

	final void broadcastDownloaded(String fromURI, String toPath) {
		// Each broadcast helper sends through LocalBroadcastManager, so only receivers inside this
		// app process get these events.
		Intent intent = new Intent();
		intent.setAction("com.ixvenia.gade.mp3offline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI", fromURI);
		intent.putExtra("com.ixvenia.gade.mp3offline.extra.TO_PATH", toPath);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromURI, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixvenia.gade.mp3offline.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI", fromURI);
		intent.putExtra("com.ixvenia.gade.mp3offline.extra.TO_PATH", toPath);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache( String fromURI, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixvenia.gade.mp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI", fromURI);
		intent.putExtra("com.ixvenia.gade.mp3offline.extra.TO_PATH", toPath);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded( String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixvenia.gade.mp3offline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixvenia.gade.mp3offline.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled( String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixvenia.gade.mp3offline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixvenia.gade.mp3offline.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromURI, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixvenia.gade.mp3offline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI", fromURI);
		intent.putExtra("com.ixvenia.gade.mp3offline.extra.TO_PATH", toPath);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike the download broadcasts, the item key goes in the FILE extra and the status as its
	 * enum name string.
	 */
	private void broadcastStatusChange( String key, CacheItem.Status status)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixvenia.gade.mp3offline.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixvenia.gade.mp3offline.extra.STATUS", status.name());
		intent.putExtra("com.ixvenia.gade.mp3offline.extra.FILE", key);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error: FILE is empty and no ERROR_MESSAGE is attached. It is used for save, load
	 * and download failures that have no message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.ixvenia.gade.mp3offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixvenia.gade.mp3offline.extra.FILE", "");
		this.localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Shares the ERROR action with broadcastError, so listeners tell the two apart by whether
	 * ERROR_MESSAGE is present.
	 */
	final void broadcastErrorMessage(String key, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixvenia.gade.mp3offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixvenia.gade.mp3offline.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.ixvenia.gade.mp3offline.extra.FILE", key);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0) {
			// Flags live in a private preferences file under "notfound_" plus the cache file name;
			// apply writes them in the background.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Nothing in this class clears this flag, so mergeAndDelete skips the file
					// from then on.
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	private static boolean isMarkedNotFound(Context context, String filename)
	{
		boolean result = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				// Reads false for an empty name or when no flag was stored.
				result =  prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}

	// Asks the AudioCacheUpdater to mark key as downloaded to path in the
	// cache file cacheFileName.
	private void updateToTargetCache(String cacheFileName, String key, String path, Intent sourceIntent)
	{
		// Does nothing unless the cache file name, key and path are all non-empty.
		if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty()
				&& path != null && !path.isEmpty())
		{
			Intent updaterIntent = new Intent("com.ixvenia.gade.mp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
			if (sourceIntent != null) {
				// The source extras are copied first, so the cache file name, key and path written
				// after them take precedence over any same-named extras.
				updaterIntent.putExtras(sourceIntent.getExtras());
			}
			updaterIntent.putExtra("com.ixvenia.gade.mp3offline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
			updaterIntent.putExtra("com.ixvenia.gade.mp3offline.extra.KEY", key);
			updaterIntent.putExtra("com.ixvenia.gade.mp3offline.extra.PATH", path);
			// Goes through the same foreground-service start as the saver.
			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * A result counts only when its name equals savingFileName; an overridden or stale save is
	 * ignored. After any counted result the marker is cleared and a deferred load, if any, is
	 * started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixvenia.gade.mp3offline.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFileName))
				{
					// Saving a different file does not make the current cache clean, so
					// lastSavedTime moves only for the current file.
					if (filename.equals(AudioCacheService.this.currentFileName)) {
						AudioCacheService.this.lastSavedTime = AudioCacheService.this.savingStartTime;
					}
					AudioCacheService.this.broadcastSaved(filename);
					AudioCacheService.this.savingFileName = "";
					// Start a load that was deferred while saving.
					if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0)
					{
						AudioCacheService.this.startLoading(AudioCacheService.this.pendingLoadFileName);
						AudioCacheService.this.pendingLoadFileName = "";
					}
				}

			}
			else if ("com.ixvenia.gade.mp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FILENAME");
				// A cancelled save leaves lastSavedTime as it was, so the changes still count as
				// unsaved and the next saveIfChanged retries.
				if (filename != null && filename.equals(AudioCacheService.this.savingFileName))
				{
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0)
					{
						AudioCacheService.this.startLoading(AudioCacheService.this.pendingLoadFileName);
						AudioCacheService.this.pendingLoadFileName = "";
					}
				}
			}
			else if ("com.ixvenia.gade.mp3offline.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FILENAME");
				// Same as cancellation, except listeners get a generic ERROR broadcast instead of
				// CANCELLED.
				if (filename != null && filename.equals(AudioCacheService.this.savingFileName))
				{
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0)
					{
						AudioCacheService.this.startLoading(AudioCacheService.this.pendingLoadFileName);
						AudioCacheService.this.pendingLoadFileName = "";
					}
				}
			}
		}
	}

	final void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixvenia.gade.mp3offline.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixvenia.gade.mp3offline.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	// Receivers

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixvenia.gade.mp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.ixvenia.gade.mp3offline.extra.AUTOPLAY", false);
					// AUTOPLAY reaches this point only when the downloader's extras were
					// forwarded, which happens only when the current map did not hold the URI and
					// so skipped autoplay there.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixvenia.gade.mp3offline.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {

							}
						}
					}
					// A download for another file whose URI the current map lacks is left in
					// pendingDownloads by the DOWNLOADED handler, so its counter decrement happens
					// here.
					if (AudioCacheService.this.isPendingDownload(key)) {
						// Foreground download: remove from tracking and handle notification counter.
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(key, path);
						AudioCacheService.this.activeDownloadCount--;
						// The counter is clamped at 0 so an extra end event cannot drive it
						// negative. The save is started before stopForeground(true) removes the
						// notification.
						if (AudioCacheService.this.activeDownloadCount <= 0) {
							AudioCacheService.this.activeDownloadCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground( true);
						}
					} else {
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.ixvenia.gade.mp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.KEY");
				// Cancelled or failed updates release the foreground slot without a DOWNLOADED
				// broadcast.
				if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(key);
						if (AudioCacheService.this.pendingDownloads.isEmpty()) {
							AudioCacheService.this.pendingDownloads = null;
						}
					}
					AudioCacheService.this.activeDownloadCount--;
					if (AudioCacheService.this.activeDownloadCount <= 0) {
						AudioCacheService.this.activeDownloadCount = 0;
						AudioCacheService.this.saveIfChanged();
						AudioCacheService.this.stopForeground( true);
					}
				}

			}
			else if ("com.ixvenia.gade.mp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.KEY");
				if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
					if (AudioCacheService.this.pendingDownloads != null) {
						AudioCacheService.this.pendingDownloads.remove(key);
						if (AudioCacheService.this.pendingDownloads.isEmpty()) {
							AudioCacheService.this.pendingDownloads = null;
						}
					}
					AudioCacheService.this.activeDownloadCount--;
					if (AudioCacheService.this.activeDownloadCount <= 0) {
						AudioCacheService.this.activeDownloadCount = 0;
						AudioCacheService.this.saveIfChanged();
						AudioCacheService.this.stopForeground( true);
					}
				}
			}
		}
	}
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Applies downloader results to cacheMap when the request was stamped with the current file or
	 * the current map already holds the URI. Only the DOWNLOADED handler also forwards results for
	 * other files to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.AUDIO_CACHE_FILENAME");
			// The AUDIO_CACHE_FILENAME extra is the file that was current when downloadFile or
			// cancelDownload sent the request. If setCurrentFile switched files since then, this
			// is false and only URIs present in the new cacheMap are still applied to it.
			boolean forCurrentCache = (filename != null && filename.equals(AudioCacheService.this.currentFileName));

			if ("com.ixvenia.gade.mp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromURI = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0)
				{
					if (forCurrentCache || AudioCacheService.this.cacheMap.contains(fromURI))
					{
						String toPath = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.TO_PATH");
						AudioCacheService.this.cacheMap.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
						// Repeats the add from downloadFile harmlessly, and also tracks downloads
						// reported here that downloadFile did not record.
						AudioCacheService.this.addPendingDownload(fromURI);
						AudioCacheService.this.broadcastDownloading(fromURI, toPath);
					}
				}
			}
			else if ("com.ixvenia.gade.mp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0)
				{
					if (forCurrentCache || AudioCacheService.this.cacheMap.contains(fromURI))
					{
						String toPath = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.TO_PATH");
						// Sets the cached flag before the status, so listeners reacting to
						// DOWNLOADED already see the item as cached.
						AudioCacheService.this.cacheMap.setCached( fromURI, true);
						AudioCacheService.this.cacheMap.setStatus( fromURI, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.ixvenia.gade.mp3offline.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixvenia.gade.mp3offline.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {

								}
							}
						}
						// Read before the URI is removed below, because the removal would make
						// isPendingDownload return false.
						boolean wasForeground = (forCurrentCache || AudioCacheService.this.isPendingDownload(fromURI));
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromURI);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						// The DOWNLOADED broadcast goes out before the counter check, so listeners
						// hear of the file before any save or foreground change.
						AudioCacheService.this.broadcastDownloaded(fromURI, toPath);
						if (wasForeground) {
							AudioCacheService.this.activeDownloadCount--;
							if (AudioCacheService.this.activeDownloadCount <= 0) {
								AudioCacheService.this.activeDownloadCount = 0;
								AudioCacheService.this.saveIfChanged();
								AudioCacheService.this.stopForeground( true);
							}
						}
					}
					// The download belongs to another cache file: update that file's cache.
					if (!forCurrentCache) {
						// Runs even when the URI was handled above, so a download stamped with
						// another cache file is always recorded in that file through
						// AudioCacheUpdater. Its extras, which carry AUTOPLAY, go along only when
						// the autoplay above was not sent.
						String toPath = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.TO_PATH");
						AudioCacheService.this.updateToTargetCache(filename, fromURI, toPath,
								AudioCacheService.this.cacheMap.contains(fromURI) ? null : intent);
					}
				}
			}
			else if ("com.ixvenia.gade.mp3offline.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromURI = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0)
				{
					if (forCurrentCache || AudioCacheService.this.cacheMap.contains(fromURI))
					{
						// Both sizes default to 0 when missing, which gives a progress bar with
						// max 0 and progress 0.
						long dlSize = intent.getLongExtra("com.ixvenia.gade.mp3offline.extra.PROGRESS_BYTES", 0);
						long totalSize = intent.getLongExtra("com.ixvenia.gade.mp3offline.extra.TOTAL_BYTES", 0);
						String toFile = "";
						String toPath = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.TO_PATH");
						// Examples: "dir/song.mp3" gives "song.mp3", "dir\\song.mp3" gives
						// "song.mp3", and "song.mp3" stays as it is; a null path leaves the text
						// empty.
						if (toPath != null) {
							// File name after the last '/' or, failing that, the last '\'.
							int trimPoint = toPath.lastIndexOf('/');
							if (trimPoint < 0) {
								trimPoint = toPath.lastIndexOf('\\');
							}
							if (trimPoint >= 0) {
								toFile = toPath.substring(trimPoint + 1);
							} else {
								toFile = toPath;
							}
						}
						Notification notification = (AudioCacheService.this.getNotificationBuilder().setContentText(toFile).setProgress((int) totalSize, (int) dlSize, false)).build();
						// Posting with the same id as startForeground updates the foreground
						// notification in place instead of adding a second one.
						AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.ixvenia.gade.mp3offline.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromURI = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0)
				{
					if (forCurrentCache || AudioCacheService.this.cacheMap.contains(fromURI))
					{
						// Only the status is set here; no AudioCache broadcast besides the
						// STATUS_CHANGE fired by the status listener is sent for a cancellation.
						AudioCacheService.this.cacheMap.setStatus(fromURI, CacheItem.Status.CANCELLED);
					}
					// A tracked download ends here even when the current map does not hold its URI.
					if (forCurrentCache || AudioCacheService.this.isPendingDownload(fromURI)) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromURI);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						AudioCacheService.this.activeDownloadCount--;
						if (AudioCacheService.this.activeDownloadCount <= 0) {
							AudioCacheService.this.activeDownloadCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground( true);
						}
					}
				}
			}
			else if ("com.ixvenia.gade.mp3offline.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromURI = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0)
				{
					if (forCurrentCache || AudioCacheService.this.cacheMap.contains(fromURI))
					{
						AudioCacheService.this.cacheMap.setStatus( fromURI, CacheItem.Status.ERROR);

						// A non-empty downloader message is passed on with the URI; otherwise the
						// generic error without a URI is sent.
						String errMsg = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.ERROR_MESSAGE");
						if (errMsg != null && errMsg.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.ixvenia.gade.mp3offline.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.ixvenia.gade.mp3offline.extra.ERROR_MESSAGE", errMsg);
							errorIntent.putExtra("com.ixvenia.gade.mp3offline.extra.FILE", fromURI);
							AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							AudioCacheService.this.broadcastError();
						}
					}
					// A tracked download ends here even when the current map does not hold its URI.
					if (forCurrentCache || AudioCacheService.this.isPendingDownload(fromURI)) {
						if (AudioCacheService.this.pendingDownloads != null) {
							AudioCacheService.this.pendingDownloads.remove(fromURI);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) {
								AudioCacheService.this.pendingDownloads = null;
							}
						}
						AudioCacheService.this.activeDownloadCount--;
						if (AudioCacheService.this.activeDownloadCount <= 0) {
							AudioCacheService.this.activeDownloadCount = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground( true);
						}
					}
				}
			}
		}
	}

	/**
	 * Separates merge loads (MERGE_AND_DELETE) from plain loads. Plain-load results count only for
	 * currentFileName or loadingFileName; a merge result may also delete the source file and flag
	 * it as not found.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixvenia.gade.mp3offline.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("com.ixvenia.gade.mp3offline.extra.MERGE_AND_DELETE", false))
					{
						boolean merged = false;
						// Example: current "a" holding item X, merge of "old". The map registered
						// as "old" absorbs X and becomes cacheMap under "a"; the file "old" is
						// deleted, flagged and dropped from the registry.
						if (!filename.equals(AudioCacheService.this.currentFileName))
						{
							// With no map registered under the loaded name, nothing is merged and
							// no LOADED broadcast is sent.
							AudioCacheMap loadedMap = AudioCacheService.getRegisteredMap(filename);
							if (loadedMap != null)
							{
								loadedMap.deleteListener = AudioCacheService.this.deleteListener;
								loadedMap.statusListener = AudioCacheService.this.cacheStatusListener;
								if (loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
									loadedMap.mergeFrom(AudioCacheService.this.cacheMap);
								}
								AudioCacheService.this.cacheMap = loadedMap;
								// Re-registering under currentFileName makes a later save of the
								// current file write the merged map.
								AudioCacheService.registerMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File f = AudioCacheService.this.getFileStreamPath(filename);
								String filePath = f.getAbsolutePath();
								if (f.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public final void onDeleteFinished(boolean result)
										{
											// The result is ignored.
										}
									});
									task.execute(filePath);
								}
								// The flag is set whether or not the file existed or its deletion
								// succeeded, so mergeAndDelete will not try this name again.
								AudioCacheService.markNotFound( AudioCacheService.this, filename);
								if (AudioCacheService.cacheMapsByName != null) {
									AudioCacheService.cacheMapsByName.remove(filename);
								}
								merged = true;
							}
						}
						// The change stamp makes the next saveIfChanged or ONLY_IF_CHANGED save
						// write the merged result.
						if (merged)
						{
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded( filename);
						}
					}
					else if (filename.equals(AudioCacheService.this.currentFileName))
					{
						// A plain load for a file that is no longer current is dropped; its map
						// stays registered for a later switch.
						AudioCacheService.this.switchToMap(filename, true);
						// Swaps in the map now registered under the name, merging the
						// placeholder's items into it, then clears the loading marker.
						if (filename.equals(AudioCacheService.this.pendingLoadFileName)) {
							AudioCacheService.this.pendingLoadFileName = "";
						}
						// Stamped so the merged map counts as unsaved, keeping items added while
						// the load ran from being lost.
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded( filename);
						AudioCacheService.this.loadingFileName = "";
					}
					else if (filename.equals(AudioCacheService.this.loadingFileName))
					{
						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
			else if ("com.ixvenia.gade.mp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.loadingFileName = "";
				}
			}
			else if ("com.ixvenia.gade.mp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FILENAME");
				// A missing source file only gets flagged; no error is broadcast for a merge load.
				if (intent.getBooleanExtra("com.ixvenia.gade.mp3offline.extra.MERGE_AND_DELETE", false))
				{
					// Mark in SharedPreferences to prevent further merge attempts.
					AudioCacheService.markNotFound( AudioCacheService.this, filename);
				}
				else
				{
					// For a plain load, the current file keeps the empty placeholder map that
					// switchToMap installed.
					if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
			else if ("com.ixvenia.gade.mp3offline.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.FILENAME");
				// A failed merge load is not flagged, so a later mergeAndDelete call will try the
				// same file again.
				if (!intent.getBooleanExtra("com.ixvenia.gade.mp3offline.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Used by onCreate and switchToMap for new maps; it matches the capacity used by the field
	 * initializer.
	 */
	static int getDefaultCapacity()
	{
		return 1024;
	}

	/**
	 * Registered in onCreate and cleared in onDestroy, like the other three receiver fields.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;

}
