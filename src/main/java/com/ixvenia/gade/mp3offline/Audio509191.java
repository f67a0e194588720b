/*
 * Keeps three things in step on one screen. The first is the playlist, which is built from
 * resource arrays or loaded, expanded and saved by Audio509191_PlaylistManager through intents and
 * local broadcasts. The second is the bound AudioService, whose broadcasts are acted on only while
 * it holds this playlist. The third is the track info dialogs: dialog 3 starts a fetch for
 * pendingItem, and its helpers fill the track fields before dialog 2 shows them. State that must
 * survive recreation goes into the bundle in onSaveInstanceState and is read back in onCreate
 * under the same keys.
 */
package com.ixvenia.gade.mp3offline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The fourth playlist screen: an expandable list (a podcast feed and a live stream) that its
 * Audio509191_PlaylistManager loads, expands and saves. A tap plays the row through AudioService,
 * whose state the player bar mirrors, and the context menu shows a track's info through the
 * helpers Audio509191_TrackInfo*. Receivers and the service binding live from onStart to onStop.
 */
public class Audio509191 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker serves every instance of this screen; the class holds no state of its
     * own.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();
    private final Handler mainHandler = new Handler();
    /**
     * Set as soon as bindService is called, before onServiceConnected sets serviceBound. This
     * keeps onStart from binding twice while the connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Whether the next blink tick shows the current time; flipped on every tick.
     */
    private boolean blinkVisible = false;

    // Playlist and track info state
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable for this screen's arrays. When true, the playlist comes from
     * the manager and is saved on stop; when false, it is built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True while dialog 2 is up. Its OK and cancel handlers clear it, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured on save and applied again
     * each time dialog 2 is refilled.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is saved in the bundle so the fetch can be resumed
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so the progress dialog's cancel handler and onDestroy can cancel it.
     */
    MetadataTask infoTask;
    /**
     * The page a failed stream lookup returned (set by Audio509191_TrackInfoResultListener). A stream whose URL equals
     * it skips the lookup.
     */
    volatile String lastBadHtml;
    /**
     * Fields shown by dialog 2. Apart from the title, a null or empty field hides its row.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // Views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Replaced each time dialog 2 is created; onPrepareDialog and onSaveInstanceState read its
     * child views.
     */
    private View trackInfoView;
    /**
     * Found again in refreshPlaybackUi and nulled in onStop; the progress loop ends once it is
     * null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to the title line. It is kept even when no view exists, and is written to
     * the bundle.
     */
    private String statusText;

    // Services
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop. audioService
     * itself stays set until onDestroy, so a restarted screen can still read the old service.
     */
    private boolean serviceBound = false;
    /**
     * Both receivers are created and registered in onStart and unregistered in onStop; the null
     * checks keep each one registered at most once.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    protected boolean isParentReachable()
    {
        // The style argument does not enter the check. This is true when any name in
        // activity_000_classes loads as an Activity class.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio509191_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // A fixed type name, in place of the base class's simple class name.
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        boolean restoringTrackInfo = false;
        ViewStub stub;
        ImageButton button;

        super.onCreate(savedInstanceState);
        // All receivers register through this manager, so the broadcasts stay inside the process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio509191_activity_title);

        // Inflate music controls stub
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (null != stub)
        {
            // The controls layout is chosen at run time. NO_ID leaves the inflated view with the
            // id from its own layout, and the buttons below are then found by their own ids.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (null == stub.inflate())
                stub.setVisibility(View.GONE);
        } // if (null != stub)

        // Play and pause are kept in fields because setPlayPauseVisible swaps them later; prev and
        // next only need the listener.
        playButton = (ImageButton)findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.prev);
        if (null != button)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (null != button)
            button.setOnClickListener(this);
        // This screen offers no shuffle or repeat
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != button)
            button.setVisibility(View.GONE);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != button)
            button.setVisibility(View.GONE);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never change its own size, so updates skip a
        // full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize active or retained state
        if (null != savedInstanceState)
        {
            // restoringTrackInfo starts from the saved dialog flag; a pending fetch below can also
            // set it. Every key here matches one written in onSaveInstanceState.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was still running also counts as restoring track info.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem)
                restoringTrackInfo = true;

            // An absent key reads as null; the scroll offset falls back to 0.
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status goes to the title line at once, before any service broadcast can
            // update it.
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText)
                setTrackTitle(statusText);
            // Only kept when the manager is still busy below; otherwise the flag is recomputed
            // from the resource arrays.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // if (null != savedInstanceState)

        // While the manager loads or expands this playlist, nothing is built here: the playlist
        // arrives through PlaylistManagerReceiver.
        if (!Audio509191_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio509191_track_types,
                R.array.Audio509191_track_files);
            if (playlistExpandable)
            {
                // The saved copy may be up to a day old, unless track info is being
                // restored: then any saved copy is taken.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } // if (playlistExpandable)
            else
            {
                // A playlist with a fixed track list is created directly.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id, expand mode and activity class as the shell that expandPlaylist hands
                // to the manager.
                builder.id = "Audio509191/playlist_3";
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                    R.array.Audio509191_track_files,
                    R.array.Audio509191_track_titles,
                    R.array.Audio509191_track_descriptions,
                    R.array.Audio509191_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.activityClassName = getClass().getName();
                // Built synchronously, so the list is drawn now without waiting for any broadcast.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            } // if (playlistExpandable) else
        } // if (!Audio509191_PlaylistManager.isLoading(this))
        else
        if (null == savedInstanceState)
        {
            // A first start while the manager is busy has no saved flag to reuse, so the flag is
            // computed here. After recreation, the saved value stands.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio509191_track_types,
                R.array.Audio509191_track_files);
        } // if (null == savedInstanceState)

        // Make sure the volume keys control media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    } // public void onCreate(Bundle)

    @Override
    public void onStart()
    {
        Intent intent;
        IntentFilter intentFilter;

        super.onStart();

        // Start the audio service and bind to it
        if (!serviceBound && !bindRequested)
        {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again; onStop clears both flags.
            bindRequested = true;
            // The start action and player type travel with the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            intent = new Intent("com.ixvenia.gade.mp3offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } // if (!serviceBound && !bindRequested)

        if (null == audioReceiver)
        {
            // All five service actions share one receiver, which drops them unless the service
            // holds this playlist.
            intentFilter = new IntentFilter("com.ixvenia.gade.mp3offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixvenia.gade.mp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixvenia.gade.mp3offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixvenia.gade.mp3offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixvenia.gade.mp3offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
        } // if (null == audioReceiver)

        if (null == playlistReceiver)
        {
            // These action names are scoped to this screen's manager, so broadcasts from other
            // playlist screens are not received.
            intentFilter = new IntentFilter("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        } // if (null == playlistReceiver)

        // Brings the player bar in line with whatever service is known so far. With no service
        // yet, it shows the idle state.
        refreshPlaybackUi();
    } // public void onStart()

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // EXPANDED triggers a new expansion, SAVED a reload accepting a copy up to 24 h old.
        if (playlistExpandable)
        {
            // Statuses other than EXPANDED and SAVED leave the playlist as it is.
            PlaylistStatus status = Audio509191_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
                if (status == PlaylistStatus.SAVED)
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
        } // if (playlistExpandable)
    } // protected void onRestart()

    @Override
    public void onStop()
    {
        super.onStop();

        // An expansion saves itself, so no save is started while one is running.
        if (playlistExpandable && !Audio509191_PlaylistManager.isSaving(this))
            savePlaylist();

        // Unbinding also happens while a bind is only pending, since bindService was already
        // called. Both flags reset, so the next onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        } // if (serviceBound || bindRequested)

        if (null != audioReceiver)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        } // if (null != audioReceiver)

        if (null != playlistReceiver)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        } // if (null != playlistReceiver)

        // A null seekBar also stops progressUpdater.
        titleView = null;
        // Both are found again on next use: setTrackTitle looks up titleView and refreshPlaybackUi
        // looks up seekBar.
        seekBar = null;
    } // public void onStop()

    @Override
    public void onDestroy()
    {
        // The fetch is cancelled so it does not outlive the activity.
        if (null != infoTask)
        {
            infoTask.cancel(true);
            infoTask = null;
        } // if (null != infoTask)
        pendingItem = null;
        // onStop leaves the service reference in place for a restart; it is dropped only here.
        audioService = null;
        // The blink timer stops together with the screen.
        blinkTimer.stop();
        super.onDestroy();
    } // public void onDestroy()

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        View scrollView;

        super.onSaveInstanceState(savedInstanceState);

        // Keep the item whose track info is being fetched
        if (null != pendingItem)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // An offset is saved only while dialog 2 is up with its view; otherwise the restore reads
        // the default 0.
        if (showingTrackInfo && null != trackInfoView)
        {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            } // if (null != scrollView)
        } // if (showingTrackInfo && null != trackInfoView)

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    } // public void onSaveInstanceState(Bundle)

    /**
     * duration is the maximum age in milliseconds of a saved copy the manager may load.
     */
    private void loadPlaylist(final long duration)
    {
        Intent intent;

        intent = new Intent("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.action.LOAD", null,
                            this, Audio509191_PlaylistManager.class);
        // Load, expand and save all use this file name, so a load reads back what the other two
        // wrote.
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME", "Audio509191_playlist.json");
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        // Any answer reaches this screen only through the broadcasts that PlaylistManagerReceiver
        // handles.
        startService(intent);
    } // private void loadPlaylist(long)

    /**
     * The playlist shell is handed to the manager before startService, so the service finds it
     * when the intent arrives. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(),
                                   Audio509191_PlaylistManager.class);
        // The shell carries no tracks; the resource ids below tell the manager where to read them.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio509191/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.activityClassName = getClass().getName();

        Audio509191_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio509191_track_files);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio509191_track_titles);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio509191_track_descriptions);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio509191_track_types);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME", "Audio509191_playlist.json");
        // Asks the manager to write the expanded list to the same file, so a later load can reuse
        // it.
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    } // private void expandPlaylist()

    /**
     * setPlaylist must run before startService so the manager saves this playlist.
     */
    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.action.SAVE",
                            null, this, Audio509191_PlaylistManager.class);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME", "Audio509191_playlist.json");
        Audio509191_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    } // private void savePlaylist()

    /**
     * Brings the service's current track into a newly loaded or expanded playlist so the same
     * track stays selected, then gives the service the new playlist. If the service holds a
     * different playlist, nothing changes.
     */
    private void loadSelected(final Playlist target)
    {
        Playlist servicePlaylist;
        AudioItem selectedItem;
        int index;

        if (null != audioService && null != target)
        {
            servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist)
            {
                Playlist.resetCounter();

                // When isSameAs holds, the index is left alone and only the player state is
                // copied. Otherwise matches decides whether the service's list is this screen's at
                // all, and an unrelated list returns without handing target over.
                if (!servicePlaylist.isSameAs(playlist))
                {
                    if (!servicePlaylist.matches(target))
                        return;

                    // Example: the service's matching list is at index 2, but its current item
                    // differs from item 2. The current item is then looked up in target, first
                    // with indexOf and then by URI; if it is found at 5, target's index becomes 5.
                    // When index and item agree, 2 is used directly. With no current item the
                    // index is -1.
                    index = servicePlaylist.getCurrentIndex();
                    if (-1 == index ||
                        !AudioItem.isSameTrack(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        selectedItem = audioService.getCurrentItem();
                        if (null != selectedItem)
                        {
                            index = target.indexOf(selectedItem);
                            if (-1 == index)
                                index = target.indexOfUri(selectedItem.uri);
                        } // if (null != selectedItem)
                        else
                            index = -1;
                    } // if (-1 == index || ...)
                    // When isValidIndex rejects the index, such as -1 from a failed lookup, target
                    // keeps its own current index.
                    if (target.isValidIndex(index))
                        target.setCurrentIndex(index);
                } // if (!servicePlaylist.isSameAs(playlist))
                // Copied even when the index was not moved.
                target.playerState = audioService.getState();
            } // if (null != servicePlaylist)

            // Reached when the service had no playlist or held this one. In both cases the service
            // ends up with target, starting from position 0.
            audioService.setPlaylist(target);
            audioService.startPosition = 0;
        } // if (null != audioService && null != target)
    } // private void loadSelected(Playlist)

    /**
     * Attaches the adapter once; later calls only swap the playlist into it.
     */
    private void refreshPlaylistView()
    {
        if (null == recyclerView)
            return;

        if (null == recyclerView.getAdapter())
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this,
                this, playlist, R.layout.audio_list_row_audio509191));
        } // if (null == recyclerView.getAdapter())
        else
            ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
    } // private void refreshPlaylistView()

    // ItemClickListener
    @Override
    public final void onTrackSelected(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (0 > position)
            return;

        playTrackAt(position);
    } // public final void onTrackSelected(int)

    /**
     * Always moves the playlist's current index. Playback starts only when the adapter has an item
     * at position and the service is set.
     */
    private void playTrackAt(final int position)
    {
        Intent intent;
        // The index moves even when playback cannot start, so a later tap on play starts from this
        // row.
        if (null != playlist)
            playlist.setCurrentIndex(position);

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // A position the adapter has no item for, or a missing service, stops here after the index
        // move.
        final AudioItem item = null != adapter ? adapter.getItem(position) : null;
        if (null != item && null != audioService)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnReady(false);

            intent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
            // TRACK_INDEX tells the service which row to play; the playlist's index was set to the
            // same row above.
            intent.putExtra("com.ixvenia.gade.mp3offline.extra.TRACK_INDEX", position);
            // Started, not only bound, so playback keeps running after onStop unbinds.
            startService(intent);

            // Force the title view to be looked up again
            titleView = null;

            // After a disconnect, binding with the play intent reconnects and onServiceConnected
            // redraws the bar. While still bound, the bar is redrawn at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } // if (!serviceBound)
            else
                refreshPlaybackUi();
        } // if (null != item && null != audioService)
    } // private void playTrackAt(int)

    /**
     * Every player bar update depends on this check. matches, not object identity, decides, so the
     * service's own copy of this playlist also counts.
     */
    private boolean isPlayingThisPlaylist()
    {
        return null != audioService && null != playlist &&
            playlist.matches(audioService.getPlaylist());
    } // private boolean isPlayingThisPlaylist()

    /**
     * The menu item id carries the track position and the group id the action: 6 is track info.
     */
    @Override
    public final void buildTrackContextMenu(final ContextMenu menu, final int position)
    {
        // An out-of-range position adds nothing, so the menu stays empty.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (null != item)
            {
                menu.setHeaderTitle(item.title);
                // Example: long-pressing row 4 adds an item with group 6 and id 4, which
                // onContextItemSelected reads back as the row.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } // if (null != item)
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
        } // if (playlist != null && ...)
    } // public final void buildTrackContextMenu(ContextMenu, int)

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        AudioItem audioItem;

        // Other groups, or id -1, go to the default handling. Every other group-6 item returns
        // true, even when the row has no item.
        if (6 != item.getGroupId() || -1 == item.getItemId())
            return super.onContextItemSelected(item);

        if (null != playlist)
        {
            audioItem = playlist.getItem(item.getItemId());
            if (null != audioItem)
            {
                pendingItem = audioItem;
                // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch for
                // pendingItem.
                showDialog(3);
            } // if (null != audioItem)
        } // if (null != playlist)
        return true;
    } // public boolean onContextItemSelected(MenuItem)

    /**
     * Called by Audio509191_TrackInfoResultListener with the stream's status, or null after a failed lookup. The
     * fields and dialogs are updated on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Cleared at once on the calling thread, so a state save right after this no longer
        // resumes the fetch.
        infoTask = null;
        pendingItem = null;
        // Dialogs may only be changed on the main thread, so the field updates and dialog swap are
        // posted there.
        mainHandler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                final String lineSeparator;

                removeDialog(3);
                // Only the instance returned by empty() counts as no stream info.
                if (null != info && info != ShoutcastInfo.empty())
                {
                    lineSeparator = System.getProperty("line.separator");

                    // Item title, a blank line, then the stream's song title.
                    if (0 < info.getSongTitle().length())
                        trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    else
                        trackTitle = item.title;

                    // Any non-zero online value counts as online. Status, listener counts, peak,
                    // maximum and bitrate each get a line, and the bitrate line has no trailing
                    // separator.
                    trackShoutcast = getString(0 != info.online ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline) + lineSeparator;
                    trackShoutcast +=
                        getString(R.string.metadata_current_listeners,
                                  info.currentListeners, info.uniqueListeners) + lineSeparator;
                    trackShoutcast +=
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                    trackShoutcast +=
                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                    trackShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                } // if (null != info && ...)
                else
                {
                    trackTitle = item.title;
                    trackShoutcast = "";
                } // if (null != info && ...) else

                // A stream carries no tags, so these rows are hidden in dialog 2.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            } // public final void run()
        }); // mainHandler.post(new Runnable()
    } // void showTrackInfo(AudioItem, ShoutcastInfo)

    /**
     * Returns true for any non-null URL that differs from lastBadHtml.
     */
    private boolean hasNewLastBadHtml(final String url)
    {
        // A null URL gives false, so such an item is shown at once with empty stream info.
        return null != url && !(url.equals(lastBadHtml));
    } // private boolean hasNewLastBadHtml(String)

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        final Dialog dialog;
        final ProgressDialog progressDialog;

        switch (id)
        {
        case 2:
            // Inflated without a parent because the dialog supplies its own frame. The managed
            // dialog is built once and reused until removeDialog, while onPrepareDialog refills it
            // on every show.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(final DialogInterface dialog, final int which)
                {
                    // OK and cancel both clear the flag, so the info is no longer saved as
                    // showing.
                    showingTrackInfo = false;
                }
            }).
                setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            // Progress while track info is fetched
            progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    // Without a running task, the dialog just closes as usual.
                    if (null != infoTask)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        // Removing the managed dialog makes the next showDialog(3) build it again
                        // through onCreateDialog.
                        removeDialog(3);
                    } // if (null != infoTask)
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        } // switch (id)

        return dialog;
    } // protected Dialog onCreateDialog(int)

    /**
     * Dialog 3 starts the fetch for pendingItem each time it is shown. Dialog 2 is refilled from
     * the track fields each time it is shown.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case 2:
            // Nothing is refilled unless the info is marked as showing and the view from
            // onCreateDialog exists.
            if (showingTrackInfo && null != trackInfoView)
            {
                // A null or empty title shows the no-title text instead of hiding the row.
                final TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (null != textView)
                    textView.setText(null != trackTitle && 0 < trackTitle.length() ?
                                     trackTitle : getString(R.string.track_has_no_title));
                showInfoLine(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
                showInfoLine(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
                showInfoLine(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
                showInfoLine(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
                showInfoLine(R.id.description_heading, R.id.description_line, R.id.description_text,
                             trackDescription);

                // Restore the scroll after the new text has been laid out
                final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (null != scroll)
                {
                    scroll.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            scroll.scrollTo(0, trackInfoScrollY);
                        }
                    });
                } // if (null != scroll)
            } // if (showingTrackInfo && null != trackInfoView)
            break;
        case 3:
            // Kept in a final local because the listeners run later, after pendingItem may have
            // been cleared.
            final AudioItem item = pendingItem;
            if (null != item)
            {
                // Live streams query stream status, assets read tags through a descriptor, and
                // anything else reads tags from its URI through ContentInfoTask.
                if (item.sourceType.isLive())
                {
                    // Get Shoutcast or other stream metadata
                    if (hasNewLastBadHtml(item.uri))
                    {
                        // infoTask is set before execute, so dialog 3's cancel handler and
                        // onDestroy can reach this task.
                        final StreamInfoTask streamTask = new StreamInfoTask(new Audio509191_TrackInfoResultListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    } // if (hasNewLastBadHtml(item.uri))
                    else
                        showTrackInfo(item, ShoutcastInfo.empty());
                } // if (item.sourceType.isLive())
                else
                if (item.isAsset())
                {
                    final AssetInfoTask assetTask = new AssetInfoTask(new Audio509191_TrackInfoCallback(this, item));
                    infoTask = assetTask;
                    try
                    {
                        String folder = playlist.folder;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens the uri as given.
                        String assetPath = null != folder && !"".equals(folder) ?
                            folder + "/" + item.uri : item.uri;
                        // The task takes the opened descriptor and closes it after reading. When
                        // openFd cannot open the asset as a descriptor, it throws into the catch
                        // below.
                        assetTask.execute(getAssets().openFd(assetPath));
                    } // try
                    catch (final IOException exception)
                    {
                        // The dialog still opens, with title and description only.
                        exception.printStackTrace();
                        // Posted, so the fallback runs after this prepare step has returned.
                        mainHandler.post(new Audio509191_TrackInfoFallbackRunnable(this, item));
                    } // catch (IOException)
                } // if (item.isAsset())
                else
                {
                    final ContentInfoTask contentTask = new ContentInfoTask(new Audio509191_TrackInfoCallback(this, item));
                    infoTask = contentTask;
                    contentTask.execute(item.uri);
                } // if (item.isAsset()) else
            } // if (null != item)
            else
                // There is no item to fetch
                mainHandler.post(new Audio509191_TrackInfoErrorRunnable(this));
            break;
        default:
            break;
        } // switch (id)
    } // protected void onPrepareDialog(int, Dialog)

    /**
     * Shows the heading, line and text of one track info field when it has text, else hides them.
     */
    private void showInfoLine(final int headingId, final int lineId, final int textId, final String text)
    {
        // Example: both null and "" give GONE, so the heading, line view and text of that field
        // vanish together.
        final int visibility = null != text && 0 < text.length() ? View.VISIBLE : View.GONE;
        View view;

        if (null != (view = trackInfoView.findViewById(headingId)))
            view.setVisibility(visibility);
        if (null != (view = trackInfoView.findViewById(lineId)))
            view.setVisibility(visibility);
        final TextView textView = (TextView)trackInfoView.findViewById(textId);
        if (null != textView)
        {
            // Text is set even when hidden, so a previous item's value never stays in the view.
            textView.setText(text);
            textView.setVisibility(visibility);
        } // if (null != textView)
    } // private void showInfoLine(int, int, int, String)

    /**
     * Prev and next go to the service when it plays this playlist. Otherwise they only move the
     * local index and redraw the list.
     */
    @Override
    public void onClick(final View view)
    {
        Intent intent;
        RecyclerView.Adapter adapter;

        if (null == view)
            return;

        final int id = view.getId();

        if (id == R.id.play)
        {
            // With no service yet, play does nothing.
            if (null != audioService)
            {
                // The service is handed this playlist before playing, so a tap on play takes over
                // from any other playlist it held.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // A null playlist plays index 0.
                intent.putExtra("com.ixvenia.gade.mp3offline.extra.TRACK_INDEX",
                                null == playlist ? 0 : playlist.getCurrentIndex());
                intent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYER_TYPE", 0);
                startService(intent);
            } // if (null != audioService)
        } // if (id == R.id.play)
        else if (id == R.id.pause)
        {
            if (null != audioService)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } // if (id == R.id.pause)
        else if (id == R.id.prev || id == R.id.next)
        {
            // prev and next use the service's own actions; its broadcasts then update the bar.
            if (isPlayingThisPlaylist())
                startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() :
                                        audioService.getNextAction(), null, this, audioService.getClass()));
            else if (null != playlist)
            {
                if (id == R.id.prev)
                    playlist.previous();
                else
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                // Redraws every row so the moved selection shows.
                adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } // if (null != playlist)
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } // if (id == R.id.prev || id == R.id.next)
    } // public void onClick(View)

    /**
     * On connect the service's copy of this playlist is adopted, or the service is given ours if
     * it holds none.
     */
    private final ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            Playlist servicePlaylist;

            // audioService is checked before each use below.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused track of this playlist blinks as soon as the screen connects, without
            // waiting for a state broadcast.
            if (null != audioService && isPlayingThisPlaylist() &&
                AudioService.PlaybackState.Paused == audioService.getState())
                startBlinking();

            if (null != playlist && null != audioService)
            {
                servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none.
                if (null != servicePlaylist && 0 != servicePlaylist.size())
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayOnReady(false);
                        // Redrawn with the service's copy, which carries its current index.
                        refreshPlaylistView();
                    } // if (playlist.matches(servicePlaylist))
                } // if (null != servicePlaylist && ...)
                else
                {
                    // The service takes ours; playback is not started here.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnReady(false);
                } // if (null != servicePlaylist && ...) else
            } // if (null != playlist && null != audioService)
        } // public final void onServiceConnected(ComponentName, IBinder)

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // The reference in audioService is kept.
            serviceBound = false;
        } // public final void onServiceDisconnected(ComponentName)
    }; // audioConnection

    // Toggles the current time view while paused
    private final BlinkHandler blinkTimer = new BlinkHandler(new Runnable()
    {
        @Override
        public final void run()
        {
            if (null != currentTimeView)
            {
                // Each tick flips visibility, so the time shows on one tick and hides on the next.
                // Before the time view is found, a tick does nothing.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            } // if (null != currentTimeView)
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service is playing and seekBar is set.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (null != audioService && null != seekBar)
            {
                final int currentPosition = audioService.getPosition();
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(-1 != currentPosition ? TimeFormat.format(currentPosition) : "0:00");

                // The loop ends once playback pauses or stops; refreshPlaybackUi posts it again
                // while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } // if (null != audioService && null != seekBar)
        }
    }; // progressUpdater

    private void refreshPlaybackUi()
    {
        // Looked up on every call, which restores the field nulled in onStop. A layout without a
        // seek bar leaves every control untouched.
        if (null == (seekBar = (SeekBar)findViewById(R.id.seekbar)))
            return;

        // The seek bar is enabled only while the service holds this playlist. Otherwise every
        // control is reset to the idle state.
        if (isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when nothing real is shown: no view
                // found yet, no status text, or the no-track placeholder.
                if (null == titleView || null == statusText ||
                    statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                // A position or duration of -1 shows as 0 on the bar and as 0:00 in the labels.
                final int currentPosition = audioService.getPosition();
                seekBar.setProgress(-1 != currentPosition ? currentPosition : 0);
                setCurrentTimeText(-1 != currentPosition ? TimeFormat.format(currentPosition) : "0:00");

                final int totalTime = audioService.getDuration();
                setTotalTimeText(-1 != totalTime ? TimeFormat.format(totalTime) : "0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } // if (audioService.hasTrack())
            else
                seekBar.setProgress(0);

            // Only changes made by the user seek, and only while the service plays this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int position,
                                                    final boolean fromUser)
                {
                    if (fromUser && null != audioService)
                    {
                        // The label follows the thumb even when no seek is sent.
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } // if (fromUser && null != audioService)
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar)
                {
                }
            });

            setPlayPauseVisible(audioService.isPlaying());
        } // if (isPlayingThisPlaylist())
        else
        {
            // The idle state also stops the blinking and redraws the rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter)
                adapter.notifyDataSetChanged();
        } // if (isPlayingThisPlaylist()) else
    } // private void refreshPlaybackUi()

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            String text;
            RecyclerView.Adapter adapter;

            // The service broadcasts for whatever playlist it holds, so everything is ignored
            // unless that playlist is this one.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.ixvenia.gade.mp3offline.broadcast.STATE_CHANGED".equals(action))
            {
                // The extra must hold the exact name of a PlaybackState constant; Enum.valueOf
                // throws on null or on any other text.
                switch (AudioService.PlaybackState.valueOf(
                    intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.STATE")))
                {
                case Preparing:
                    // Preparing already counts as active: pause shows and the bar restarts from
                    // 0:00.
                    setTrackTitle(audioService.getNowPlayingText());
                    setPlayPauseVisible(true);
                    stopBlinking();
                    if (null != seekBar)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    if (null != seekBar)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    setPlayPauseVisible(false);
                    stopBlinking();
                    // Stopping clears a real title but keeps the no-track placeholder.
                    if (null != statusText && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    // Redrawing the whole bar also reads the new duration and posts the progress
                    // loop.
                    refreshPlaybackUi();
                    setPlayPauseVisible(true);
                    stopBlinking();
                    break;

                case Paused:
                    // Paused shows play, and the current time starts blinking.
                    setPlayPauseVisible(false);
                    startBlinking();
                    break;

                default:
                    break;
                } // switch (state)

                // The rows follow the player state
                adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } // if (STATE_CHANGED.equals(action))
            else
            if ("com.ixvenia.gade.mp3offline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (null != seekBar)
                {
                    // A missing extra reads as 0, which moves the bar to the start.
                    final int positionMillis = intent.getIntExtra("com.ixvenia.gade.mp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionMillis);
                    setCurrentTimeText(TimeFormat.format(positionMillis));
                } // if (null != seekBar)
            } // if (POSITION_CHANGED.equals(action))
            else
            if ("com.ixvenia.gade.mp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text falls back to the placeholder. When the service is stopped and a real
                // title is showing, the title is cleared instead.
                text = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.NOW_PLAYING_TEXT");
                if (null == text || 0 == text.length())
                    text = getString(R.string.no_track);
                else
                if (AudioService.PlaybackState.Stopped == audioService.getState() &&
                    null != statusText && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } // if (NOW_PLAYING_TEXT_CHANGED.equals(action))
            else
            if ("com.ixvenia.gade.mp3offline.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; when no message is present, the title is
                // left as it is.
                text = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.ERROR_MESSAGE");
                if (null != text)
                    setTrackTitle(text);
            } // if (ERROR.equals(action))
        } // public void onReceive(Context, Intent)
    } // class AudioServiceReceiver extends BroadcastReceiver

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            final Playlist loadedPlaylist;

            if ("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ||
                "com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The playlist comes through the manager's static getter, not in the intent. A
                // null result leaves the screen as it was.
                loadedPlaylist = Audio509191_PlaylistManager.getPlaylist();
                if (null != loadedPlaylist)
                {
                    playlist = loadedPlaylist;
                    // The service's current track is selected before the list is drawn.
                    loadSelected(playlist);
                    refreshPlaylistView();
                    // The bar is redrawn because isPlayingThisPlaylist now compares against the
                    // new playlist.
                    refreshPlaybackUi();
                } // if (null != loadedPlaylist)
            } // if (PLAYLIST_LOADED or PLAYLIST_EXPANDED)
            else
            if ("com.ixvenia.gade.mp3offline.Audio509191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } // if (PLAYLIST_NOT_LOADED.equals(action))
            // PLAYLIST_SAVED and ERROR need nothing here: this screen has no refresh item to hide.
        } // public void onReceive(Context, Intent)
    } // class PlaylistManagerReceiver extends BroadcastReceiver

    /**
     * Pause shows only while playing this playlist, play otherwise; exactly one of them is
     * visible.
     */
    private void setPlayPauseVisible(final boolean playing)
    {
        // Example: playing true while the service holds another playlist still shows play.
        final boolean active = playing && isPlayingThisPlaylist();

        if (null != playButton)
            playButton.setVisibility(active ? View.GONE : View.VISIBLE);
        if (null != pauseButton)
            pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
    } // private void setPlayPauseVisible(boolean)

    private void setTotalTimeText(final String text)
    {
        // Found on first use and then cached; without the view, the call does nothing.
        if (null == totalTimeView)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (null != totalTimeView)
            totalTimeView.setText(text);
    } // private void setTotalTimeText(String)

    private void setCurrentTimeText(final String text)
    {
        if (null == currentTimeView)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (null != currentTimeView)
            currentTimeView.setText(text);
    } // private void setCurrentTimeText(String)

    /**
     * statusText is kept even without a title view; it is saved in the bundle.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;

        // The view is looked up again after onStop or playTrackAt set titleView to null.
        if (null == titleView)
            titleView = (TextView)findViewById(R.id.track_title);
        if (null != titleView)
            titleView.setText(title);
    } // private void setTrackTitle(String)

    private void startBlinking()
    {
        blinkTimer.start();
    } // private void startBlinking()

    /**
     * The time is left visible, so stopping during the invisible phase does not hide it.
     */
    private void stopBlinking()
    {
        blinkTimer.stop();
        if (null != currentTimeView)
            currentTimeView.setVisibility(View.VISIBLE);
    } // private void stopBlinking()
}
