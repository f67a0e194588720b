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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener and the adapter's row-click and context-menu listener,
 * which is why refreshPlaylistAdapter passes `this` for all three adapter arguments.
 */
public class Audio491170 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * This checker is static, so every instance of the activity shares it; isParentReachable asks
     * it about the "material" parent.
     */
    private static final AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled()  { return true; }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio491170_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * The empty override keeps the superclass version from running when the user leaves the
     * screen.
     */
    @Override
    protected void onUserLeaveHint() { }


    /**
     * Handles the playlist manager's local broadcasts while the activity is started.
     * PLAYLIST_SAVED is in the filter but matches no branch here, so it is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixvenia.gade.mp3offline.Audio491170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before `playlist` is replaced: matches(playlist) compares
                // the service's list with the list this screen showed until now. It is true when
                // the service has no list or is still on that old list.
                boolean updateAudioServiceWithNewPlaylist = (
                        audioService != null &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().matches(playlist)));

                // The modes are read while `playlist` still refers to the old list, so the loaded
                // list takes on the modes in effect instead of whatever it was saved with.
                Playlist.RepeatMode curRepeatMode    = getRepeatMode();
                Playlist.ShuffleMode curShuffleMode  = getShuffleMode();

                // A null current playlist from the manager leaves the screen, the service and the
                // saved file as they are.
                Playlist newPlaylist = Audio491170_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode= curShuffleMode;

                    // syncServicePlaylist runs first so the new list's current index follows the
                    // track the service is on before the adapter draws it. The list is then
                    // written back through the manager with the modes just applied.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    // Repeats the service handover done inside syncServicePlaylist only when the
                    // service had no list or was on the old one, and restarts from position 0.
                    if (updateAudioServiceWithNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes seek bar, times, title and play/pause buttons against the service
                    // now that it may hold the new list.
                    updatePlaybackUi();

                    // A service paused on this list shows a steady time text, so any blinking is
                    // stopped here.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        stopBlinking();
                    }
                }
            } else if ("com.ixvenia.gade.mp3offline.Audio491170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load the saved file, the list is rebuilt from the
                // resource arrays by an expansion request.
                expandPlaylist();
            } else if ("com.ixvenia.gade.mp3offline.Audio491170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, but without savePlaylist: expandPlaylist
                // already asked the manager to save after expanding.
                boolean updateAudioServiceWithNewPlaylist = (
                        audioService != null &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode curRepeatMode    = getRepeatMode();
                Playlist.ShuffleMode curShuffleMode  = getShuffleMode();

                Playlist newPlaylist = Audio491170_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode= curShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (updateAudioServiceWithNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a new list arrived, so the refresh spinner started by
                // expandPlaylist stops after every expansion reply.
                stopRefreshAnimation();
            } else if ("com.ixvenia.gade.mp3offline.Audio491170.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; a missing extra is skipped,
                // while unknown text makes valueOf throw IllegalArgumentException.
                String status = intent.getStringExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    // Only ERROR_EXPANDING has an effect, stopping the refresh spinner; load and
                    // save errors change nothing on screen.
                    switch (statusEnum) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }

                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts, but its empty body
     * ignores both.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Reflects the audio service's broadcasts on the controls, but only while the service is on
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another playlist, or arriving before the service or the list
            // exists, are dropped so they cannot overwrite this screen's title or seek bar.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixvenia.gade.mp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName    = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.STATE");

                // The state extra must be present and name a `PlaybackState` constant. `valueOf`
                // throws `NullPointerException` for null and `IllegalArgumentException` for
                // unknown text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing resets the seek bar and time to zero and shows the pause button;
                // Playing refreshes everything from the service; Paused shows the play button and
                // stops blinking; Stopped zeroes the bar and starts the time blinking.
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        showTimeIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        showTimeIndicator();
                        break;
                    }
                    case Paused: {
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();

                        setPlayButtonsVisible(false);

                        showTimeIndicator();

                        // On stop the last track's name is blanked, unless the title already reads
                        // the no-track text, which is kept.
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can show the new
                // playback state on them.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixvenia.gade.mp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the bar's maximum, which
                    // updatePlaybackUi takes from getDuration; a missing extra counts as 0.
                    int position = intent.getIntExtra("com.ixvenia.gade.mp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.ixvenia.gade.mp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track string. Non-empty text is blanked while
                // the service is stopped and the title shows something other than no-track,
                // matching the Stopped case above.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixvenia.gade.mp3offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixvenia.gade.mp3offline.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; an error without a message
                // changes nothing.
                String errorMessage  = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private AudioServiceReceiver    audioServiceReceiver;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called and stays set after the connection arrives. onStart binds only when both are false,
     * and onStop clears both together.
     */
    private boolean         serviceBound;
    private boolean         serviceBinding;
    /**
     * Taken from the binder's serviceRef on connection. onServiceDisconnected clears only
     * serviceBound, so this reference stays set until onDestroy.
     */
    private AudioService    audioService;

    private boolean         cacheServiceBound;
    private AudioCacheService   audioCacheService;
    private CacheServiceApi cacheServiceApi;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list this screen shows. It is replaced by manager results, and in onServiceConnected by
     * the service's own list object when the two match, so screen and service can share one
     * instance.
     */
    private Playlist        playlist;
    protected RecyclerView    playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    private View            trackInfoView;

    /**
     * Contents of the track info dialog (id 2). They are saved in onSaveInstanceState and read
     * back in onCreate, so an open dialog keeps its text across recreation.
     */
    int         trackInfoScrollY;
    String      trackInfoTitle;
    String      trackInfoAlbum;
    String      trackInfoArtist;
    String      trackInfoYear;
    String      trackInfoShoutcast;
    String      trackInfoDescription;
    /**
     * The item whose info the progress dialog (id 3) is fetching. Non-null means a fetch is under
     * way; it is saved as "GettingTrackInfo" so a recreated screen treats the dialog as active.
     */
    AudioItem   pendingTrackItem;
    /**
     * The running metadata fetch, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask    metadataTask;
    /**
     * Live stream uri whose status query last returned null; onPrepareDialog does not query it
     * again. Saved under "LastBad7Html"; volatile, so a write on one thread is seen on another.
     */
    volatile String lastBadStreamUri;

    /**
     * autoPlayTrack is the row to start once list and service are both ready, from the
     * "AutoPlayTrack" launch extra, with -1 for none. autoPlayPending asks for row 0 instead; both
     * are consumed in refreshPlaylistAdapter or onServiceConnected.
     */
    private boolean autoPlayPending;
    private int     autoPlayTrack   = -1;

    private boolean retainingInstance;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner is asked for before the menu item exists; onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * From Playlist.isExpandable over the type and file arrays. It picks the manager path in
     * onCreate and drives the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * The toolbar refresh item, or null when the menu is not built yet or has no refresh item.
     */
    private MenuItem    refreshMenuItem;
    /**
     * shareMenuVisible controls the toolbar share action; shareMenuEnabled controls the per-row
     * share entry and its handler.
     */
    private boolean     shareMenuVisible = true;
    private boolean     shareMenuEnabled = true;

    private int         displayRotation = -1;

    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Flipped on every blink tick to alternate the current-time text between visible and
     * invisible.
     */
    private boolean     blinkVisible = false;

    /**
     * Each flag gates both the context menu entry and its handler in onContextItemSelected.
     */
    private boolean    ringtoneMenuEnabled     = true;
    private boolean    notificationMenuEnabled = true;
    private boolean    alarmMenuEnabled        = true;

    /**
     * Starting values until applyColorTheme runs at the end of onCreate and replaces both.
     */
    private int         primaryColor    = -536870913;
    private int         secondaryColor  = -536870913;
    private int         swatchColor;
    /**
     * Index for TrackLabels, looked up once in onCreate; the label is the share fallback when a
     * track gives no text.
     */
    int                 labelIndex = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType  playerType      = PlayerType.STREAM;

    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; used to swap dialogs after metadata callbacks.
     */
    private final Handler handler               = new Handler();

    /**
     * The ringtone type (1, 2 or 3) and row waiting on a permission answer, -1 when nothing waits.
     * They carry the request across the rationale dialog, the system permission prompt and the
     * write-settings screen.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack   = -1;

    private CacheSyncTask cacheSyncTask;

    /**
     * Views found lazily and cached; trackTitleView and seekBar are set to null in onStop and
     * looked up again later.
     */
    private SeekBar     seekBar;
    private TextView    totalTimeView;
    private TextView    currentTimeView;
    private TextView    trackTitleView;
    /**
     * Last text put in the title by setTrackTitle; saved across recreation and compared with the
     * no-track string to decide whether a title may be replaced.
     */
    private String      statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, which updates its text instead of making a new one.
     */
    private Toast toast = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this process; the same manager registers and unregisters
        // the receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio491170_activity_title);

        // The controls layout is inflated into the stub. With NO_ID the inflated view keeps the id
        // from its own layout instead of taking one from the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because setPlayButtonsVisible toggles them; the
        // other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; later code reads the adapter from this view
        // without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (labelIndex == -1) {
            labelIndex = TrackLabels.getLabelIndex(this);
        }

        // true when the track info dialog was open or being prepared before recreation
        boolean trackInfoActive;
        // On recreation the dialog flags, track info text, title and refresh flags come from the
        // bundle. A saved pendingTrackItem also counts as an active dialog, which makes the
        // playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Row to start automatically once the list and the service are ready; -1 when the
            // launch intent has no such extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the playlist manager is idle, this decides whether the list is built from the
        // resource arrays or loaded from its saved file. The max age is one day. It is
        // 0 while the track info dialog is being restored.
        if (!Audio491170_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists are handled by the manager service, so `playlist` stays null until
            // PlaylistManagerReceiver gets a LOADED or EXPANDED reply.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio491170_track_types,
                    R.array.Audio491170_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list is built here at once from the four resource arrays, with the same
                // id that expandPlaylist gives its list.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.id = "Audio491170/playlist_0";
                Playlist.PlaylistBuilder trackBuilder = pb.addTracks(this, R.array.Audio491170_track_files,
                        R.array.Audio491170_track_titles,
                        R.array.Audio491170_track_descriptions,
                        R.array.Audio491170_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                // Building synchronously lets refreshPlaylistAdapter create the adapter and handle
                // auto-play while onCreate is still running.
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy. On a fresh start the flags are computed here; on
            // recreation they were restored from the bundle. The list arrives later through the
            // receiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio491170_track_types,
                        R.array.Audio491170_track_files);
            }
            // A running expansion shows the spinner; if the menu is not built yet,
            // startRefreshAnimation only sets startProgressWhenReady.
            if (Audio491170_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColorTheme take the primary color from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Asks the manager service to rebuild the list from the resource arrays. The reply comes as
     * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixvenia.gade.mp3offline.Audio491170.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio491170_PlaylistManager.class);

        // An empty list carrying the id, modes and activity class is set as the manager's current
        // playlist before the service is started.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.id               = "Audio491170/playlist_0";
        pb.expandMode       = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode      = getShuffleMode();
        pb.repeatMode       = getRepeatMode();
        pb.activityClassName = getClass().getName();
        Audio491170_PlaylistManager.setCurrentPlaylist(pb.build());

        // The manager gets resource ids rather than contents, and the file name to write once
        // SAVE_AFTER_EXPANDING is honoured.
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491170_track_files);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491170_track_titles);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491170_track_descriptions);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491170_track_types);

        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME", "Audio491170_playlist.json");
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts `playlist` into the list view, scrolls to the saved row and handles any pending
     * auto-play. It is called whenever a new list is installed.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created once; later calls hand the existing adapter the new list instead
        // of replacing it.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio491170));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveListState, so the scroll position survives leaving the
        // screen.
        restoreListPosition();

        // Auto-play needs both the list and the service; without either, the request stays pending
        // for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            // An explicit row wins and is consumed even when nothing is played. Playback starts
            // only when the service is stopped, or paused on another list. Example: autoPlayTrack
            // 2 with the service paused on this same list plays nothing, and autoPlayTrack becomes
            // -1.
            if (autoPlayTrack >= 0) {
                boolean serviceIsPlayingSameItem = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ( audioService.isPaused() && !serviceIsPlayingSameItem )) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns before touching autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                boolean serviceIsPlayingSameItem = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ( audioService.isPaused() && !serviceIsPlayingSameItem )) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Marks the row current in the screen's list, then asks the service to play that index.
     * Without a service only the current index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is looked up through the adapter only to check the row exists; an unknown row
        // returns after the current index has already been set.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        // The service gets this list and starts from position 0 without playing on ready; the PLAY
        // intent with TRACK_INDEX then selects the track.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnReady(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixvenia.gade.mp3offline.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached view makes the next updatePlaybackUi set the title from the
            // service, because a null trackTitleView is one of its conditions.
            trackTitleView = null;

            // When no connection exists yet, the same intent is used to bind, and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }

        }
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the scroll row together with the list's player state name and current index in this
     * activity's preferences; the write is synchronous.
     */
    private void saveListState() {
        if (playlistLayoutManager != null) {
            // With no fully visible row, NO_POSITION is returned and stored as 0.
            int index = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the toolbar menu; whether share and refresh appear is decided by the flags set in
     * onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for expandable lists. A spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSub = shuffleMode.getSubMenu();
            if (shuffleSub != null) {
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                int selectedShuffleItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSub.findItem(selectedShuffleItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSub = repeatMode.getSubMenu();
            if (repeatSub != null) {
                // Repeat starts at "off" and switches only for ONE_TRACK and ALL_TRACKS.
                int selectedRepeatItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode curMode = getRepeatMode();
                switch (curMode) {
                    case ONE_TRACK:
                        selectedRepeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedRepeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = repeatSub.findItem(selectedRepeatItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // While the service has a prepared track, its now-playing text and any web uri are
            // shared. Otherwise the local current item is used. With no text at all, the label for
            // `labelIndex` is shared.
            case R.id.share: {
                String trackText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null &&
                            track.length() > 0 &&
                            (!track.equals(getString(R.string.no_track)))) {
                        trackText = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUrl()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        trackText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, TrackLabels.getLabel(Audio491170.this, labelIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);

                handled = true;

                break;
            }

            // This entry shows the no-current-track message in every case.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;

                break;
            }

            // The shuffle entries apply the mode without a toast and leave `handled` false, so the
            // return value comes from the superclass.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                String toastText = null;
                setShuffleMode(newMode, toastText);
                break;
            }

            case R.id.shuffle_mode_off:  {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                String toastText = null;
                setShuffleMode(newMode, toastText);
                break;
            }

            // Repeat entries change nothing when there is no list yet, and then fall through to
            // the superclass as unhandled.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    String toastText = null; // No toast if chosen from menu.
                    setRepeatMode(newMode, toastText);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    String toastText = null; // No toast if chosen from menu.
                    setRepeatMode(newMode, toastText);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    String toastText = null;

                    setRepeatMode(newMode, toastText);
                    handled = true;
                }

                break;
            }

            // The scroll position is saved first, so the rebuilt list scrolls back to it in
            // refreshPlaylistAdapter.
            case R.id.refresh: {
                saveListState();

                expandPlaylist();

                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies a repeat mode to the service, the screen's list, the indicator and the preferences
     * store. getRepeatMode reads the store first, so the stored value is the one used later.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        // Stored as the enum name under "REPEAT_MODE"; commit writes synchronously.
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        // A null or empty toast text shows nothing, which is how the menu entries apply a mode
        // silently.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to the screen's list and the service's list, updates the indicator
     * and stores the mode under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();

                // Rows redraw in the new order; the current row keeps its mark.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // The service's list gets the mode too. It is shuffled here only when there is no screen
        // list, or when sameTracksAs returns false for it.
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newMode;
            if ((newMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null)
                    || (!audioServicePlaylist.sameTracksAs(this.playlist)))) {
                audioServicePlaylist.shuffle();
            }
        }

        // The indicator follows the new mode even when no list exists yet.
        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The stored preference comes first. loadShuffleModePref returns SEQUENTIAL when nothing is
     * stored, so the fallbacks apply only when the store itself is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleModePref();

        // Fallback order: the screen's list, then the service, then SEQUENTIAL.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same order as getShuffleMode: the stored preference, then the screen's list, the service,
     * and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatModePref();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * A missing key yields OFF; stored text that is not a RepeatMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPreferencesStore();

        if (prefs != null) {
            String storedRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored name is the one setRepeatMode writes with name().
            result = Playlist.RepeatMode.valueOf(storedRepeatMode);
        }

        return result;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPreferencesStore();

        if (prefs != null) {
            String storedPlaylistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(storedPlaylistMode);
        }

        return result;
    }

    /**
     * Named store that holds both mode keys, separate from getPreferences, which holds the list
     * position.
     */
    private SharedPreferences getPreferencesStore() {
        SharedPreferences prefs = getSharedPreferences("com.ixvenia.gade.mp3offline.AudioActivity",
                MODE_PRIVATE);
        return prefs;
    }

    /**
     * True only when service and list both exist and the service's list matches this one;
     * receivers, buttons and menus use it to tell whether the service is playing this screen's
     * list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = (audioService != null) &&
                (playlist != null) &&
                (playlist.matches(audioService.getPlaylist()));

        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds a row's context menu. The group id picks the action and the item id carries the row
     * position, which onContextItemSelected reads back.
     */
    @Override
    public final void buildTrackContextMenu(ContextMenu menu, final int position) {
        // An invalid row gets an empty menu.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is offered only when the row has an item.
                menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, as reported by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // Cache status of this uri, or null when the cache service is not bound.
                CacheItem.Status cacheStatus = (audioCacheService != null) ? audioCacheService.getCacheItem(item.uri).status : null;
                // currentRow can be true only while the service exists, so the audioService calls
                // below run only when it is set or after `!currentRow` has already decided.
                boolean currentRow = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
                if (item.isDownloadable() && !item.sourceType.isLive()) {
                    menu.add(Menu.FIRST + 10, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(Menu.FIRST + 11, position, Menu.NONE, R.string.audio_context_menu_download);
                }
                if ((cacheStatus == CacheItem.Status.QUEUED) || (cacheStatus == CacheItem.Status.DOWNLOADING)) {
                    menu.add(Menu.FIRST + 12, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                // Play is offered for other rows or when the service is stopped; resume only for
                // the current row while paused.
                if (!currentRow || audioService.isStopped()) {
                    menu.add(Menu.FIRST + 13, position, Menu.NONE, R.string.audio_context_menu_play);
                } else if (audioService.isPaused()) {
                    menu.add(Menu.FIRST + 14, position, Menu.NONE, R.string.audio_context_menu_resume);
                }
                // Pause only while this row is playing; stop whenever this row is current and the
                // service is not stopped.
                if (currentRow && audioService.isPlaying()) {
                    menu.add(Menu.FIRST + 15, position, Menu.NONE, R.string.audio_context_menu_pause);
                }
                if (currentRow && !audioService.isStopped()) {
                    menu.add(Menu.FIRST + 16, position, Menu.NONE, R.string.audio_context_menu_stop);
                }
                // Restart is offered for the current row, or for a row the cache tracks while a
                // service is connected.
                if (currentRow || ((audioService != null) && (audioCacheService != null) && audioCacheService.isTracked(item.uri))) {
                    menu.add(Menu.FIRST + 17, position, Menu.NONE, R.string.audio_context_menu_restart);
                }
                if ((audioCacheService != null) && audioCacheService.isCached(item.uri)) {
                    menu.add(Menu.FIRST + 18, position, Menu.NONE, R.string.audio_context_menu_delete_file);
                }
            }
        }
    }

    /**
     * Performs the action chosen in a row's context menu, using the group id for the action and
     * the item id for the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Holds the row position that buildTrackContextMenu stored as the item id; -1 is passed to
        // the superclass.
        final int viewHolderPosition = item.getItemId();

        if (viewHolderPosition != -1) {
            switch (item.getGroupId()) {
                case Menu.FIRST + 5: { // Get Track Info
                    AudioItem audioItem = (playlist != null) ? playlist.getItem(viewHolderPosition) : null;

                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }

                    break;
                }

                // Without write-settings access the settings dialog comes first, and
                // onActivityResult continues with the storage permission step; with access, the
                // storage step runs at once.
                case Menu.FIRST: { // Set As Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_SET_TRACK_AS_RINGTONE, viewHolderPosition);
                        } else {
                            handleWriteSettingsPermission(REQUEST_SET_TRACK_AS_RINGTONE, viewHolderPosition);
                        }
                    }

                    break;
                }

                case Menu.FIRST + 1: { // Set As Notification Sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_SET_TRACK_AS_NOTIFICATION, viewHolderPosition);
                        } else {
                            handleWriteSettingsPermission(REQUEST_SET_TRACK_AS_NOTIFICATION, viewHolderPosition);
                        }
                    }
                    break;
                }

                case Menu.FIRST + 2: { // Set As Alarm Sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_SET_TRACK_AS_ALARM, viewHolderPosition);
                        } else {
                            handleWriteSettingsPermission(REQUEST_SET_TRACK_AS_ALARM, viewHolderPosition);
                        }
                    }

                    break;
                }

                // Shares the row's text as plain text; an empty text falls back to the label for
                // labelIndex.
                case Menu.FIRST + 3: { // Share
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(viewHolderPosition);
                            if (audioItem != null) {
                                String trackText = buildNowPlayingText(audioItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, TrackLabels.getLabel(Audio491170.this, labelIndex));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    break;
                }

                // Downloads the row and plays it afterwards: a PLAY intent is wrapped in a
                // PendingIntent that the cache service receives with the download request.
                case Menu.FIRST + 10: { // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(viewHolderPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isLive()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). PendingIntents that differ only in extras count
                            // as the same, so separate codes keep them separate.
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;

                            Intent playIntent = new Intent("com.ixvenia.gade.mp3offline.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.ixvenia.gade.mp3offline.extra.TRACK_INDEX", viewHolderPosition);
                            playIntent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The play intent also carries the playlist id, the manager's action
                            // prefix, the title when present, and a PendingIntent for the
                            // manager's load request on the playlist file.
                            playIntent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio491170_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                playIntent.putExtra("com.ixvenia.gade.mp3offline.extra.TITLE", trackTitle);
                            }

                            Intent loadPlaylistIntent = Audio491170_PlaylistManager.createLoadIntent(this, "Audio491170_playlist.json");
                            playIntent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                            // Flags 0 means no special PendingIntent flags.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    // Without a bound cache service, the download is started by
                                    // intent with AUTOPLAY true and the same play PendingIntent.
                                    Intent downloadIntent = new Intent("com.ixvenia.gade.mp3offline.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixvenia.gade.mp3offline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixvenia.gade.mp3offline.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Same download as above without auto-play, either through the bound cache service
                // or by a DOWNLOAD intent.
                case Menu.FIRST + 11: { // Download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(viewHolderPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.ixvenia.gade.mp3offline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixvenia.gade.mp3offline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs the bound cache service; otherwise the entry does nothing.
                case Menu.FIRST + 12: { // Cancel Download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(viewHolderPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Play and resume both go through playTrack, which sends PLAY with the row's
                // index.
                case Menu.FIRST + 13: { // Play
                    playTrack(viewHolderPosition);

                    break;
                }

                case Menu.FIRST + 14: { // Play
                    playTrack(viewHolderPosition);

                    break;
                }

                // The service is checked again because its state may have changed since the menu
                // was built; pause is sent only for this list's current row.
                case Menu.FIRST + 15: { // Pause
                    if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(viewHolderPosition)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnReady(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;
                }

                case Menu.FIRST + 16: { // Stop
                    if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(viewHolderPosition)) {
                        audioService.startPosition = 0;
                        audioService.setPlayOnReady(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(stopIntent);
                    }
                    break;
                }

                // The current track seeks to 0 and its stored progress is reset; another row has
                // only its stored progress reset. Both paths need a connected audio service.
                case Menu.FIRST + 17: { // Restart from the beginning
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(viewHolderPosition);
                        boolean needRefresh = false;

                        if (isCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setPlayOnReady(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(viewHolderPosition), 0);
                            }

                            needRefresh = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(viewHolderPosition), 0);
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletes the cached file, either through the bound cache service or with a DELETE
                // intent naming the uri.
                case Menu.FIRST + 18: { // Delete File
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(viewHolderPosition);
                        if (audioItem != null) {

                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ixvenia.gade.mp3offline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);

                            }
                        }
                    }

                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            // Every group handled above reports the selection as consumed.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    // permission request codes; also select the ringtone type
    private static final int REQUEST_SET_TRACK_AS_RINGTONE      = 1;
    private static final int REQUEST_SET_TRACK_AS_NOTIFICATION  = 2;
    private static final int REQUEST_SET_TRACK_AS_ALARM         = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Records the request before asking, because the answer arrives later in a callback. With
     * storage permission already granted, the track is set at once and the pending state is
     * cleared.
     */
    private void handleStoragePermission(int whichType, int viewHolderPosition) {
        pendingPermissionRequest    = whichType;
        pendingPermissionTrack      = viewHolderPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When a rationale should be shown, a dialog explains first; OK then asks for the
            // permission with the pending type as request code, and cancel clears the pending
            // state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener onOkCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio491170.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest    = -1;
                                pendingPermissionTrack      = -1;
                                break;
                            }

                            default: {
                                pendingPermissionRequest    = -1;
                                pendingPermissionTrack      = -1;
                                break;
                            }
                        }

                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack   = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        onOkCancelListener,
                        onCancelListener);

                return;
            }

            // The type is used as the request code so onRequestPermissionsResult can tell which
            // sound to set.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    whichType);

            return;
        }

        // Maps each request code to its RingtoneManager type; other codes do nothing.
        switch (whichType) {
            case REQUEST_SET_TRACK_AS_RINGTONE: {
                setTrackAs(viewHolderPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case REQUEST_SET_TRACK_AS_NOTIFICATION: {
                setTrackAs(viewHolderPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case REQUEST_SET_TRACK_AS_ALARM: {
                setTrackAs(viewHolderPosition, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack   = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the button value; back or touch
     * outside goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okCancelListener,
                                      DialogInterface.OnCancelListener cancelListner) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(cancelListner)
                .create();

        dialog.show();

    }

    /**
     * Uses the row stored in pendingPermissionTrack, not one from the result. An empty
     * grantResults, as when the request is interrupted, sets nothing, and the pending state is
     * cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_TRACK_AS_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_TRACK_AS_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_TRACK_AS_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack   = -1;
    }

    /**
     * Asks the user to allow changing system settings; OK opens the system screen for this package
     * and the answer returns to onActivityResult.
     */
    private void handleWriteSettingsPermission(int whichType, int viewHolderPosition) {
        pendingPermissionRequest    = whichType;
        pendingPermissionTrack      = viewHolderPosition;

        DialogInterface.OnClickListener onOkCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package uri limits the settings screen to this app.
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.ixvenia.gade.mp3offline"));
                        startActivityForResult(permissionIntent, PERMISSIONS_REQUEST_WRITE_SETTINGS);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest    = -1;
                        pendingPermissionTrack      = -1;
                        break;
                    }

                    default: {
                        pendingPermissionRequest    = -1;
                        pendingPermissionTrack      = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack   = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                onOkCancelListener,
                onCancelListener);
    }

    /**
     * Below API 23 no separate write-settings grant exists, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) :
                true);

        return canWrite;
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request waits, the
     * storage permission step follows; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
                    handleStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest    = -1;
                pendingPermissionTrack      = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Assumes a phone radio when no TelephonyManager is available; PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();

            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Checks that external storage is mounted, the list exists, the row is valid, the item is not
     * a live stream, and that a ringtone has a phone radio, then hands item, folder and type to
     * SetRingtoneService. Example: TYPE_ALARM on a live stream shows the live-stream message with
     * the alarm label.
     */
    private void setTrackAs(int position, int whichType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.sourceType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(whichType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds can still be set without a phone radio; only
                    // the ringtone is refused.
                    if (!hasTelephony() && (whichType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item travels as an extra, so AudioItem must be storable in an Intent.
                    Intent ringTypeIntent = new Intent(this, SetRingtoneService.class);
                    ringTypeIntent.putExtra("com.ixvenia.gade.mp3offline.SetRingtoneService.AUDIO_ITEM", item);
                    ringTypeIntent.putExtra("com.ixvenia.gade.mp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringTypeIntent.putExtra("com.ixvenia.gade.mp3offline.SetRingtoneService.RINGTONE_TYPE", whichType);

                    startService(ringTypeIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(whichType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; setTrackAs receives only those three from
     * its callers, and anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int whichType) {
        String label;
        switch (whichType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + whichType);
        }

        return label;
    }

    /**
     * Updates the shuffle button from the mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE only recolors with the primary color and keeps the current drawable; the
                // other cases reset the drawable and use the secondary color.
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in the secondary color; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Redraws both indicators from the effective modes, which come from the preferences store
     * first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Starts the blink and makes the time text visible; it needs currentTimeView, which
     * setCurrentTimeText finds lazily, so before the first time text is set this does nothing.
     */
    private void showTimeIndicator() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Looks the bar up if needed, zeroes it and shows 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Builds the share text. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)". A web uri is appended after a space. An empty title falls back to the uri.
     * Any text is passed through `R.string.listening_to`; with neither title nor uri the result is
     * empty, so the caller falls back to the label.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String trackName = item.title;
            if ((trackName != null) && (trackName.length() > 0)) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                String artist = item.artist;
                hasArtist = (artist != null) && (artist.length() > 0);

                String album = item.album;
                hasAlbum = (album != null) && (album.length() > 0);

                String year = item.year;
                hasYear = (year != null) && (year.length() > 0);

                // Without an artist, title "Song", album "B" and year "2000" give "Song (B,
                // 2000)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackName = trackName + " (";

                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }

                    trackName += ")";
                }
                if (item.hasShareableUrl()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }

                trackText = trackName;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackText = item.uri;
                }
            }
        }

        if (trackText.length() > 0) {
            trackText = getString(R.string.listening_to, trackText);
        }

        return trackText;
    }

    /**
     * Handles the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the service this list and asks for its current index, or 0 when there is no
        // list, with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixvenia.gade.mp3offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, previous and next are sent to it; otherwise only
            // the screen's list moves its current row and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }


        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode curMode = getRepeatMode();
            switch (curMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Expands the refresh item's action view as the spinner; with no item yet the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and drops any remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The bar is looked up
     * again on every call because onStop sets it to null.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The enabled state applies only while the service plays this list; otherwise the else
            // branch shows a disabled, zeroed, no-track state.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when the view was released, nothing was
                    // shown yet, or it reads no-track, so a message already shown stays in place.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position; it shows as 0 and 0:00, and a -1
                    // duration likewise shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // While playing, progressRunnable polls the position after 1000 ms.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call; it forwards only user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A drag seeks only while the service is on this list, but the time text
                        // follows the drag whenever a service exists.
                        if (fromUser) {
                            if ((audioService != null)) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                setPlayButtonsVisible(audioService.isPlaying());

            } else {
                // With no service or another list, the screen resets to a disabled bar, zero times
                // and the no-track title, and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeIndicator();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection to the download cache service; it is bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Makes "audio_cache.dat" the cache record file and merges "Audio491170_cache.dat"
            // into it, then starts a CacheSyncTask for this screen's list.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio491170_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio491170.this;
            cacheSyncTask.execute();
        }

        // Clears the bound flag and cacheServiceApi but keeps audioCacheService; onStop clears
        // that reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheServiceApi = null;
        }
    };

    /**
     * Connection to the playback service; once connected it settles which list the screen and the
     * service share and runs pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    stopBlinking();
                }
            }

            if ((playlist != null) && (audioService != null)) {

                // A non-empty service list that matches replaces the screen's list, so both refer
                // to one object; an empty or missing service list is replaced by the screen's
                // list.
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) &&
                        (servicePlaylist.size() != 0)) {
                    // A non-empty service list that does not match is left alone, so the service
                    // keeps its own list.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayOnReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnReady(false);
                }

                // An explicit row wins over the generic request; example: autoPlayTrack 3 plays
                // row 3, then both requests are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Alternates the current-time text between visible and invisible on each tick; the time text
     * blinks while the timer runs.
     */
    private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag flips after use, so a tick that starts with blinkVisible false hides
                // the text and the next one shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the playback position once a second while the service plays and stops rescheduling
     * once it pauses or stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The chain also ends when the service or the bar reference is gone, as after
                    // onStop clears seekBar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The time views are found on first use and cached afterwards.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved title still holds the
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The argument means "playing": true shows pause and hides play. Example: true while the
     * service plays another list still shows play, because of the next line.
     */
    private void setPlayButtonsVisible(boolean visible) {
        visible = visible && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A swatch of -1 leaves the control background unchanged; the secondary swatch goes to
     * applyColorTheme, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int secondarySwatchColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyColorTheme(secondarySwatchColor);
    }

    // -1 takes the primary color from the toolbar theme
    private void applyColorTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyledTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor starts equal to primaryColor and is replaced by the theme's secondary
        // color, derived from the primary, when the toolbar theme attribute resolves.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyledTheme(this, toolbarTheme), primaryColor);
        }

        // Buttons and time texts take the primary color; the shuffle and repeat indicators take
        // the secondary color until their update methods recolor them by mode.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(primaryColor);
        }
        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(primaryColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(primaryColor);
        }
    }

    /**
     * The file name is relative to the cache directory; false with no cache service or an empty or
     * null name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    // Keeps the service's playlist position on the current track after a new playlist was loaded.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            // The list the service held before this call.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.resetCounter();

                // The `playlist` field is compared here, and callers have already set it to
                // newPlaylist. Index transfer runs only when the service's list is a different
                // list that still matches the new one.
                if (!oldPlaylist.isSameAs(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Example: the service's old list is at index 4 and item 4 is the track it
                    // plays; the new list then gets current index 4 if that is valid. If item 4
                    // differs, the playing item is searched in the new list by item, then by uri.
                    int oldIndex = oldPlaylist.getCurrentIndex();

                    if ((oldIndex == -1) || (!AudioItem.isSameTrack(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem()))) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            oldIndex = newPlaylist.indexOf(curItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }

                    // An index not found stays -1 and fails isValidIndex, leaving the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }

                // The player state is copied whenever the service had a list, even when the lists
                // were the same.
                newPlaylist.playerState = audioService.getState();
            }

            // The service takes the new list and restarts from position 0, also when it had no
            // list before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the manager to load the saved file if it is not older than maxAgeMillis; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ixvenia.gade.mp3offline.Audio491170.PlaylistManager.action.LOAD", null,
                this,
                Audio491170_PlaylistManager.class);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME", "Audio491170_playlist.json");
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list is published as the manager's current playlist before SAVE is sent, so the manager
     * writes this list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixvenia.gade.mp3offline.Audio491170.PlaylistManager.action.SAVE", null,
                this,
                Audio491170_PlaylistManager.class);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME", "Audio491170_playlist.json");
        Audio491170_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Binds both services, registers the three local receivers and shows the disconnected controls
     * until the playback service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the playback service only when neither bound nor binding, so a bind begun in
        // playTrack is not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent;

            playIntent = new Intent("com.ixvenia.gade.mp3offline.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYER_TYPE", 0);

            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start; onStop unbinds it on every stop.
        bindService(new Intent("com.ixvenia.gade.mp3offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null; onStop sets the
        // fields back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvenia.gade.mp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.ixvenia.gade.mp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixvenia.gade.mp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixvenia.gade.mp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixvenia.gade.mp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvenia.gade.mp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixvenia.gade.mp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvenia.gade.mp3offline.Audio491170.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixvenia.gade.mp3offline.Audio491170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixvenia.gade.mp3offline.Audio491170.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixvenia.gade.mp3offline.Audio491170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixvenia.gade.mp3offline.Audio491170.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the service connects, this shows the disabled state, since
        // isPlayingCurrentPlaylist needs the service.
        updatePlaybackUi();
    }

    /**
     * For expandable lists, returning to the screen refreshes the ad and acts on the manager's
     * last status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // After an expansion the list is expanded again; after a save it is reloaded with a
            // one-day age limit; other statuses change nothing.
            PlaylistStatus status = Audio491170_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll row is stored every time the screen leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list, stops background work, and releases both services and all receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Not saved while the manager is already saving or expanding.
        if (playlistExpandable && !Audio491170_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling ends the sync loop early and keeps onPostExecute from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is unbound too, so its connection does not outlive the screen.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache connection is released on every stop, and its reference is cleared so a new
        // bind starts fresh.
        unbindService(cacheServiceConnection); cacheServiceBound = false; audioCacheService = null;

        // Receivers are unregistered and their fields cleared so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the view references makes them be looked up again, and lets updatePlaybackUi
        // set the title afresh.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata fetch and drops the pending item and service reference before the
     * superclass runs.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves the track info state, the refresh flags and the title text under the keys onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll position is stored only while it is shown and its view exists;
        // otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {

                trackInfoScrollY = sv.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);

        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Ends a metadata fetch: clears the task and pending item, then on the handler swaps the
     * progress dialog for the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Posting lets the result callback return before the dialogs are changed; the progress
            // dialog is removed so the next fetch builds it anew.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfo(item, result);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBadUri(item.uri);
                }
            });
        }
    }

    /**
     * A result counts as empty when it is null or the very `ShoutcastInfo.empty()` object. With a
     * stream name the title becomes the item title, two line separators, then the stream name.
     * Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo result) {
        if ((result != null) && (result != ShoutcastInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            // Example: item title "Radio" and song "Tune" give "Radio", two platform line
            // separators, then "Tune".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Five lines: online or offline (online != 0 means online), current and unique
            // listeners, peak, maximum, and bitrate.
            trackInfoShoutcast =
                    getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // These three stay empty, so onPrepareDialog hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null uri; true for any other uri while no bad uri is recorded.
     */
    private boolean isDifferentFromLastBadUri(String uri) {
        return (uri != null) && (!uri.equals(lastBadStreamUri));
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog and 3 the progress dialog shown
     * while fetching.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog pDialog;

        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                pDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Cancelling the progress dialog cancels the fetch, drops the pending item and removes
            // the dialog so the next request builds it again.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                pDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                pDialog = super.onCreateDialog(id);
                break;
        }

        return pDialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the metadata fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;

        switch (id) {
            case 2: {
                // Nothing is filled unless the dialog is marked as showing and its view exists.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section (artist, album, year, stream, description) shows heading, line and
                // text only when its text is non-empty, and is removed from layout otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the
                        // scroll view has laid out its content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                break;
            }
            // Dialog 3 with no pending item is removed on the next handler turn instead of
            // fetching.
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // A live stream whose uri equals `lastBadStreamUri` is not queried again and gets
                // empty info at once. A null result records the uri as the new `lastBadStreamUri`.
                if (item.sourceType.isLive()) {
                    // a stream whose status page failed before is not queried again
                    if (isDifferentFromLastBadUri(item.uri)) {
                        pendingTrackItem = item;

                        // The listener records the uri as bad on a null result and shows the info
                        // either way.
                        StreamInfoTask.ResultListener liveMetadataListener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo result) {
                                if (result == null) {
                                    lastBadStreamUri = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };

                        StreamInfoTask liveTask = new StreamInfoTask(liveMetadataListener);
                        metadataTask = liveTask;
                        liveTask.execute(item.uri);
                        return;
                    }

                    // A known bad stream gets empty stream info at once.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                // Non-live items are fetched from the asset, or from the content uri below.
                pendingTrackItem = item;

                // Whatever details arrive, showTrackInfo receives ShoutcastInfo.empty(), so the
                // dialog is filled from the item's title and description.
                InfoCallback contentListener = new InfoCallback() {
                    @Override
                    public void onInfo(TrackDetails result) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                };

                // An asset is opened under `playlist.folder` when the folder is set. For example,
                // folder "music" and uri "a.mp3" give "music/a.mp3". A dialog restored before the
                // list is back has no playlist yet and uses the uri alone. If `openFd` fails, empty
                // info is shown on the next handler turn.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(contentListener);
                    metadataTask = assetTask;

                    try {
                        String uri = item.uri;

                        // The asset path is built from playlist.folder only when it is non-empty.
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;

                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // The pending state is cleared before the posted runnable shows empty
                        // info, so a save in between does not restart the fetch.
                        e.printStackTrace();

                        metadataTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Other items are read through ContentInfoTask with the uri as its argument.
                ContentInfoTask contentTask = new ContentInfoTask(contentListener);
                metadataTask = contentTask;
                contentTask.execute(item.uri);
                break;
            }
            default:
                break;
        }
    }

    // Brings the cache state of the playlist's items in line with the player and storage.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background work reads the owner's list and service fields
         * through it.
         */
        Audio491170 owner;

        /**
         * Redraws the rows once, after the loop, if anything changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Loops over the list, updates the cache service's records, and returns whether any record
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            // With no list or cache service nothing is checked and false is returned.
            if (currentPlaylist != null && owner.audioCacheService != null) {
                boolean storageReadable = CachePolicy.isCacheAvailable();
                boolean storageWritable = CachePolicy.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service is on another list, the empty item stands in for the
                    // playing item, so no row counts as playing.
                    boolean playingThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem playingItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.matches(playingItem);
                            // Only uris the cache service tracks have records to reconcile here.
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // The cached flag is cleared when storage is unavailable or
                                    // the file is gone; example: a cached item whose file was
                                    // deleted gets flag false, and the rows are redrawn
                                    // afterwards.
                                    if (!(storageReadable && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReadable && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // The status is read from the record fetched before the updates
                                // above.
                                CacheItem.Status status = cacheItem.status;
                                if (storageWritable && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.sourceType.isLive()) {
                                        owner.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isPlayingItem)) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged while stopped.
                            if (playingThisPlaylist && isPlayingItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flag and DOWNLOADED status are
                    // checked against the files.
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // Without a connected audio service, only cached and downloaded
                                // status are reconciled with the files on storage.
                                if (cacheItem.cached) {
                                    if (storageReadable && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                // Reached only after one of the two updates above; rows that need
                                // nothing continue early.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returned as a Boolean, which onPostExecute casts back.
            return changed;
        }

        /**
         * After cancel, AsyncTask calls this instead of onPostExecute, so nothing is redrawn.
         */
        @Override
        protected final void onCancelled() {}
    }

}
