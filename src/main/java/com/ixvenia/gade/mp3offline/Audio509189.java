/*
 * Shows a track list with transport controls, and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. In onCreate the playlist is either built directly
 * from resource arrays or, when Playlist.isExpandable says so, requested from
 * Audio509189_PlaylistManager; PlaylistManagerReceiver then turns that service's local broadcasts
 * into the playlist field, the adapter contents and the service's playlist. onStart binds both
 * services and registers three local receivers, and onStop releases them again, saves an
 * expandable playlist and cancels the CacheTask. Playback state reaches the screen through
 * AudioServiceReceiver and refreshPlaybackUi, while repeat and shuffle modes persist in a named
 * preferences file. Row context menus lead to track info dialogs, system sound setting behind
 * permission checks, sharing and cache actions, all keyed by menu group id.
 */
package com.ixvenia.gade.mp3offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener, row-selection listener and row context-menu builder, so
 * refreshPlaylistView passes this same instance to PlaylistAdapter for all three roles.
 */
public class Audio509189 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRunFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();
    /**
     * Created lazily by showToast and then reused, so each mode message resets the text of this
     * one toast and shows it again instead of making a new toast per click.
     */
    private Toast statusToast = null;
    /**
     * Tint for play, pause, prev, next, the title and time texts, and for an active shuffle or
     * repeat indicator. The start value stays only until applyToolbarColors replaces it; with the
     * -1 argument it is replaced only when the toolbar_theme attribute resolves to a non-zero
     * resource.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. applyToolbarColors first copies
     * primaryColor here and then derives it from the toolbar theme when that theme resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * Background of the music controls bar, set only when onToolbarSwatchReady receives a swatch
     * other than -1.
     */
    private int swatchColor;
    /**
     * True between cacheConnection.onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Set as soon as bindService is called for the audio service, before onServiceConnected sets
     * serviceBound, so a second onStart while the first bind is still pending does not bind again.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the row context
     * menu; onContextItemSelected checks the same flags again, so a false flag both hides the
     * entry and ignores its group id.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the share entry of the options menu: when true it is shown as an always-visible
     * action icon, when false it is removed from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * The visibility the blink runnable applies on its next run; each run applies it and then
     * flips it, so the current time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument while the activity is constructed, so it posts to the main
     * thread; showTrackInfo and the info fetch fallbacks post their dialog work through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when none. Whichever of
     * refreshPlaylistView or audioConnection.onServiceConnected first has both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Rotation of the default display recorded in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Label index from TrackLabels.getLabelIndex, looked up once in onCreate and used with
     * TrackLabels.getLabel to build the share text when no track text is available.
     */
    int appNameId = -1;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and row position of a system sound
     * request that is waiting for a permission answer; both are -1 when nothing is pending. The
     * group id doubles as the permission request code, which is why onRequestPermissionsResult
     * switches on 1 to 3.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Playlist and track info state
    private Playlist playlist;
    /**
     * True while the track info dialog (id 2) is meant to be visible. It is saved in instance
     * state so the recreated dialog is refilled, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info dialog, read from its scroll view in onSaveInstanceState
     * and applied again, after layout, in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is shown. It is parcelled
     * into instance state and cleared once the result is shown, on cancel, on an asset error and
     * in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch (stream, asset or content task), kept so cancelling the progress
     * dialog or destroying the activity can cancel it.
     */
    MetadataTask infoTask;
    /**
     * Set from the saved state and on stream info errors. A stream with this URL skips the fetch.
     */
    volatile String lastBadHtml;
    /**
     * These six texts fill the track info dialog. showTrackInfo sets them, onPrepareDialog hides
     * each section whose text is null or empty, and onSaveInstanceState stores them so a recreated
     * dialog shows the same contents.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // Views
    protected RecyclerView recyclerView;
    /**
     * Used by restoreListScroll and saveListState to move to and record the first fully visible
     * row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Root of the track info layout, inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Found again by every refreshPlaylistView call to refreshPlaybackUi and cleared in onStop;
     * its max comes from audioService.getDuration, so progress uses the service's position units.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; the blink runnable and stopBlinking act on it only
     * once it has been cached.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached by setTrackTitle. playTrackAt and onStop set it to null so the next title update
     * looks it up again, and refreshPlaybackUi treats a null value as a reason to rewrite the
     * title.
     */
    private TextView titleView;
    /**
     * Cached because setPlayPauseVisible toggles these two buttons against each other; exactly one
     * of them is visible after each call.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved in
     * instance state and compared with R.string.no_track to tell a placeholder title from a real
     * one.
     */
    private String statusText;

    // Services
    private AudioService audioService;
    /**
     * True from audioConnection.onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and set to null in onStop, so a field is non-null exactly while registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when cacheConnection connects and cleared in onStop; while it is null the download,
     * delete and download-and-play actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private CacheServiceApi cacheServiceApi;
    /**
     * Receivers go through the local broadcast manager, so they only see intents sent inside this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records started on each cache service connection and
     * cancelled in onStop.
     */
    private CacheTask cacheTask;

    // Saved state
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved in
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track list comes from Audio509189_PlaylistManager; controls loading in onCreate,
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView or audioConnection.onServiceConnected plays track 0 and clears
     * it; onCreate starts it false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * The options menu refresh item, or null when the menu is not created yet or the item was
     * removed; showRefreshItem and hideRefreshItem expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio509189_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain the music_controls stub, the recycler view and contentAdLayout,
        // which onCreate looks up; the recycler lookup has no null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls and list, restores saved state, then either builds the playlist at once
     * or asks the playlist manager for it, and finally records the display rotation and applies
     * theme colors. Playback and the cache are not touched here; that waits for the bindings made
     * in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // True when the saved state shows the track info dialog or an info fetch in progress; it
        // then selects a max age of 0 for the playlist load.
        boolean restoringTrackInfo;

        Intent intent;
        ViewStub stub;
        ImageButton button;
        LinearLayout adLayout;
        Display display;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio509189_activity_title);

        // Inflate music controls stub
        stub = (ViewStub)findViewById(R.id.music_controls);
        // A layout without the stub simply keeps no separate controls bar.
        if (null != stub)
        {
            // Inflating the stub creates the actual view, using the layout
            // and ID that we set in the stub.
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later finds the controls by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (null == stub.inflate())
                stub.setVisibility(View.GONE);
        } // if (null != stub)

        // Cache commonly used views
        if (null == playButton)
            playButton = (ImageButton)findViewById(R.id.play);
        if (null != playButton)
            playButton.setOnClickListener(this);
        if (null == pauseButton)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (null != pauseButton)
            pauseButton.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.prev);
        if (null != button)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (null != button)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != button)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != button)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Item changes never resize the RecyclerView itself, so adapter updates do not need to
        // re-measure the list's own bounds.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the app name resource if not set yet
        if (-1 == appNameId)
            appNameId = TrackLabels.getLabelIndex(this);

        // Initialize active or retained state
        if (null != savedInstanceState)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key matches the one written in onSaveInstanceState, odd spelling included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was running when the state was saved leaves its item here, so
            // onPrepareDialog can start the fetch again for it.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem)
                restoringTrackInfo = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            // The default 0 applies when the dialog was not showing at save time, since the key is
            // only written then.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The controls bar was inflated above, so the restored title can be written right
            // away.
            if (null != statusText)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // if (null != savedInstanceState)
        else
            restoringTrackInfo = false;

        intent = getIntent();
        if (null != intent)
        {
            // Without the extra, -1 means no automatic playback was requested.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        } // if (null != intent)

        pendingAutoPlay = false;

        // When the manager is already loading or expanding, its result arrives through
        // PlaylistManagerReceiver, so no new request is started.
        if (!Audio509189_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track types and files resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio509189_track_types,
                R.array.Audio509189_track_files);
            if (playlistExpandable)
            {
                // An expandable playlist is loaded from its saved copy, which
                // may be up to 24 hours old unless track info is being restored.
                needRefreshAction = true;
                // While a track-info dialog is showing or being fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } // if (playlistExpandable)
            else
            {
                // A playlist with a fixed track list is created directly.
                final Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                // The same id is used by expandPlaylist, so the directly built list and an
                // expanded one carry one playlist id.
                builder.id = "Audio509189/playlist_2";
                // The remaining settings are set on the builder returned by addTracks, which reads
                // the files, titles, descriptions and types arrays.
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                    R.array.Audio509189_track_files,
                    R.array.Audio509189_track_titles,
                    R.array.Audio509189_track_descriptions,
                    R.array.Audio509189_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // getShuffleMode and getRepeatMode return the modes saved in the named preferences
                // file, so a rebuilt playlist keeps the user's last choice.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // The service is usually not connected yet here, so any automatic playback is left
                // to audioConnection.onServiceConnected.
                refreshPlaylistView();
            } // if (playlistExpandable) else
        } // if (!Audio509189_PlaylistManager.isLoadingOrExpanding(this))
        else
        {
            // On a fresh start the flags are computed here; after recreation the values restored
            // from the bundle above are kept.
            if (null == savedInstanceState)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio509189_track_types,
                    R.array.Audio509189_track_files);
            } // if (null == savedInstanceState)

            // The menu does not exist yet in onCreate, so showRefreshItem only records
            // startProgressWhenReady for onCreateOptionsMenu.
            if (Audio509189_PlaylistManager.isExpanding(this))
                showRefreshItem();
        } // if (Audio509189_PlaylistManager.isLoadingOrExpanding(this)) else

        // Make sure the volume keys control media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // AdManager.loadBanner fills contentAdLayout; onDelayedAdLoad calls it again for the same
        // layout.
        AdManager.loadBanner(this, adLayout);

        // Remember the current display rotation
        display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation stays -1 when the window manager returns no display.
        if (null != display)
            displayRotation = display.getRotation();

        // -1 selects the colors of the toolbar theme
        applyToolbarColors(-1);
    } // public void onCreate(Bundle)

    /**
     * With -1 the primary color comes from the toolbar theme, otherwise the given color is used;
     * the secondary color is then derived, and both are applied to every control found. Because -1
     * is the theme sentinel, the color int -1 (opaque white) can never be passed through as an
     * explicit color.
     */
    private void applyToolbarColors(final int color)
    {
        final ImageView playImageView;
        final ImageView pauseImageView;
        final TextView trackTitleView;
        final TextView timeCurrentView;
        final TextView timeTotalView;
        ImageView prevImageView;
        ImageView nextView;
        ImageView shuffleView;
        ImageView repeatView;

        if (-1 == color)
        {
            final int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (0 != resId)
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyledTheme(this, resId));
        } // if (-1 == color)
        else
            primaryColor = color;
        secondaryColor = primaryColor;
        // The theme is resolved again so secondaryColor also follows the theme when an explicit
        // color was given.
        final int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (0 != resId)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyledTheme(this, resId), primaryColor);

        playImageView = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps the icon's alpha shape and replaces its colors with the tint.
        if (null != playImageView)
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        pauseImageView = (ImageView)findViewById(R.id.pause);
        if (null != pauseImageView)
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        trackTitleView = (TextView)findViewById(R.id.track_title);
        if (null != trackTitleView)
            trackTitleView.setTextColor(primaryColor);

        timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (null != timeCurrentView)
            timeCurrentView.setTextColor(primaryColor);

        prevImageView = (ImageView)findViewById(R.id.prev);
        if (null != prevImageView)
            prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        nextView = (ImageView)findViewById(R.id.next);
        if (null != nextView)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        // The indicators start with the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primaryColor when a mode is on.
        if (null != shuffleView)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != repeatView)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        timeTotalView = (TextView)findViewById(R.id.time_total);
        if (null != timeTotalView)
            timeTotalView.setTextColor(primaryColor);
    } // private void applyToolbarColors(int)

    @Override
    protected void onToolbarSwatchReady(final int swatch, final int swatchBodyText)
    {
        // Set the controls background
        if (-1 != swatch)
        {
            swatchColor = swatch;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (null != linearLayout)
                linearLayout.setBackgroundColor(swatchColor);
        } // if (-1 != swatch)

        applyToolbarColors(swatchBodyText);
    } // protected void onToolbarSwatchReady(int, int)

    @Override
    public void onStart()
    {
        Intent intent;
        IntentFilter intentFilter;

        super.onStart();

        // Read the player type for this session
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the audio service and bind to it
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // Explicit intent to AudioService; BIND_AUTO_CREATE creates the service if it is not
            // running.
            intent = new Intent("com.ixvenia.gade.mp3offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } // if (!serviceBound && !bindRequested)
        // The cache service is bound on every start without a guard and unbound on every stop,
        // which keeps the two calls paired.
        bindService(new Intent("com.ixvenia.gade.mp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // The null checks keep a receiver from being registered twice if onStart runs again before
        // onStop.
        if (null == audioReceiver)
        {
            intentFilter = new IntentFilter("com.ixvenia.gade.mp3offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixvenia.gade.mp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixvenia.gade.mp3offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixvenia.gade.mp3offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixvenia.gade.mp3offline.broadcast.ERROR");
            // Adding DEFAULT does not shut out senders that set no category, because an
            // IntentFilter only requires each category of the intent to be listed in it.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        } // if (null == audioReceiver)

        if (null == ringtoneReceiver)
        {
            intentFilter = new IntentFilter("com.ixvenia.gade.mp3offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixvenia.gade.mp3offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        } // if (null == ringtoneReceiver)

        if (null == playlistReceiver)
        {
            intentFilter = new IntentFilter("com.ixvenia.gade.mp3offline.Audio509189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixvenia.gade.mp3offline.Audio509189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixvenia.gade.mp3offline.Audio509189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixvenia.gade.mp3offline.Audio509189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixvenia.gade.mp3offline.Audio509189.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        } // if (null == playlistReceiver)

        // Before the service connects this shows the stopped state; onServiceConnected calls
        // refreshPlaybackUi again with the service.
        refreshPlaybackUi();
    } // public void onStart()

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio509189_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
                if (status == PlaylistStatus.SAVED)
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
        } // if (playlistExpandable)
    } // protected void onRestart()

    @Override
    public void onResume()
    {
        super.onResume();
    } // public void onResume()

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    } // public void onBackPressed()

    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingConfig = false;
    } // public void onPause()

    @Override
    public void onDelayedAdLoad()
    {
        // The banner is loaded again into the same contentAdLayout used in onCreate.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    } // public void onDelayedAdLoad()

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // An expansion already saves on its own (SAVE_AFTER_EXPANDING is true), so a save is
            // only started when the manager is neither saving nor expanding.
            if (!Audio509189_PlaylistManager.isSavingOrExpanding(this))
            {
                // Save the playlist (this is a background operation)
                savePlaylist();
            } // if (!Audio509189_PlaylistManager.isSavingOrExpanding(this))
        } // if (playlistExpandable)

        // Stop any status update tasks
        if (null != cacheTask)
        {
            // cancel(true) makes the loop in doInBackground stop at its next isCancelled check,
            // and onPostExecute is not run for a cancelled task.
            cacheTask.cancel(true);
            cacheTask = null;
        } // if (null != cacheTask)

        // bindRequested is reset together with serviceBound, so the next onStart binds again. A
        // bind still pending or disconnected is unbound too.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        } // if (serviceBound || bindRequested)
        // With cacheService null, the download, delete and download-and-play actions go through
        // startService intents until the next connection.
        unbindService(cacheConnection); cacheServiceBound = false; cacheService = null;

        if (null != audioReceiver)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        } // if (null != audioReceiver)

        if (null != ringtoneReceiver)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        } // if (null != ringtoneReceiver)

        if (null != playlistReceiver)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        } // if (null != playlistReceiver)

        // The views are looked up again after the next start; with seekBar null, a pending
        // progressUpdater run does nothing and stops reposting itself.
        titleView = null;
        seekBar = null;

        // Hide the refresh item
        hideRefreshItem();
    } // public void onStop()

    @Override
    public void onDestroy()
    {
        if (null != infoTask)
        {
            infoTask.cancel(true);
            infoTask = null;
        } // if (null != infoTask)
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    } // public void onDestroy()

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that a configuration change is retaining this instance's state; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // public Object onRetainCustomNonConfigurationInstance()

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

        // The scroll offset is only saved while the dialog is showing, so a closed dialog restores
        // to the top.
        if (showingTrackInfo && null != trackInfoView)
        {
            // See if the scroll view is available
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    } // public void onSaveInstanceState(Bundle)

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        // All keys are already read in onCreate, so nothing more is restored here.
        super.onRestoreInstanceState(savedInstanceState);
    } // protected void onRestoreInstanceState(Bundle)

    /**
     * Hands the manager a playlist template with id, modes and activity class but no tracks, plus
     * the resource ids of the four track arrays and the file name, and starts an EXPAND request.
     * PlaylistManagerReceiver handles the PLAYLIST_EXPANDED or ERROR broadcast for it.
     */
    private void expandPlaylist()
    {
        // The application context is used so the request does not hold on to this activity.
        Intent intent = new Intent("com.ixvenia.gade.mp3offline.Audio509189.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(),
                                   Audio509189_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio509189/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        // The template is stored through the static setter before the intent is sent.
        Audio509189_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio509189_track_files);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio509189_track_titles);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio509189_track_descriptions);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio509189_track_types);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME", "Audio509189_playlist.json");
        // With saving after expansion requested, onStop skips its own save while the manager is
        // expanding.
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show progress on the refresh item
        showRefreshItem();
    } // private void expandPlaylist()

    private void refreshPlaylistView()
    {
        // Without the list view there is nothing to show or play from.
        if (null == recyclerView)
            return;

        // Make sure the RecyclerView is initialized with the
        // updated list contents.
        if (null == recyclerView.getAdapter())
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this,
                this, playlist, R.layout.audio_list_row_audio509189));
        } // if (null == recyclerView.getAdapter())
        else
        {
            final PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter)
                adapter.setPlaylist(playlist);
        } // if (null == recyclerView.getAdapter()) else

        // Runs on every refresh, so a reloaded or expanded list returns to the position saved in
        // onPause.
        restoreListScroll();

        // Start a requested automatic playback
        if (null != playlist && null != audioService)
        {
            if (autoPlayTrackIndex >= 0)
            {
                // The requested track starts when the service is stopped, or when it is paused on
                // another playlist, since && binds tighter than ||. Example: AutoPlayTrack 3 with
                // the service paused on this same playlist leaves playback alone, and the index is
                // still reset to -1.
                boolean playlistMatches =
                    playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() &&
                    !playlistMatches)
                {
                    playTrackAt(autoPlayTrackIndex);
                } // if (audioService.isStopped() || ...)
                // Cleared whether or not it played, so a later refresh does not start it again.
                autoPlayTrackIndex = -1;
            } // if (autoPlayTrackIndex >= 0)
            else
            {
                // Nothing was requested, so the method returns without touching the service.
                if (!pendingAutoPlay)
                    return;
                boolean playlistMatches =
                    playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() &&
                    !playlistMatches)
                {
                    playTrackAt(0);
                } // if (audioService.isStopped() || ...)
            } // if (autoPlayTrackIndex >= 0) else
            pendingAutoPlay = false;
        } // if (null != playlist && null != audioService)
    } // private void refreshPlaylistView()

    // ItemClickListener
    @Override
    public final void onTrackSelected(final int position)
    {
        // Negative positions do not name a row and are ignored.
        if (0 > position)
            return;

        playTrackAt(position);
    } // public final void onTrackSelected(int)

    private void playTrackAt(final int position)
    {
        Intent intent;
        // The index is set even when nothing plays, so a later press of the play button starts
        // from this row.
        if (null != playlist)
            playlist.setCurrentIndex(position);

        // A missing adapter gives a null item, and then only the index above changes.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item =
            null != adapter ? adapter.getItem(position) : null;
        if (null != item && null != audioService)
        {
            // The service receives this playlist before the play intent, so TRACK_INDEX refers to
            // rows of this list.
            audioService.setPlaylist(playlist);
            // Playback starts from the beginning of the track.
            audioService.startPosition = 0;

            audioService.setPlayOnReady(false);

            // The action string comes from the service and the class is named explicitly, so the
            // intent reaches this service.
            intent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixvenia.gade.mp3offline.extra.TRACK_INDEX", position);
            startService(intent);

            // Force the title view to be looked up again
            titleView = null;

            // serviceBound can be false after onServiceDisconnected while audioService still holds
            // its last reference; binding again with the same intent lets onServiceConnected
            // refresh the screen.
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
     * Repeat and shuffle modes live in this named file. The list position
     * uses getPreferences, which is private to this activity.
     */
    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences(
            "com.ixvenia.gade.mp3offline.AudioActivity", MODE_PRIVATE);
    } // private SharedPreferences getAppPrefs()

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores the
     * mode name and shows the status text as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,
                               final String status)
    {
        if (null != audioService)
            audioService.setRepeatMode(mode);
        if (null != playlist)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPrefs();
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getRepeatMode sees the new value right after
                // this call.
                editor.commit();
            } // if (null != editor)
        } // if (null != prefs)

        // The options menu passes null, so changes made there show no toast; the indicator button
        // passes a message.
        if (null != status && 0 < status.length())
            showToast(status);
    } // private void setRepeatMode(Playlist.RepeatMode, String)

    /**
     * Sets the mode on the local playlist and the service's playlist, shuffles when SHUFFLE is
     * chosen, updates the indicator, stores the mode name and shows the status text. SEQUENTIAL
     * only sets the field; no call here restores an order.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,
                                final String status)
    {
        Playlist playlistCopy;

        if (null != playlist)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                // Rows redraw in the new order; the current row keeps its mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } // if (mode == Playlist.ShuffleMode.SHUFFLE)
        } // if (null != playlist)

        playlistCopy =
            null == audioService ? null : audioService.getPlaylist();
        if (null != playlistCopy)
        {
            playlistCopy.shuffleMode = mode;
            // Shuffling the local playlist already reordered the service copy when both are the
            // same object, and sameTracksAs then reports equal. A separate service copy with a
            // different order, or no local playlist, is shuffled on its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (null == playlist || !playlistCopy.sameTracksAs(playlist)))
            {
                playlistCopy.shuffle();
            } // if (mode == ... &&
        } // if (null != playlistCopy)

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPrefs();
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor)
            {
                // The shuffle mode is stored under "PLAYLIST_MODE", the key readSavedShuffleMode
                // reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            } // if (null != editor)
        } // if (null != prefs)

        if (null != status && 0 < status.length())
            showToast(status);
    } // private void setShuffleMode(Playlist.ShuffleMode, String)

    /**
     * The saved preference wins. readSavedRepeatMode answers OFF when nothing is saved, so the
     * playlist and service fallbacks are reached only when getAppPrefs returns null. Example: with
     * nothing saved and the service on ALL_TRACKS, this still returns OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode;

        mode = readSavedRepeatMode();
        if (null == mode)
        {
            if (null != playlist)
                mode = playlist.repeatMode;
            else
                if (null != audioService)
                    mode = audioService.getRepeatMode();
                else
                    mode = Playlist.RepeatMode.OFF;
        } // if (null == mode)
        return mode;
    } // private Playlist.RepeatMode getRepeatMode()

    /**
     * Same order as getRepeatMode: saved value first, SEQUENTIAL when nothing is saved, and the
     * playlist or service value only when getAppPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = readSavedShuffleMode();
        if (null == shuffleMode)
        {
            if (null != playlist)
                shuffleMode = playlist.shuffleMode;
            else
            if (null != audioService)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        } // if (null == shuffleMode)

        return shuffleMode;
    } // private Playlist.ShuffleMode getShuffleMode()

    /**
     * Returns null only when getAppPrefs does; otherwise the stored name, or OFF when none is
     * stored.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        SharedPreferences prefs;
        Playlist.RepeatMode mode = null;
        String s;

        prefs = getAppPrefs();
        if (null != prefs)
        {
            s = prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored string must be a RepeatMode constant name; Enum.valueOf throws
            // IllegalArgumentException for any other text.
            mode = Playlist.RepeatMode.valueOf(s);
        } // if (null != prefs)

        return mode;
    } // private Playlist.RepeatMode readSavedRepeatMode()

    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode = null;
        String s;

        prefs = getAppPrefs();
        if (null != prefs)
        {
            s = prefs.getString("PLAYLIST_MODE",
                         Playlist.ShuffleMode.SEQUENTIAL.name());
            // As with the repeat mode, a stored name that is not a ShuffleMode constant makes
            // valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        } // if (null != prefs)

        return shuffleMode;
    } // private Playlist.ShuffleMode readSavedShuffleMode()

    /**
     * Scrolls to the row saved by saveListState in this activity's private preferences, or to the
     * top when nothing was saved.
     */
    private void restoreListScroll()
    {
        // Restore the saved list position
        int listPosition;
        SharedPreferences prefs;
        // Must equal the key in saveListState, which writes the value read here.
        final String LIST_INDEX_KEY = "listIndex";

        prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs)
        {
            listPosition = prefs.getInt(LIST_INDEX_KEY, 0);

            if (null != layoutManager)
                layoutManager.scrollToPosition(listPosition);
        } // if (null != prefs)
    } // private void restoreListScroll()

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index,
     * in this activity's private preferences; the list position is what restoreListScroll reads
     * back.
     */
    private void saveListState()
    {
        int firstVisibleIndex;
        SharedPreferences prefs;

        if (null != layoutManager)
        {
            final String LIST_INDEX_KEY = "listIndex";

            // Preserve the first fully visible element
            firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example with an empty list or a row
            // taller than the screen, and is stored as the top.
            if (-1 == firstVisibleIndex)
                firstVisibleIndex = 0;

            prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor)
                {
                    editor.putInt(LIST_INDEX_KEY, firstVisibleIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    } // if (playlist != null)
                    // commit writes synchronously, so the position is stored before the activity
                    // is stopped.
                    editor.commit();
                } // if (null != editor)
            } // if (null != prefs)
        } // if (null != layoutManager)
    } // private void saveListState()

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set icon for share menu item
        if (shareActionEnabled)
        {
            MenuItem item;
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            } // if (item != null)
        } // if (shareActionEnabled)
        else
            menu.removeItem(R.id.share);

        // Save reference to the refresh item and determine whether it
        // should be displayed when the view is recreated after rotation
        if (needRefreshAction)
        {
            // The item is saved for showRefreshItem and hideRefreshItem; a progress request
            // recorded before the menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        } // if (needRefreshAction)
        else
        {
            refreshMenuItem = null;
            // Without the refresh action, the field is cleared so showRefreshItem only records its
            // request.
            menu.removeItem(R.id.refresh);
        } // if (needRefreshAction) else

        return super.onCreateOptionsMenu(inflater, menu, false);
    } // public boolean onCreateOptionsMenu(final Menu)

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem shuffleModeMenuItem, repeatModeMenuItem, item;
        SubMenu shuffleModeSubMenu, repeatModeSubMenu;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int shuffleModeId, repeatModeId;

        // Make sure the correct modes are selected
        shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleModeMenuItem)
        {
            shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (null != shuffleModeSubMenu)
            {
                shuffleMode = getShuffleMode();
                // SEQUENTIAL checks the off entry; any other mode checks the on entry.
                shuffleModeId = Playlist.ShuffleMode.SEQUENTIAL == shuffleMode ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleModeSubMenu.findItem(shuffleModeId);
                if (null != item)
                    item.setChecked(true);
            } // if (null != shuffleModeSubMenu)
        } // if (null != shuffleModeMenuItem)
        repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatModeMenuItem)
        {
            repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (null != repeatModeSubMenu)
            {
                repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    // Unknown modes share the off entry.
                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                } // switch (repeatMode)

                item = repeatModeSubMenu.findItem(repeatModeId);
                if (null != item)
                    item.setChecked(true);
            } // if (null != repeatModeSubMenu)
        } // if (null != repeatModeMenuItem)

        return super.onPrepareOptionsMenu(menu);
    } // public boolean onPrepareOptionsMenu(final Menu)

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        Intent intent;
        String statusWithStationName, trackTitle;
        boolean resultSet;

        resultSet = false;

        switch (item.getItemId())
        {
        case R.id.stop:
            // Even if the service hasn't been bound yet, we should be able
            // to stop using an explicit Intent
            if (null != audioService)
            {
                startService(new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass()));
            } // if (null != audioService)
            resultSet = true;
            break;
        // Without a playlist the repeat entries are not handled here and resultSet stays false, so
        // the base class receives them.
        case R.id.repeat_mode_off:
            if (null != playlist)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                resultSet = true;
            } // if (null != playlist)
            break;
        case R.id.repeat_mode_single:
            if (null != playlist)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                resultSet = true;
            } // if (null != playlist)
            break;
        case R.id.repeat_mode_all:
            if (null != playlist)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                resultSet = true;
            } // if (null != playlist)
            break;
        // resultSet stays false for the shuffle entries, so super.onOptionsItemSelected is also
        // called for them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.share:
            // Share text source order: the service's now-playing text, unless it is the no_track
            // placeholder, followed by the current item's shareable URL; then the local playlist's
            // current item; then the app label. Example: text "Song" and shareable URI u give
            // listening_to("Song") followed by " " and u.
            statusWithStationName = "";
            if (null != audioService && audioService.hasTrack())
            {
                trackTitle = audioService.getNowPlayingText();
                if (null != trackTitle && 0 < trackTitle.length() &&
                    !trackTitle.equals(getString(R.string.no_track)))
                {
                    statusWithStationName =
                        getString(R.string.listening_to, trackTitle);
                } // if (null != trackTitle && ...)

                AudioItem audioItem;
                audioItem = audioService.getCurrentItem();
                if (null != audioItem && audioItem.hasShareableUrl())
                {
                    if (0 < statusWithStationName.length())
                        statusWithStationName = statusWithStationName + " ";
                    statusWithStationName = statusWithStationName + audioItem.uri;
                } // if (null != audioItem && audioItem.hasShareableUrl())
            } // if (null != audioService && audioService.hasTrack())
            else
            if (null != playlist && -1 != playlist.getCurrentIndex())
                statusWithStationName = buildNowPlayingText(playlist.getCurrentItem());

            // Falls back to the app label when neither source gave any text.
            if (0 == statusWithStationName.length())
                statusWithStationName =
                    getString(R.string.listening_to,
                              TrackLabels.getLabel(this, appNameId));

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, statusWithStationName);
            startActivity(intent);
            resultSet = true;
            break;
        case R.id.goto_current_track:
            // Only a toast is shown for this entry.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).
                show();
            resultSet = true;
            break;
        case R.id.refresh:
            // The position is stored first, so the list returns to it once the expanded playlist
            // arrives.
            saveListState();
            expandPlaylist();
            resultSet = true;
            break;
        default:
            break;
        } // switch (item.getItemId())

        return resultSet ? true : super.onOptionsItemSelected(item);
    } // public boolean onOptionsItemSelected(MenuItem)

    /**
     * The gate used by most playback paths: true only when both references exist and the local
     * playlist matches the one the service holds.
     */
    private boolean isPlayingThisPlaylist()
    {
        return null != audioService && null != playlist &&
            playlist.matches(audioService.getPlaylist());
    } // private boolean isPlayingThisPlaylist()

    @Override
    public final void buildTrackContextMenu(final ContextMenu menu, final int position)
    {
        // Rows outside the playlist get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item;

            item = playlist.getItem(position);
            if (null != item)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                         R.string.audio_context_menu_track_info);
            } // if (null != item)
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Ringtone is offered only on devices with a phone radio, or when no telephony service
            // is returned.
            if (ringtoneMenuEnabled && isPhoneDevice())
            {
                menu.add(1, position, 0,
                         R.string.audio_context_menu_ringtone);
            } // if (ringtoneMenuEnabled && ...)
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0,
                         R.string.audio_context_menu_notification_sound);
            } // if (notificationMenuEnabled)
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0,
                         R.string.audio_context_menu_alarm_sound);
            } // if (alarmMenuEnabled)
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
            } // if (shareMenuEnabled)
            // Cache groups 11 to 19, each only where its handler in onContextItemSelected acts.
            if (null != item)
            {
                // Null when the cache service is not bound; the code expects getCacheItem to
                // return an item for any URI.
                final CacheItem.Status cacheStatus =
                    null != cacheService ? cacheService.getCacheItem(item.uri).status : null;
                // When currentRow is true, isPlayingThisPlaylist has already proved audioService
                // non-null, so the checks below that depend on currentRow need no null test of
                // their own.
                final boolean currentRow = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
                // Live streams and items that cannot be downloaded get no download entries.
                if (item.isDownloadable() && !item.sourceType.isLive())
                {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                } // if (item.isDownloadable() && ...)
                if (CacheItem.Status.QUEUED == cacheStatus || CacheItem.Status.DOWNLOADING == cacheStatus)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                // Play covers rows that are not current and a stopped current row; a paused
                // current row gets resume instead, so the two never appear together.
                if (null != audioService && (!currentRow || audioService.isStopped()))
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                else if (currentRow && audioService.isPaused())
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                if (currentRow && audioService.isPlaying())
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                if (currentRow && !audioService.isStopped())
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                // Restart is offered for the current row, or for any row the cache service tracks
                // when both services are bound.
                if (currentRow || null != audioService && null != cacheService && cacheService.isTracked(item.uri))
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                if (null != cacheService && cacheService.isCached(item.uri))
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_file);
            } // if (null != item)
        } // if (playlist != null && ...)
    } // public final void buildTrackContextMenu(final ContextMenu, final int)

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        AudioItem audioItem;
        int trackIndex, requestCode;
        boolean changed;
        String title, statusWithStationName;
        Intent intent, backgroundIntent, loadIntent;
        PendingIntent autoPlayIntent;
        Playlist currentPlaylist;

        trackIndex = item.getItemId();
        // -1 is not a row position, so the item is passed to the base class.
        if (-1 == trackIndex)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
        case 6:
            if (null != playlist)
            {
                audioItem = playlist.getItem(trackIndex);
                if (null != audioItem)
                {
                    // Storing the item before showDialog(3) matters: onPrepareDialog for the
                    // progress dialog reads pendingItem to start the fetch.
                    pendingItem = audioItem;
                    showDialog(3);
                } // if (null != audioItem)
            } // if (null != playlist)
            break;
        case 1:
        case 2:
        case 3:
            // The enable flags are checked again, so a disabled sound type is ignored even if its
            // group id arrives.
            if (ringtoneMenuEnabled && 1 == item.getGroupId() ||
                notificationMenuEnabled && 2 == item.getGroupId() ||
                alarmMenuEnabled && 3 == item.getGroupId())
            {
                // The write-settings check comes first, then storage permission. Example:
                // notification sound on API 23 without that access shows the settings dialog,
                // onActivityResult(50) then calls requestWritePermission(2, row), and a grant ends
                // in setSystemSound for that row.
                if (!canWriteSettings())
                    requestSettingsPermission(item.getGroupId(), trackIndex);
                else
                    requestWritePermission(item.getGroupId(), trackIndex);
            } // if ((ringtoneMenuEnabled && ...) ||
            break;
        case 4:
            // Unlike the options menu share, the text comes only from the selected row via
            // buildNowPlayingText, with the app label as fallback.
            if (shareMenuEnabled)
            {
                intent = null;
                if (null != playlist)
                {
                    audioItem = playlist.getItem(trackIndex);
                    if (null != audioItem)
                    {
                        statusWithStationName = buildNowPlayingText(audioItem);
                        if (0 == statusWithStationName.length())
                            statusWithStationName =
                                getString(R.string.listening_to,
                                          TrackLabels.getLabel(this, appNameId));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, statusWithStationName);
                    } // if (null != audioItem)
                    else
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } // if (null != playlist)
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (null != intent)
                    startActivity(intent);
            } // if (shareMenuEnabled)
            break;
        case 11:
            // Download and play
            if (null != playlist)
            {
                audioItem = playlist.getItem(trackIndex);
                if (null != audioItem && audioItem.isDownloadable() &&
                    !audioItem.sourceType.isLive())
                {
                    // The track is downloaded first and played when the download completes.
                    requestCode = RequestCodes.next();
                    currentPlaylist = playlist;
                    title = audioItem.title;
                    // The play intent carries everything needed to start the track later without
                    // this activity: index, player type, playlist id, the manager's action prefix,
                    // an optional title and a load request.
                    intent = new Intent("com.ixvenia.gade.mp3offline.audio.action.PLAY", null,
                                        this, AudioService.class);
                    intent.putExtra("com.ixvenia.gade.mp3offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYER_TYPE", 0);
                    if (null != currentPlaylist)
                        intent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYLIST_ID", currentPlaylist.id);
                    intent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio509189_PlaylistManager.getActionPrefix());
                    if (null != title && !title.isEmpty())
                        intent.putExtra("com.ixvenia.gade.mp3offline.extra.TITLE", title);
                    // The load request is wrapped in its own PendingIntent with a separate request
                    // code, so it is not confused with the play intent.
                    loadIntent = Audio509189_PlaylistManager.createLoadIntent(this,
                        "Audio509189_playlist.json");
                    intent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                    if (null != autoPlayIntent)
                    {
                        final String trackUrl = audioItem.uri;
                        // A bound cache service is called directly; otherwise the service is
                        // started with a DOWNLOAD intent carrying the URI, the autoplay flag and
                        // the play intent.
                        if (null != cacheService)
                        {
                            cacheService.downloadFile(trackUrl, false, true, autoPlayIntent);
                        } // if (null != cacheService)
                        else
                        {
                            // Start the cache service, which plays the track when done
                            backgroundIntent = new Intent("com.ixvenia.gade.mp3offline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            backgroundIntent.putExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI",
                                                      trackUrl);
                            backgroundIntent.putExtra("com.ixvenia.gade.mp3offline.extra.AUTOPLAY", true);
                            backgroundIntent.putExtra("com.ixvenia.gade.mp3offline.extra.AUTOPLAY_INTENT",
                                                      autoPlayIntent);
                            startService(backgroundIntent);
                        } // if (null != cacheService) else
                    } // if (null != autoPlayIntent)
                    else
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                } // if (null != audioItem && ...)
            } // if (null != playlist)
            break;
        case 12:
            // Download
            if (null != playlist)
            {
                audioItem = playlist.getItem(trackIndex);
                if (null != audioItem && audioItem.isDownloadable() &&
                    !audioItem.sourceType.isLive())
                {
                    final String trackUrl = audioItem.uri;
                    // Same split as download-and-play, with autoplay false and no play intent.
                    if (null != cacheService)
                    {
                        cacheService.requestDownload(trackUrl);
                    } // if (null != cacheService)
                    else
                    {
                        // Start it as a service
                        backgroundIntent = new Intent("com.ixvenia.gade.mp3offline.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        backgroundIntent.putExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI",
                                trackUrl);
                        backgroundIntent.putExtra("com.ixvenia.gade.mp3offline.extra.AUTOPLAY", false);
                        startService(backgroundIntent);
                    } // if (null != cacheService) else
                } // if (null != audioItem && ...)
            } // if (null != playlist)
            break;
        case 13:
            // Cancelling needs a bound cache service; without one this entry does nothing.
            if (null != playlist && null != cacheService)
            {
                audioItem = playlist.getItem(trackIndex);
                if (null != audioItem)
                    cacheService.cancelDownload(audioItem.uri);
            } // if (null != playlist && null != cacheService)
            break;
        case 14:
            // Play
            playTrackAt(trackIndex);
            break;
        case 15:
            // Resume takes the same path as play, so it sends the play action with this row and
            // startPosition 0.
            playTrackAt(trackIndex);
            break;
        case 16:
            // Pause
            if (null != audioService && null != playlist &&
                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
                audioService.startPosition = 0;
                audioService.setPlayOnReady(false);
                startService(new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass()));
            } // if (null != audioService && ...)
            break;
        case 17:
            // Stop
            if (null != audioService && null != playlist &&
                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
            {
                audioService.startPosition = 0;
                audioService.setPlayOnReady(false);
                startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
            } // if (null != audioService && ...)
            break;
        case 18:
            // Reset playback position to beginning
            if (null != audioService && null != playlist)
            {
                changed = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setPlayOnReady(false);
                    audioService.seekTo(0);
                    if (null != cacheService)
                        cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                    changed = true;
                } // if (playlist.matches(...) && ...)
                else if (null != cacheService)
                {
                    cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                    changed = true;
                } // if (null != cacheService)

                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter)
                        adapter.notifyDataSetChanged();
                } // if (changed)
            } // if (null != audioService && null != playlist)
            break;
        case 19:
            // Delete download
            if (null != playlist)
            {
                audioItem = playlist.getItem(trackIndex);
                if (null != audioItem)
                {
                    final String trackUrl = audioItem.uri;
                    // A bound cache service deletes directly; otherwise a DELETE intent starts it.
                    if (null != cacheService)
                    {
                        cacheService.deleteCachedFile(trackUrl);
                    } // if (null != cacheService)
                    else
                    {
                        // Start it as a service immediately
                        backgroundIntent = new Intent("com.ixvenia.gade.mp3offline.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        backgroundIntent.putExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI",
                                trackUrl);
                        startService(backgroundIntent);
                    } // if (null != cacheService) else
                } // if (null != audioItem)
            } // if (null != playlist)
            break;
        default:
            // Not one of our items
            return super.onContextItemSelected(item);
        } // switch (item.getGroupId())

        return true;
    } // public boolean onContextItemSelected(MenuItem)

    /**
     * Stores the request as pending, then asks for storage permission, through a rationale dialog
     * when the system suggests one, or sets the sound at once when permission is already held. The
     * group id is used as the permission request code.
     */
    private void requestWritePermission(final int type, final int position)
    {
        // Without write permission, request it and set the sound if
        // the user allows it.
        pendingPermissionRequest = type;
        pendingTrackIndex = position;
        if (PackageManager.PERMISSION_GRANTED !=
            ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Display a dialog
                final DialogInterface.OnClickListener dialogListener =
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingPermissionRequest still holds the type at this point, so the
                            // request code matches what onRequestPermissionsResult expects.
                            ActivityCompat.requestPermissions(
                                Audio509189.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermissionRequest);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining clears the pending request so no later result sets a
                            // sound.
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        } // switch (which)
                    } // public final void onClick(final DialogInterface, final int)
                }; // dialogListener
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Dismissing the dialog with back clears the pending request the same way
                        // as declining.
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }; // cancelListener
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    dialogListener, cancelListener);
            } // if (ActivityCompat.shouldShowRequestPermissionRationale(
            else
            {
                // No explanation necessary, just make the request.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            } // if (ActivityCompat.shouldShowRequestPermissionRationale( else
        } // if (PackageManager.PERMISSION_GRANTED != ...
        else
        {
            // Permission has already been granted, set the sound.
            switch (type)
            {
            case 1:
                setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            } // switch (type)
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        } // if (PackageManager.PERMISSION_GRANTED != ... else
    } // private void requestWritePermission(final int, final int)

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(
            android.R.string.ok, listener).setNegativeButton(
                android.R.string.cancel, listener).setOnCancelListener(
                    cancelListener).create().show();
    } // private void showConfirmDialog(final String, ...)

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (0 < grantResults.length && PackageManager.PERMISSION_GRANTED == grantResults[0])
                setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            // If request is cancelled, the result arrays are empty.
            if (0 < grantResults.length && PackageManager.PERMISSION_GRANTED == grantResults[0])
                setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            // If request is cancelled, the result arrays are empty.
            if (0 < grantResults.length && PackageManager.PERMISSION_GRANTED == grantResults[0])
                setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        } // switch (requestCode)
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    } // public void onRequestPermissionsResult(final int, final String[], final int[])

    /**
     * Stores the request as pending and asks the user to open the system page for write-settings
     * access; onActivityResult continues with request code 50.
     */
    private void requestSettingsPermission(final int type, final int position)
    {
        // If we don't have permission to write system settings, the permission must be granted in Settings.
        pendingPermissionRequest = type;
        pendingTrackIndex = position;

        // Display a dialog
        final DialogInterface.OnClickListener dialogListener =
            new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dialog, final int which)
            {
                Intent intent;

                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // Request the permission
                    intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the write-settings page for this one package.
                    intent.setData(Uri.parse("package:com.ixvenia.gade.mp3offline"));
                    // Request code 50 is what onActivityResult checks for.
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                } // switch (which)
            } // public final void onClick(final DialogInterface, final int)
        }; // dialogListener
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(final DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }; // cancelListener
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            dialogListener, cancelListener);
    } // requestSettingsPermission(final int, final int)

    private boolean canWriteSettings()
    {
        // Before Android 6.0 no separate write-settings grant exists, so this answers true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    } // canWriteSettings()

    /**
     * Called with a fetch result; clears the fetch state and posts the dialog work to the main
     * thread, where the progress dialog is removed and the info dialog filled and shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Prepare the view to be shown
        infoTask = null;
        pendingItem = null;
        if (null != mainHandler)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    final String lineSeparator;

                    removeDialog(3);
                    // Reference comparison: only the very instance returned by
                    // ShoutcastInfo.empty() counts as no stream data.
                    if (null != info &&
                        info != ShoutcastInfo.empty())
                    {
                        // The item title and song title are separated by a blank line; with a line
                        // separator of "\n", title Radio and song Tune give "Radio\n\nTune".
                        lineSeparator = System.getProperty("line.separator");

                        // Populate stream track info controls
                        if (0 < info.getSongTitle().length())
                        {
                            trackTitle = item.title + lineSeparator + lineSeparator;
                            trackTitle += info.getSongTitle();
                        } // if (0 < info.getSongTitle().length())
                        else
                            trackTitle = item.title;

                        // Five lines: online or offline (online when the field is non-zero),
                        // current and unique listeners, peak, max and bitrate, the last without a
                        // trailing separator.
                        trackShoutcast = getString(0 != info.online ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) + lineSeparator;
                        trackShoutcast +=
                            getString(R.string.metadata_current_listeners,
                                      info.currentListeners, info.uniqueListeners) + lineSeparator;
                        trackShoutcast +=
                            getString(R.string.metadata_peak_listeners,
                                      info.peakListeners) + lineSeparator;
                        trackShoutcast +=
                            getString(R.string.metadata_max_listeners,
                                      info.maxListeners) + lineSeparator;
                        trackShoutcast +=
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } // if (null != info && ...)
                    else
                    {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } // if (null != info && ...) else

                    // Artist, album and year are blank here, so onPrepareDialog hides those
                    // sections; the description comes from the item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // Each new result starts the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewLastBadHtml(item.uri);
                } // public final void run()
            }); // mainHandler.post(new Runnable()
        } // if (null != mainHandler)
    } // void showTrackInfo(final AudioItem, final ShoutcastInfo)

    /**
     * True when url is non-null and differs from lastBadHtml; a null lastBadHtml lets every
     * non-null URL through. Example: lastBadHtml "x" and url "x" give false, so onPrepareDialog
     * shows empty info without a fetch.
     */
    private boolean hasNewLastBadHtml(final String url)
    {
        return null != url && !(url.equals(lastBadHtml));
    } // private boolean hasNewLastBadHtml(final String)

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        final LayoutInflater inflater;
        final Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;
        final ProgressDialog progressDialog;

        switch (id)
        {
            case 2:
                inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        // Closing with OK or back clears the flag, so a later save does not reopen
                        // the dialog.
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
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and removes the managed dialog, so the next
                        // showDialog(3) creates a fresh one; with no task running, the back press
                        // has no further effect here.
                        if (null != infoTask)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        } // if (null != infoTask)
                    } // public final void onCancel(DialogInterface)
                }); // new DialogInterface.OnCancelListener()
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        } // switch (id)

        return dialog;
    } // protected Dialog onCreateDialog(int)

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        View view;
        TextView textView;

        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case 2:
            // Track info
            view = trackInfoView;
            // Without the flag or the view, the dialog keeps whatever it showed last.
            if (showingTrackInfo && null != view)
            {
                // Show the title and the other fields.
                textView = (TextView)view.findViewById(R.id.title_text);
                if (null != textView)
                {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (null != trackTitle && 0 < trackTitle.length())
                        textView.setText(trackTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                } // if (null != textView)

                // Each optional field has a heading, a divider line and a text view, which are
                // shown or hidden together.
                View artistHeadingLine = view.findViewById(R.id.artist_heading);
                View artistLine = view.findViewById(R.id.artist_line);
                final TextView artistTextView =
                    (TextView)view.findViewById(R.id.artist_text);
                if (null != trackArtist &&
                    0 < trackArtist.length())
                {
                    if (null != artistHeadingLine)
                        artistHeadingLine.setVisibility(View.VISIBLE);
                    if (null != artistLine)
                        artistLine.setVisibility(View.VISIBLE);
                    if (null != artistTextView)
                    {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    } // if (null != artistTextView)
                } // if (null != trackArtist && ...)
                else
                {
                    if (null != artistHeadingLine)
                        artistHeadingLine.setVisibility(View.GONE);
                    if (null != artistLine)
                        artistLine.setVisibility(View.GONE);
                    if (null != artistTextView)
                        artistTextView.setVisibility(View.GONE);
                } // if (null != trackArtist && ... ) else

                View albumHeadingLine = view.findViewById(R.id.album_heading);
                View albumLine = view.findViewById(R.id.album_line);
                final TextView albumTextView =
                    (TextView)view.findViewById(R.id.album_text);
                if (null != trackAlbum &&
                    0 < trackAlbum.length())
                {
                    if (null != albumHeadingLine)
                        albumHeadingLine.setVisibility(View.VISIBLE);
                    if (null != albumLine)
                        albumLine.setVisibility(View.VISIBLE);
                    if (null != albumTextView)
                    {
                        albumTextView.setText(trackAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    } // if (null != albumTextView)
                } // if (null != trackAlbum && ...)
                else
                {
                    if (null != albumHeadingLine)
                        albumHeadingLine.setVisibility(View.GONE);
                    if (null != albumLine)
                        albumLine.setVisibility(View.GONE);
                    if (null != albumTextView)
                        albumTextView.setVisibility(View.GONE);
                } // if (null != trackAlbum && ... ) else

                View yearHeadingLine = view.findViewById(R.id.year_heading);
                View yearLine = view.findViewById(R.id.year_line);
                final TextView yearTextView =
                    (TextView)view.findViewById(R.id.year_text);
                if (null != trackYear &&
                    0 < trackYear.length())
                {
                    if (null != yearHeadingLine)
                        yearHeadingLine.setVisibility(View.VISIBLE);
                    if (null != yearLine)
                        yearLine.setVisibility(View.VISIBLE);
                    if (null != yearTextView)
                    {
                        yearTextView.setText(trackYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    } // if (null != yearTextView)
                } // if (null != trackYear && ...)
                else
                {
                    if (null != yearHeadingLine)
                        yearHeadingLine.setVisibility(View.GONE);
                    if (null != yearLine)
                        yearLine.setVisibility(View.GONE);
                    if (null != yearTextView)
                        yearTextView.setVisibility(View.GONE);
                } // if (null != trackYear && ... ) else

                View scHeadingLine = view.findViewById(R.id.shoutcast_heading);
                View scLine = view.findViewById(R.id.shoutcast_line);
                final TextView scTextView = (TextView)view.findViewById(R.id.shoutcast_text);
                if (null != trackShoutcast &&
                    0 < trackShoutcast.length())
                {
                    if (null != scHeadingLine)
                        scHeadingLine.setVisibility(View.VISIBLE);
                    if (null != scLine)
                        scLine.setVisibility(View.VISIBLE);
                    if (null != scTextView)
                    {
                        scTextView.setText(trackShoutcast);
                        scTextView.setVisibility(View.VISIBLE);
                    } // if (null != scTextView)
                } // if (null != trackShoutcast && ...)
                else
                {
                    if (null != scHeadingLine)
                        scHeadingLine.setVisibility(View.GONE);
                    if (null != scLine)
                        scLine.setVisibility(View.GONE);
                    if (null != scTextView)
                        scTextView.setVisibility(View.GONE);
                } // if (null != trackShoutcast && ...) else

                View descHeadingLine =
                    view.findViewById(R.id.description_heading);
                View descLine = view.findViewById(R.id.description_line);
                final TextView descTextView =
                    (TextView)view.findViewById(R.id.description_text);
                if (null != trackDescription &&
                    0 < trackDescription.length())
                {
                    if (null != descHeadingLine)
                        descHeadingLine.setVisibility(View.VISIBLE);
                    if (null != descLine)
                        descLine.setVisibility(View.VISIBLE);
                    if (null != descTextView)
                    {
                        descTextView.setText(trackDescription);
                        descTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll
                        final ScrollView scroll = (ScrollView)view.findViewById(R.id.scrollview);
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
                    } // if (null != descTextView)
                } // if (null != trackDescription && ...)
                else
                {
                    if (null != descHeadingLine)
                        descHeadingLine.setVisibility(View.GONE);
                    if (null != descLine)
                        descLine.setVisibility(View.GONE);
                    if (null != descTextView)
                        descTextView.setVisibility(View.GONE);
                } // if (null != trackDescription && ... ) else
            } // if (showingTrackInfo && null != view)
            break;
        case 3:
            final AudioItem item = pendingItem;
            if (null != item)
            {
                // Live streams fetch stream metadata by URL unless the URL equals lastBadHtml, in
                // which case empty info is shown at once.
                if (item.sourceType.isLive())
                {
                    // Get Shoutcast or other stream metadata
                    if (hasNewLastBadHtml(item.uri))
                    {
                        final StreamInfoTask.ResultListener listener =
                            new TrackInfoResultListener(this, item);
                        final StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                    } // if (hasNewLastBadHtml(item.uri))
                    else
                        showTrackInfo(item, ShoutcastInfo.empty());
                } // if (item.sourceType.isLive())
                else
                {
                    // Get the file's own metadata
                    final InfoCallback listener = new TrackInfoCallback(this, item);

                    if (item.isAsset())
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try
                        {
                            String assetName = item.uri;
                            // The playlist's folder prefixes the asset name: folder "music" and
                            // uri "a.mp3" open "music/a.mp3", while a null or empty folder opens
                            // "a.mp3".
                            String folder = playlist.folder;
                            String assetPath = null != folder && !"".equals(folder) ?
                                folder + "/" + assetName : assetName;
                            // AssetManager.openFd throws for a missing asset and for a compressed
                            // one.
                            assetTask.execute(getAssets().openFd(assetPath));
                        } // try
                        catch (final IOException exception)
                        {
                            exception.printStackTrace();
                            // The fetch state is cleared before the fallback is posted, so the
                            // progress dialog's cancel listener finds no task to cancel.
                            infoTask = null;
                            pendingItem = null;
                            if (null != mainHandler)
                            {
                                mainHandler.post(new TrackInfoFallbackRunnable(this, item));
                            } // if (null != mainHandler)
                        } // catch (final IOException)
                    } // if (item.isAsset())
                    else
                    {
                        final ContentInfoTask contentTask = new ContentInfoTask(listener);
                        infoTask = contentTask;
                        contentTask.execute(item.uri);
                    } // if (item.isAsset()) else
                } // if (item.sourceType.isLive()) else
            } // if (null != item)
            else
            {
                // There is no item to fetch, so the progress dialog is removed with an error toast.
                if (null != mainHandler)
                {
                    mainHandler.post(new TrackInfoErrorRunnable(this));
                } // if (null != mainHandler)
            } // if (null != item) else
            break;
        default:
            break;
        } // switch (id)
    } // protected void onPrepareDialog(int, Dialog)

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (50 == requestCode)
        {
            if (canWriteSettings()) {
                // Both fields must still be set; a request cleared meanwhile is not resumed.
                if (-1 != pendingPermissionRequest && -1 != pendingTrackIndex)
                    requestWritePermission(pendingPermissionRequest, pendingTrackIndex);
            } // if (canWriteSettings())
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            } // if (canWriteSettings()) else
        } // if (50 == requestCode)
        super.onActivityResult(requestCode, resultCode, data);
    } // public void onActivityResult(final int, final int, final Intent)

    /**
     * A missing telephony service counts as a phone; otherwise only a device reporting
     * PHONE_TYPE_NONE is treated as having no phone.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        return null == telephony ||
            TelephonyManager.PHONE_TYPE_NONE != telephony.getPhoneType();
    } // private boolean isPhoneDevice()

    private void setSystemSound(final int position,
                                final int type)
    {
        Intent intent;

        if (isExternalStorageMounted())
        {
            if (null != playlist)
            {
                AudioItem audioItem;
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                else
                    audioItem = null;
                // The labeled block lets the live and no-phone checks leave early through break
                // setSound without starting the service.
                setSound: if (null != audioItem)
                {
                    if (audioItem.sourceType.isLive())
                    {
                        // Can't set a streaming item as the sound
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                        break setSound;
                    } // if (audioItem.sourceType.isLive())

                    if (!isPhoneDevice() &&
                        RingtoneManager.TYPE_RINGTONE == type)
                    {
                        // Not able to set ringtones on devices without phone capability
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        break setSound;
                    } // if (!isPhoneDevice() && ...)

                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixvenia.gade.mp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixvenia.gade.mp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixvenia.gade.mp3offline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } // setSound: if (null != audioItem)
                else
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } // if (null != playlist)
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } // if (isExternalStorageMounted())
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    } // setSystemSound(int, int)

    private String getRingtoneTypeName(final int type)
    {
        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        } // switch (type)
    } // getRingtoneTypeName(int)

    private static boolean isExternalStorageMounted()
    {
        // Only the mounted state counts; a read-only mount is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    } // isExternalStorageMounted()

    /**
     * Title "Song" with artist "A", no album and year "3" gives "Song (A, 3)". A shareable URL is
     * then appended after a space. Without a title only the URL is used. Any text goes through
     * R.string.listening_to; a null item, or one with neither title nor URL, gives an empty text,
     * so the caller falls back to the app name.
     */
    private String buildNowPlayingText(final AudioItem metadata)
    {
        String title, nowPlayingText, artist, album, year;
        boolean includesArtist, includesAlbum, includesYear;

        nowPlayingText = "";
        if (null != metadata)
        {
            title = metadata.title;
            if (null != title && 0 < title.length())
            {
                artist = metadata.artist;
                album = metadata.album;
                year = metadata.year;
                includesArtist =
                    null != artist && 0 < artist.length();
                includesAlbum = null != album && 0 < album.length();
                includesYear = null != year && 0 < year.length();
                // Parentheses are added only when at least one of artist, album or year has text;
                // example: no artist, album "B", year "Y" gives "Song (B, Y)".
                if (includesArtist ||
                    includesAlbum || includesYear)
                {
                    title += " (";
                    if (includesArtist)
                    {
                        title += artist;
                        if (includesAlbum)
                            title += ", " + album;
                        if (includesYear)
                            title += ", " + year;
                    } // if (includesArtist)
                    else
                    if (includesAlbum)
                    {
                        title += album;
                        if (includesYear)
                            title += ", " + year;
                    } // if (includesAlbum)
                    else
                    if (includesYear)
                        title += year;
                    title += ")";
                } // if (includesArtist || ...)
                // The URL is appended only for items with a shareable URL.
                if (metadata.hasShareableUrl())
                {
                    if (0 < title.length())
                        title += " ";
                    title += metadata.uri;
                } // if (metadata.hasShareableUrl())
                nowPlayingText = title;
            } // if (null != title && 0 < title.length())
            else
            {
                // Without a title the URI alone becomes the text, or an empty string when it is
                // empty too.
                title = metadata.uri;
                if (null != title && 0 < title.length())
                    nowPlayingText = metadata.uri;
            } // if (null != title && 0 < title.length()) else
        } // if (null != metadata)
        // Empty text is returned as is, so callers can test its length and use their own fallback.
        return 0 < nowPlayingText.length() ?
            getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    } // buildNowPlayingText(final AudioItem)

    @Override
    public void onClick(final View view)
    {
        Intent intent;
        int trackIndex;
        RecyclerView.Adapter adapter;

        if (null == view)
            return;

        final int id = view.getId();

        if (id == R.id.play)
        {
            if (null != audioService)
            {
                // Unlike playTrackAt, this hands over the playlist and starts the current row
                // without checking the adapter and without rebinding.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the service is asked for row 0.
                trackIndex = null == playlist ? 0 : playlist.getCurrentIndex();
                intent.putExtra("com.ixvenia.gade.mp3offline.extra.TRACK_INDEX", trackIndex);
                intent.putExtra(
                    "com.ixvenia.gade.mp3offline.extra.PLAYER_TYPE", 0);
                startService(intent);
            } // if (null != audioService)
        } // if (id == R.id.play)
        else if (id == R.id.pause)
        {
            if (null != audioService)
            {
                startService(new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass()));
            } // if (null != audioService)
        } // if (id == R.id.pause)
        else if (id == R.id.stop)
        {
            // Even if the service hasn't been bound yet, we should be able
            // to stop using an explicit Intent
            if (null != audioService)
            {
                startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
            } // if (null != audioService)
        } // if (id == R.id.stop)
        else if (id == R.id.prev)
        {
            // The service moves within its own copy when it plays this list; otherwise only the
            // local current row moves and the list is redrawn to show it.
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this,
                                        audioService.getClass()));
            else if (null != playlist)
            {
                playlist.previous();
                adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } // if (null != playlist)
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } // if (id == R.id.prev)
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this,
                                        audioService.getClass()));
            else if (null != playlist)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } // if (null != playlist)
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } // if (id == R.id.next)
        else
        if (id == R.id.indicator_shuffle)
        {
            // A toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each
            // with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
        } // if (id == R.id.indicator_shuffle)
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                              getString(R.string.repeat_is_off));
                break;

            default:
                break;
            } // switch (repeatMode)
        } // if (id == R.id.indicator_repeat)
    } // public void onClick(final View)

    // Updates the cache status of the playlist items
    final class CacheTask extends AsyncTask
    {
        Audio509189 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            AudioItem current, item;
            int count, i;
            String url;
            boolean matches, any, cacheEnabled, queueEnabled, isCurrent;
            CacheItem cacheItem;
            CacheItem.Status itemState;

            any = false;
            // Without a playlist or a bound cache service there is nothing to check, and the task
            // returns false.
            if (null != activity.playlist && null != activity.cacheService)
            {
                // Both policy flags are read once per run and used for every row.
                cacheEnabled = CachePolicy.isCacheAvailable();
                queueEnabled = CachePolicy.isAutoDownloadEnabled();

                if (null != activity.audioService)
                {
                    matches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, current becomes AudioItem.empty(),
                    // so no row of this list counts as current.
                    current = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i ++)
                    {
                        item = activity.playlist.getItem(i);
                        if (null != item)
                        {
                            url = item.uri;
                            isCurrent = item.matches(current);
                            if (activity.cacheService.isTracked(url))
                            {
                                cacheItem = activity.cacheService.getCacheItem(url);
                                // A record marked cached whose file is gone, or whose cache is
                                // unavailable, loses its cached flag.
                                if (cacheItem.cached)
                                {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        // The cached file is gone, so reset the flag
                                        activity.cacheService.setItemFlag(url, false);
                                        any = true;
                                    } // if (!(cacheEnabled && ...))
                                } // if (cacheItem.cached)
                                else
                                {
                                    // A DOWNLOADED record without the flag gets the flag when its
                                    // file exists, or goes back to NONE when it does not.
                                    if (CacheItem.Status.DOWNLOADED == cacheItem.status)
                                    {
                                        if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        {
                                            activity.cacheService.setItemFlag(url, true);
                                        } // if (cacheEnabled && ...)
                                        else
                                        {
                                            activity.cacheService.setItemStatus(url,
                                                                            CacheItem.Status.NONE);
                                        } // if (cacheEnabled && ...) else
                                        any = true;
                                    } // if (CacheItem.Status.DOWNLOADED == cacheItem.status)
                                } // if (cacheItem.cached) else

                                itemState = cacheItem.status;
                                // With auto download enabled, queued downloadable non-live rows
                                // are requested again.
                                if (queueEnabled && CacheItem.Status.QUEUED == itemState)
                                {
                                    if (item.isDownloadable() && !item.sourceType.isLive())
                                        activity.cacheService.requestDownload(item.uri);
                                } // if (queueEnabled && CacheItem.Status.QUEUED == itemState)
                                else
                                if (CacheItem.Status.PLAYING == itemState ||
                                    CacheItem.Status.STREAMING == itemState)
                                {
                                    if (!matches || !isCurrent)
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                        any = true;
                                    } // if (!matches || !isCurrent)
                                } // if (CacheItem.Status.PLAYING == itemState ||
                            } // if (activity.cacheService.isTracked(url))

                            // If the current AudioItem matches this one, override the status
                            if (matches && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.STREAMING);
                                    } // if (activity.audioService.isStreaming())
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                    } // if (activity.audioService.isStreaming()) else
                                    any = true;
                                } // if (activity.audioService.isPlaying())
                                else
                                if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                    any = true;
                                } // if (activity.audioService.isPaused())
                            } // if (matches && isCurrent)
                        } // if (null != item)
                    } // for (i = 0; i < count && !isCancelled(); i ++)
                } // if (null != activity.audioService)
                else
                {
                    // Without the audio service only the file checks run; playing statuses are
                    // left as they are.
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i ++)
                    {
                        item = activity.playlist.getItem(i);
                        if (null != item)
                        {
                            url = item.uri;
                            if (activity.cacheService.isTracked(url))
                            {
                                cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        // The cached file is gone, so reset the flag
                                        activity.cacheService.setItemFlag(url, false);
                                        any = true;
                                    } // if (!(cacheEnabled && ...))
                                } // if (cacheItem.cached)
                                else
                                {
                                    if (CacheItem.Status.DOWNLOADED == cacheItem.status)
                                    {
                                        if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                        {
                                            activity.cacheService.setItemFlag(url, true);
                                        } // if (cacheEnabled && ...)
                                        else
                                        {
                                            activity.cacheService.setItemStatus(url,
                                                                            CacheItem.Status.NONE);
                                        } // if (cacheEnabled && ...) else
                                        any = true;
                                    } // if (CacheItem.Status.DOWNLOADED == cacheItem.status)
                                } // if (cacheItem.cached) else
                            } // if (activity.cacheService.isTracked(url))
                        } // if (null != item)
                    } // for (i = 0; i < count && !isCancelled(); i ++)
                } // if (null != activity.audioService) ... else
            } // if (null != activity.playlist && null != activity.cacheService)

            // true when at least one record was changed, so onPostExecute redraws the list only
            // then.
            return any;
        } // doInBackground(Object[])

        @Override
        protected final void onPostExecute(final Object result)
        {
            RecyclerView.Adapter adapter;

            final boolean status = (Boolean)result;
            // A cancelled task, or one whose activity has no list view, does not redraw.
            if (!isCancelled() && status && null != activity.recyclerView)
            {
                // Status may have changed - redraw the list
                adapter = activity.recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } // if (!isCancelled() && status && ...)
        } // onPostExecute(Object)

        @Override
        protected final void onCancelled()
        {
        } // onCancelled()
    } // class CacheTask extends AsyncTask

    // Methods
    private void showRefreshItem()
    {
        // If the menu is not created yet, the request is kept in startProgressWhenReady and
        // onCreateOptionsMenu replays it.
        if (null != refreshMenuItem)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } // if (null != refreshMenuItem)
        else
            // Show the progress once the menu item exists
            startProgressWhenReady = true;
    } // private void showRefreshItem()

    private void hideRefreshItem()
    {
        if (null != refreshMenuItem)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Cleared whether or not the item exists, so a recreated menu does not show progress
        // again.
        startProgressWhenReady = false;
    } // private void hideRefreshItem()

    /**
     * On connect it stores the service, refreshes the screen, reconciles which playlist object
     * both sides use, starts any requested automatic playback and updates the indicators.
     */
    private final ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                     final IBinder binder)
        {
            Playlist servicePlaylist;

            // The service comes from a reference held by the binder, so it can be null; the code
            // below checks before using it.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A service paused on this playlist starts the blinking time right away.
            if (null != audioService && isPlayingThisPlaylist() &&
                AudioService.PlaybackState.Paused == audioService.getState())
                startBlinking();

            if (null != playlist && null != audioService)
            {
                servicePlaylist = audioService.getPlaylist();
                if (null != servicePlaylist && 0 != servicePlaylist.size())
                {
                    // When the service already plays a matching list, its copy replaces the local
                    // one, so both sides share one Playlist object; setShuffleMode relies on that
                    // sharing when it skips a second shuffle.
                    if (playlist.matches(servicePlaylist))
                    {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayOnReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (null != adapter)
                            adapter.setPlaylist(servicePlaylist);
                    } // if (playlist.matches(servicePlaylist))
                } // if (null != servicePlaylist && ...)
                else
                {
                    // A service with no playlist, or an empty one, receives the local playlist; a
                    // non-empty playlist that does not match is left with the service.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnReady(false);
                } // if (null != servicePlaylist && ...) else

                // Here the requested track plays without the stopped-or-paused check that
                // refreshPlaylistView applies.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } // if (autoPlayTrackIndex >= 0)
                else
                if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                } // if (pendingAutoPlay)
            } // if (null != playlist && null != audioService)

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        } // public final void onServiceConnected(final ComponentName, final IBinder)

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // audioService keeps its last reference; onStop still unbinds because bindRequested
            // stays set.
            serviceBound = false;
        } // public final void onServiceDisconnected(ComponentName)
    }; // audioConnection

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                     final IBinder binder)
        {
            // Same binder pattern as the audio service; the calls below expect the reference to be
            // non-null.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio509189_cache.dat");
            // The cache file calls run before the task starts, so the task sees the records after
            // them.
            cacheTask = new CacheTask();
            cacheTask.activity = Audio509189.this;
            cacheTask.execute();
        } // public final void onServiceConnected(final ComponentName, final IBinder)

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            cacheServiceBound = false;
            // cacheService itself is kept until onStop clears it.
            cacheServiceApi = null;
        } // public final void onServiceDisconnected(final ComponentName)
    }; // cacheConnection

    // Toggles the current time view while paused
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable()
    {
        @Override
        public final void run()
        {
            if (null != currentTimeView)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            } // if (null != currentTimeView)
        } // run()
    });

    /**
     * Updates the seek bar and time text from the service, and posts itself again after 1000 ms
     * while the service is playing. It stops on its own once playback stops or seekBar has been
     * cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            int currentPosition;

            if (null != audioService)
            {
                if (null != seekBar)
                {
                    if (-1 != (currentPosition = audioService.getPosition()))
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        // A -1 position is passed through, and the SeekBar clamps it to its
                        // minimum.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    }; // progressUpdater

    private void refreshPlaybackUi()
    {
        if (null == (seekBar = (SeekBar)findViewById(R.id.seekbar)))
            return;

        if (null != audioService && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached yet, no text was set, or the
                // placeholder is showing, so an error text shown in the title stays until then.
                if (null == titleView || null == statusText ||
                    statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                final int currentPosition = audioService.getPosition();
                if (-1 != currentPosition)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                final int totalTime = audioService.getDuration();
                if (-1 != totalTime)
                    setTotalTimeText(TimeFormat.format(totalTime));
                else
                    setTotalTimeText("0:00");

                // Starts the periodic updates only while playing; progressUpdater keeps itself
                // going from there.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } // if (audioService.hasTrack())
            else
                seekBar.setProgress(0);

            // The listener is set on every refresh; dragging moves the time text always, but seeks
            // the service only while it plays this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(final SeekBar seekBar,
                                                    final int position,
                                                    final boolean fromUser)
                {
                    if (fromUser && null != audioService)
                    {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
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
        }
        else
        {
            // Another playlist playing, or no service, shows the reset state and redraws the rows
            // so none looks active.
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
        } // if (audioService ...) else
    } // private void refreshPlaybackUi()

    /**
     * Runs on the CacheTask's background thread; a name is available only when the cache service
     * is bound, the name is non-empty and the file exists in the cache directory.
     */
    private boolean isCachedFileAvailable(final String fileName)
    {
        return null != cacheService && null != fileName && 0 < fileName.length() &&
            new File(cacheService.getCacheDirectory(), fileName).exists();
    } // private boolean isCachedFileAvailable(final String)

    private void resetProgress()
    {
        // seekBar may have been cleared in onStop, so it is looked up again before use.
        if (null == seekBar)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (null != seekBar)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    } // private void resetProgress()

    /**
     * Updates the controls from AudioService broadcasts; every broadcast is ignored unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            String stateText, statusText, errorText;
            AudioService.PlaybackState state;
            RecyclerView.Adapter adapter;
            int positionMillis;

            if (!isPlayingThisPlaylist())
                return;

            if ("com.ixvenia.gade.mp3offline.broadcast.STATE_CHANGED".equals(action))
            {
                stateText = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.STATE");
                // The STATE extra must be present and be the name of an AudioService.PlaybackState
                // constant. Enum.valueOf throws on null and on unknown names.
                state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                // Preparing shows the pause button and resets progress, so the controls react
                // before playback starts.
                case Preparing:
                    if (null != audioService)
                        setTrackTitle(audioService.getNowPlayingText());
                    setPlayPauseVisible(true);
                    stopBlinking();
                    if (null != seekBar)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    setPlayPauseVisible(false);
                    stopBlinking();

                    // On stop a real title is cleared to blank, while the no_track placeholder is
                    // left in place.
                    if (null != Audio509189.this.statusText &&
                       !Audio509189.this.statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    // Playing refreshes everything, which also restarts the periodic progress
                    // updates.
                    refreshPlaybackUi();

                    setPlayPauseVisible(true);
                    stopBlinking();
                    break;

                case Paused:
                    setPlayPauseVisible(false);
                    startBlinking();
                    break;

                default:
                    break;
                } // switch (state)

                // Row appearance depends on the playback state, so rows are redrawn after every
                // state change.
                adapter = recyclerView.getAdapter();
                if (null != adapter)
                    adapter.notifyDataSetChanged();
            } // if (STATE_CHANGED.equals(action))
            else
            if ("com.ixvenia.gade.mp3offline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (null != seekBar)
                {
                    // The extra defaults to 0 when missing.
                    positionMillis = intent.getIntExtra("com.ixvenia.gade.mp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionMillis);
                    setCurrentTimeText(TimeFormat.format(positionMillis));
                }
            } // if (POSITION_CHANGED.equals(action))
            else
            if ("com.ixvenia.gade.mp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update the title depending on the playback state
                statusText = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; a real text is blanked while the service is
                // stopped and a real title is already shown, matching the Stopped case above.
                if (null == statusText || 0 == statusText.length())
                    statusText = Audio509189.this.getString(R.string.no_track);
                else
                if (null != audioService &&
                    AudioService.PlaybackState.Stopped == audioService.getState() &&
                    null != Audio509189.this.statusText &&
                    !Audio509189.this.statusText.equals(
                        getString(R.string.no_track)))
                    statusText = "";
                setTrackTitle(statusText);
            } // if (NOW_PLAYING_TEXT_CHANGED.equals(action))
            else
            if ("com.ixvenia.gade.mp3offline.broadcast.TRACK_CHANGED".equals(action))
            {
            } // if (TRACK_CHANGED.equals(action))
            else
            if ("com.ixvenia.gade.mp3offline.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a missing message leaves the title as it was.
                errorText = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.ERROR_MESSAGE");
                if (null != errorText)
                    setTrackTitle(errorText);
            } // if (ERROR.equals(action))
        } // public void onReceive(final Context, final Intent)
    } // class AudioServiceReceiver extends BroadcastReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.ixvenia.gade.mp3offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } // if (RINGTONE_SET.equals(action))
            else
            if ("com.ixvenia.gade.mp3offline.SetRingtoneService.ERROR".equals(action))
            {
            } // if (ERROR.equals(action))
        } // public void onReceive(final Context, final Intent)
    } // class SetRingtoneReceiver extends BroadcastReceiver

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            String statusText;
            PlaylistStatus status;
            boolean isCurrentPlaylist;
            Playlist loadedPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.ixvenia.gade.mp3offline.Audio509189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, against the old one. False with no
                // service; true when the service has no playlist or its playlist matches; false
                // when it holds a different one.
                isCurrentPlaylist =
                    !(null == audioService ||
                    null != audioService.getPlaylist() &&
                    !audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap, so the loaded playlist takes the user's saved
                // modes rather than those stored with it.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio509189_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // loadSelected carries the service's current track and player state over to
                    // the new list.
                    loadSelected(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through the manager after the modes and
                    // current row are applied.
                    savePlaylist();

                    // isCurrentPlaylist is only true with a non-null audioService, so no further
                    // check is needed.
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    } // if (isCurrentPlaylist)

                    refreshPlaybackUi();

                    if (null != audioService && isPlayingThisPlaylist() &&
                        AudioService.PlaybackState.Paused == audioService.getState())
                        startBlinking();
                } // if (null != loadedPlaylist)
            } // if (PLAYLIST_LOADED.equals(action))
            else
            if ("com.ixvenia.gade.mp3offline.Audio509189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved copy, the list is expanded instead.
                expandPlaylist();
            } // if (PLAYLIST_NOT_LOADED.equals(action))
            else
            if ("com.ixvenia.gade.mp3offline.Audio509189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                isCurrentPlaylist =
                    !(null == audioService ||
                    null != audioService.getPlaylist() &&
                    !audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio509189_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadSelected(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    } // if (isCurrentPlaylist)
                } // if (null != loadedPlaylist)

                // Progress is hidden after any expansion result, even when no playlist was
                // delivered.
                hideRefreshItem();
            } // if (PLAYLIST_EXPANDED.equals(action))
            else
            if ("com.ixvenia.gade.mp3offline.Audio509189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            } // if (PLAYLIST_SAVED.equals(action))
            else
            if ("com.ixvenia.gade.mp3offline.Audio509189.PlaylistManager.broadcast.ERROR".equals(action))
            {
                statusText = intent.getStringExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.STATUS");
                if (null != statusText)
                {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        // Hide the refresh menu item
                        hideRefreshItem();
                        break;

                    default:
                        break;
                    } // switch (status)
                } // if (null != statusText)
            } // if (ERROR.equals(action))
        } // public void onReceive(final Context, final Intent)
    } // class PlaylistManagerReceiver extends BroadcastReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        } // onReceive(final Context, final Intent)
    } // class AudioCacheServiceReceiver extends BroadcastReceiver

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age; the
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long duration)
    {
        Intent intent;

        // Send request to the manager service
        intent = new Intent("com.ixvenia.gade.mp3offline.Audio509189.PlaylistManager.action.LOAD", null,
                            this, Audio509189_PlaylistManager.class);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME", "Audio509189_playlist.json");
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
        startService(intent);
    } // private void loadPlaylist(long)

    /**
     * Moves the service's current track into target and records the service's player state, then
     * hands target to the service. When the service's list neither is the local playlist nor
     * matches target, it returns before handing anything over.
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

                // Restore the current item if possible
                if (!servicePlaylist.isSameAs(playlist))
                {
                    if (!servicePlaylist.matches(target))
                        return;

                    // When the service's index still holds its current item, that index is used on
                    // target as it stands. Example: service index 4 holding the current item sets
                    // target's index to 4, if 4 is valid there; otherwise the item is searched in
                    // target, first by item and then by URI.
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
                            {
                                // Try to match the URI instead
                                index = target.indexOfUri(selectedItem.uri);
                            } // if (-1 == index)
                        } // if (null != selectedItem)
                        else
                            index = -1;
                    } // if (-1 == index || ...)
                    // An item not found leaves -1, and the current index of target stays
                    // unchanged.
                    if (target.isValidIndex(index))
                        target.setCurrentIndex(index);
                } // if (!servicePlaylist.isSameAs(playlist))
                // The player state is copied even when the service already holds the local
                // playlist.
                target.playerState = audioService.getState();
            } // if (null != servicePlaylist)

            audioService.setPlaylist(target);
            audioService.startPosition = 0;
        } // if (null != audioService && null != target)
    } // private void loadSelected(Playlist)

    /**
     * Stores the current playlist through the static setter, then asks the manager to save it to
     * the playlist file.
     */
    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent("com.ixvenia.gade.mp3offline.Audio509189.PlaylistManager.action.SAVE",
                            null, this, Audio509189_PlaylistManager.class);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME", "Audio509189_playlist.json");
        Audio509189_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } // private void savePlaylist()

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    } // protected String getActivityTypeForAnalytics()

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    } // protected boolean getHandleCustomWindowColor()

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    } // protected boolean isToolbarEnabled()

    @Override
    protected void onUserLeaveHint()
    {
    } // void onUserLeaveHint()

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    } // protected boolean isDetailActivity()

    /**
     * Shows pause while this playlist is playing and play in every other case, so exactly one of
     * the two buttons is visible whenever both exist.
     */
    private void setPlayPauseVisible(final boolean playing)
    {
        boolean active;

        active = playing && isPlayingThisPlaylist();
        if (null == playButton)
            playButton = (ImageButton)findViewById(R.id.play);
        if (null != playButton)
        {
            if (active)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        } // if (null != playButton)
        if (null == pauseButton)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (null != pauseButton)
        {
            if (active)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        } // if (null != pauseButton)
    } // private void setPlayPauseVisible(boolean)

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode reset
     * the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffleIndicator;

        shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator)
        {
            switch (shuffleMode)
            {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            } // switch (shuffleMode)
        } // if (null != shuffleIndicator)
    } // updateShuffleIndicator(Playlist.ShuffleMode)

    /**
     * OFF and unknown modes use the plain repeat icon in the inactive tint, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatIndicator;

        repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator)
        {
        switch (repeatMode)
        {
        case OFF:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;

        case ONE_TRACK:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

        case ALL_TRACKS:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            // The single-argument color filter is replaced by the next call, so ALL_TRACKS ends
            // tinted with primaryColor.
            repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;

        default:
            repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;

        } // switch (repeatMode)
        } // if (null != repeatIndicator)
    } // updateRepeatIndicator(Playlist.RepeatMode)

    private void showToast(final String text)
    {
        // Empty or null texts show nothing.
        if (null != text && 0 < text.length())
        {
            if (null == statusToast)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (null != statusToast)
            {
                statusToast.setText(text);
                statusToast.show();
            } // if (null != statusToast)
        } // if (null != text && 0 < text.length())
    } // showToast(final String)

    private void setTotalTimeText(final String text)
    {
        // Looked up once and cached; a missing view makes the call do nothing.
        if (null == totalTimeView)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (null != totalTimeView)
            totalTimeView.setText(text);
    } // private void setTotalTimeText(final String text)

    private void setCurrentTimeText(final String text)
    {
        if (null == currentTimeView)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (null != currentTimeView)
            currentTimeView.setText(text);
    } // private void setCurrentTimeText(final String text)

    private void setTrackTitle(final String title)
    {
        // The text is recorded even when the view is missing, so it is still saved in instance
        // state.
        statusText = title;

        if (null == titleView)
            titleView = (TextView)findViewById(R.id.track_title);
        if (null != titleView)
            titleView.setText(title);
    } // private void setTrackTitle(final String title)

    private void startBlinking()
    {
        // The timer is started each time playback pauses on this playlist.
        if (null != blinkTimer)
            blinkTimer.start();
    } // private void startBlinking()

    private void stopBlinking()
    {
        // Acts only once setCurrentTimeText has cached the view, then forces it visible so a
        // stopped blink cannot leave the time hidden.
        if (null != blinkTimer && null != currentTimeView)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        } // if (null != blinkTimer && null != currentTimeView)
    } // private void stopBlinking()
} // class Audio509189 extends AndromoActivity
