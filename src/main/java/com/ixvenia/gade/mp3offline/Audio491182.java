/*
 * Presents one playlist of audio tracks in a RecyclerView with play, pause, previous, next,
 * shuffle, repeat and seek controls, and hands playback to a bound AudioService and download
 * records to a bound AudioCacheService. The playlist is either built from resource arrays or, when
 * expandable, loaded or expanded by Audio491182_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop undoes all of it, so service-driven UI updates arrive only in between.
 * Context-menu sound actions pass through write-settings and storage-permission steps before
 * SetRingtoneService runs, and track info uses managed dialogs 2 and 3.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import com.ixvenia.gade.mp3offline.AudioService.PlaybackState;
import com.ixvenia.gade.mp3offline.CacheItem.Status;
import com.ixvenia.gade.mp3offline.Playlist.RepeatMode;
import com.ixvenia.gade.mp3offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio491182 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    /**
     * Index into TrackLabels, resolved once per instance in onCreate; its label is the share text
     * of last resort when neither the service nor the playlist gives a description.
     */
    int labelIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText" for a recreate, and compared with the no_track string to tell a real
     * title from the placeholder.
     */
    private String statusText;
    private boolean cacheServiceBound;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int swatchColor;
    /**
     * Menu group (1 for ringtone, 2 for notification, 3 for alarm) of a sound request that is
     * waiting on a dialog, the settings screen or the permission prompt; -1 when none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position for the pending sound request; onActivityResult resumes the request only
     * when both this and pendingRequestCode differ from -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons, the title and both time labels, and for
     * shuffle or repeat when they are active. applyToolbarColors replaces it, and it keeps this
     * initial value only when no toolbar theme resolves.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while they are off; applyToolbarColors derives it
     * from the toolbar theme and the primary colour.
     */
    private int secondaryColor = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; playTrack rebinds when
     * it is false.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop; together with serviceBound it keeps onStart
     * from binding twice.
     */
    private boolean serviceBinding = false;
    /**
     * When set, track 0 is played as soon as both the service and the playlist exist;
     * onServiceConnected and refreshPlaylistAdapter clear it after use, and onCreate resets it.
     */
    private boolean autoPlayPending;
    /**
     * Each of these four flags both adds its context-menu entry and lets its handler run, so
     * turning one off hides and disables that action together.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Controls the toolbar share action: when false, onCreateOptionsMenu removes the item instead
     * of pinning it as an icon.
     */
    private boolean shareActionAllowed = true;
    /**
     * True when the track arrays need the playlist manager to load or expand them; it decides
     * whether onRestart reloads, onStop saves, and is carried over a recreate under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * State for the blink runnable; it says whether the next tick shows or hides the current-time
     * label.
     */
    private boolean progressBlinkOn = false;
    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity;
     * onMetadataLoaded and the asset fallback use it to reach that thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; it takes priority over
     * autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Background fetch feeding the track-info dialog; cancelled by oclCancelMetadata and
     * onDestroy, and cleared by onMetadataLoaded or a failed asset open.
     */
    MetadataTask metadataTask;
    /**
     * URI compared by isDifferentFromLastBadHtml to skip the stream-info query for a live item;
     * volatile, so a write on any thread is seen by the UI thread. It is saved and restored under
     * "LastBad7Html".
     */
    volatile String lastBad7Html;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and carried
     * over a recreate.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh item whose action view is expanded while a playlist expansion runs; null when the
     * menu has not been built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * from a configuration-change retain until the next pause.
     */
    private boolean configRetained;
    /**
     * Local playlist shown by the adapter. onServiceConnected may replace it with the service's
     * own matching object, after which index and state changes are shared with the service.
     */
    private Playlist playlist;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private PlaylistSyncTask syncTask;
    private SeekBar seekBar;
    /**
     * Obtained from the binder in onServiceConnected and cleared in onDestroy; almost every
     * control path checks it for null, because binding is asynchronous.
     */
    private AudioService audioService;
    /**
     * Bound from onStart with Context.BIND_AUTO_CREATE, so the service is created if it
     * is not running. serviceBinding keeps onStart from binding a second time until onStop resets
     * it after unbinding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // A null from serviceRef is covered by the later null checks on audioService.
            Audio491182.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio491182.this.serviceBound = true;
            // The UI refresh runs before the playlists are reconciled, so a list that does not
            // match yet shows the no-track state until a later update.
            Audio491182.this.updatePlayerUi();
            if (Audio491182.this.audioService != null && Audio491182.this.isPlayingPlaylist() && Audio491182.this.audioService.getState() == PlaybackState.Paused) {
                Audio491182.this.startBlink();
            }

            // Reconciles the two playlists. If the service already holds a non-empty playlist that
            // matches this one, its object is adopted here and given to the adapter. If the
            // service holds none or an empty one, it receives this screen's playlist. A non-empty,
            // non-matching service playlist is left alone, so playback started elsewhere carries
            // on.
            if (Audio491182.this.playlist != null && Audio491182.this.audioService != null) {
                Playlist playlist = Audio491182.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio491182.this.playlist.matches(playlist)) {
                        Audio491182.this.playlist = playlist;
                        // The same pair of resets, start position 0 and play-on-ready off, is
                        // applied every time a playlist is handed over in this class.
                        Audio491182.this.audioService.startPosition = 0;
                        Audio491182.this.audioService.setPlayOnReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio491182.this.audioService.setPlaylist(Audio491182.this.playlist);
                    Audio491182.this.audioService.startPosition = 0;
                    Audio491182.this.audioService.setPlayOnReady(false);
                }

                // An explicit track from the intent wins over the pending flag; both are cleared
                // so a later reconnection does not start playback again.
                if (Audio491182.this.autoPlayTrack >= 0) {
                    Audio491182.this.playTrack(Audio491182.this.autoPlayTrack);
                    Audio491182.this.autoPlayTrack = -1;
                    Audio491182.this.autoPlayPending = false;
                } else if (Audio491182.this.autoPlayPending) {
                    Audio491182.this.playTrack(0);
                    Audio491182.this.autoPlayPending = false;
                }
            }

            // Indicators are refreshed here because the getters may now fall back to the service's
            // modes when the preferences yield nothing.
            Audio491182.this.updateShuffleIndicator(Audio491182.this.getShuffleMode());
            Audio491182.this.updateRepeatIndicator(Audio491182.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio491182.this.serviceBound = false;
        }
    };
    /**
     * Set in cacheServiceConnection and cleared in onStop; PlaylistSyncTask and the context-menu
     * handlers read it, and fall back to intents sent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio491182.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio491182.this.cacheServiceBound = true;
            // The shared cache file is set and mergeAndDelete is called with the per-screen file
            // name before the sync task starts, so the task reads cache records only after both
            // calls.
            Audio491182.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio491182.this.audioCacheService.mergeAndDelete("Audio491182_cache.dat");
            // A fresh task each connection, since an AsyncTask runs only once; it keeps a
            // reference to this activity through its activity field.
            Audio491182.this.syncTask = new PlaylistSyncTask();
            Audio491182.this.syncTask.activity = Audio491182.this;
            Audio491182.this.syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache-service reference is not cleared here; onStop clears it.
            Audio491182.this.cacheServiceBound = false;
            Audio491182.this.cacheServiceApi = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Toggles the current time label to make it blink while paused.
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (Audio491182.this.currentTimeView != null) {
                // Each tick flips the visibility, so the label shows and hides on alternate ticks
                // for as long as the handler runs.
                if (Audio491182.this.progressBlinkOn) {
                    Audio491182.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio491182.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio491182.this.progressBlinkOn = !Audio491182.this.progressBlinkOn;
            }

        }
    });
    /**
     * Both buttons of the rationale dialog share this listener: BUTTON_POSITIVE for OK and
     * BUTTON_NEGATIVE for Cancel. OK asks for the permission again with the stored group as
     * request code; anything else drops the pending request.
     */
    private DialogInterface.OnClickListener oclPermission = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio491182.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
            }

        }
    };
    /**
     * Back or a touch outside the rationale dialog drops the pending sound request just as Cancel
     * does.
     */
    private DialogInterface.OnCancelListener oclPermissionCancel = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    };
    /**
     * OK opens the system screen that grants this package permission to modify system settings,
     * with request code 50; onActivityResult checks the permission again when the user returns.
     */
    private DialogInterface.OnClickListener oclWriteSettings = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ixvenia.gade.mp3offline"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
            }

        }
    };
    /**
     * Dismissing the write-settings dialog without a button drops the pending request.
     */
    private DialogInterface.OnCancelListener oclWriteSettingsCancel = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    };
    /**
     * Cancelling the progress dialog stops the fetch and clears pendingItem, so a later recreate
     * does not start it again, then removes dialog 3 so the next request builds a new one.
     */
    private DialogInterface.OnCancelListener oclCancelMetadata = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            if (Audio491182.this.metadataTask != null) {
                Audio491182.this.metadataTask.cancel(true);
                Audio491182.this.metadataTask = null;
                Audio491182.this.pendingItem = null;
                Audio491182.this.removeDialog(3);
            }

        }
    };
    /**
     * Refreshes the seek bar and current-time label from the service and posts itself again 1000
     * ms later, but only while the service is playing, so the chain ends by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio491182.this.audioService != null) {
                if (Audio491182.this.seekBar != null) {
                    int currentPosition = Audio491182.this.audioService.getPosition();
                    // The service reports -1 when it has no position; the label then reads 0:00.
                    if (currentPosition != -1) {
                        Audio491182.this.seekBar.setProgress(currentPosition);
                        Audio491182.this.setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        Audio491182.this.seekBar.setProgress(currentPosition);
                        Audio491182.this.setCurrentTime("0:00");
                    }

                    if (Audio491182.this.audioService.isPlaying()) {
                        Audio491182.this.seekBar.postDelayed(Audio491182.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Scroll offset of the track-info scroll view; saved only while dialog 2 is showing, and
     * applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the contents of track-info dialog 2; applyMetadata fills them and the
     * bundle carries them over a recreate so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is up; saved as "GettingTrackInfo", and a
     * restored value makes onCreate pass 0 as the playlist's maximum age.
     */
    AudioItem pendingItem;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is open; both the OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    private CacheServiceApi cacheServiceApi;

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio491182_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Wires the control buttons to onClick, restores dialog and refresh state from the bundle, and
     * reads the auto-play extra. It then builds the playlist from resource arrays or asks the
     * playlist manager to load an expandable one. When the manager is already loading or
     * expanding, nothing new is started and only the spinner is resumed; the result arrives
     * through PlaylistManagerReceiver once onStart has registered it.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio491182_activity_title);


        // The transport controls live in a stub; if inflation yields nothing, the stub is hidden
        // so it takes no space.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id declared on its own
            // root, and R.id.music_controls is looked up later in onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayButtons toggles them often; the
        // other buttons only need their click listener. Every click goes to onClick, which
        // dispatches on the view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler view, because it is used without a null check here
        // and in many later paths.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean gettingTrackInfo = false;
        // The label index is resolved once and kept for the life of the instance.
        if (this.labelIndex == -1) {
            this.labelIndex = TrackLabels.getLabelIndex(this);
        }
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = bundle.getString("LastBad7Html");
            // A non-null parcel means dialog 3 was fetching when the old instance was saved;
            // onPrepareDialog starts the fetch again from this item.
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            // The saved title is shown at once, before the service connects and offers its own
            // text.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
        }

        Intent extractedIntent = this.getIntent();
        if (extractedIntent != null) {
            // The extra is read on every creation, including a recreate, so a restored screen can
            // auto-play again.
            this.autoPlayTrack = extractedIntent.getIntExtra("AutoPlayTrack", -1);
        }

        this.autoPlayPending = false;
        // A normal start accepts a saved playlist up to a day old; a
        // recreate that is showing or fetching track info passes 0 as the maximum age.
        long maxAgeMs = !this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
        if (!Audio491182_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable inspects the track type and file arrays; an expandable list goes to the
            // manager service asynchronously, while any other list is built here at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio491182_track_types, R.array.Audio491182_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(maxAgeMs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same playlist id.
                builder.id = "Audio491182/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio491182_track_files, R.array.Audio491182_track_titles, R.array.Audio491182_track_descriptions, R.array.Audio491182_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                // The synchronously built playlist is given to the adapter right away; no manager
                // broadcast follows for this case.
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On a recreate the bundle already holds playlistExpandable and needRefreshAction, so
            // they are computed again only on a fresh start.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio491182_track_types, R.array.Audio491182_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio491182_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A banner is loaded into contentAdLayout here and again in onDelayedAdLoad.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The current rotation is recorded when the screen is created.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the primary colour from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * A color of -1 takes the primary colour from the toolbar theme and keeps the current value
     * when no theme resolves; any other value is used directly. The secondary colour is derived
     * from the theme and the primary, or equals the primary without a theme. Indicators get the
     * secondary here, and updateShuffleIndicator and updateRepeatIndicator tint them again by
     * mode.
     */
    private void applyToolbarColors(int color) {

        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyledTheme(this, themeResId));
            }
        } else {
            this.primaryColor = color;
        }

        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyledTheme(this, toolbarTheme), this.primaryColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the text colour is always passed on
     * to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    /**
     * The audio-service bind is guarded by serviceBound and serviceBinding so a second onStart
     * does not bind twice, whereas the cache service is bound on every start and unbound on every
     * stop, which keeps those calls paired. Each receiver is created only when its field is null,
     * which matches onStop clearing the fields after unregistering.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.ixvenia.gade.mp3offline.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        this.bindService(new Intent("com.ixvenia.gade.mp3offline.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (this.audioServiceReceiver == null) {
            // The service's state, title, position, track and error broadcasts all go to
            // AudioServiceReceiver, which ignores them unless this screen's playlist is the one
            // playing.
            IntentFilter audioFilter = new IntentFilter("com.ixvenia.gade.mp3offline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixvenia.gade.mp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixvenia.gade.mp3offline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixvenia.gade.mp3offline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixvenia.gade.mp3offline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            // Results of SetRingtoneService, started by setAsSound.
            IntentFilter ringtoneFilter = new IntentFilter("com.ixvenia.gade.mp3offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixvenia.gade.mp3offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // All five manager results go to one receiver; PLAYLIST_SAVED is registered but its
            // receiver takes no action for it.
            IntentFilter playlistFilter = new IntentFilter("com.ixvenia.gade.mp3offline.Audio491182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixvenia.gade.mp3offline.Audio491182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixvenia.gade.mp3offline.Audio491182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixvenia.gade.mp3offline.Audio491182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixvenia.gade.mp3offline.Audio491182.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        // Binding is asynchronous, so audioService is usually still null here and the controls
        // show the no-track state until onServiceConnected calls this again.
        this.updatePlayerUi();
    }

    /**
     * Only expandable playlists are refreshed on return. The status the manager last recorded
     * decides the step: EXPANDED starts a new expansion, SAVED reloads with a one-day age limit,
     * and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus loadStatus = Audio491182_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * The scroll position and playlist state are written on every pause, so restoreListPosition
     * has a recent value whether or not the screen comes back.
     */
    @Override
    public void onPause() {

        super.onPause();

        this.saveListPosition();

        this.configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds both services and unregisters the three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio491182_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // A bind still pending is unbound too, so its connection does not outlive the screen.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The cache connection is unbound on every stop because onStart binds it on every start.
        this.unbindService(this.cacheServiceConnection); this.cacheServiceBound = false; this.audioCacheService = null;

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping these views makes the next updatePlayerUi look them up again; a null title view
        // also makes it take the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * Cancels a fetch still running; onSaveInstanceState has already stored pendingItem for a
     * recreate, so clearing it here does not lose that state.
     */
    @Override
    public void onDestroy() {

        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read in onCreate. GettingTrackInfo is written only while a fetch
     * is pending, and the scroll offset only while dialog 2 is open with its scroll view present.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Gives the manager an empty playlist with this screen's id and current modes through
     * setCurrentPlaylist, then starts EXPAND with the four resource-array ids, the file name and
     * SAVE_AFTER_EXPANDING true. The spinner started here is stopped by PLAYLIST_EXPANDED, or by
     * an ERROR broadcast whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixvenia.gade.mp3offline.Audio491182.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio491182_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio491182/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio491182_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491182_track_files);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491182_track_titles);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491182_track_descriptions);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491182_track_types);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME", "Audio491182_playlist.json");
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity as both item and context-menu listener,
     * and otherwise swaps the playlist into the existing one. It then restores the saved scroll
     * position and handles any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio491182));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            // Auto-play starts a track only when the service is stopped, or paused on a different
            // playlist. A service that is playing, or is paused on this same list, is left as it
            // is, so returning to the screen does not restart the track.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }

            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            this.playTrack(position);
        }
    }

    /**
     * Marks the index as current, then, when the adapter has an item there and the service exists,
     * gives the service this playlist and sends the play action with TRACK_INDEX through
     * startService. With no service, the index still moves but nothing is sent.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setPlayOnReady(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixvenia.gade.mp3offline.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes updatePlayerUi take the new track's title from
            // the service.
            this.trackTitleView = null;
            // If the binding was lost, the play intent is also used to bind again, and
            // onServiceConnected refreshes the UI; otherwise the refresh happens here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }

        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
     * getPreferences file that stores the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ixvenia.gade.mp3offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the preferences in
     * turn; commit writes synchronously, so getRepeatMode reads the new value at once. A null or
     * empty message shows no toast.
     */
    private void applyRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Turning shuffle on shuffles the local playlist and redraws the rows. The service playlist
     * gets the new mode and is shuffled separately only when there is no local playlist or it is
     * not sameTracksAs the local one. Switching to SEQUENTIAL only changes the mode fields;
     * nothing is reordered here.
     */
    private void applyShuffleMode(ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                // Rows redraw in the new order; the current row keeps its mark.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !audioServicePlaylist.sameTracksAs(this.playlist))) {
                audioServicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * The preference comes first. Because loadRepeatModePref supplies OFF for a missing key, the
     * playlist, service and OFF fallbacks are reached only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = this.loadRepeatModePref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL; the
     * later steps are reached only when getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = this.loadShuffleModePref();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Enum valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private RepeatMode loadRepeatModePref() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Enum valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private ShuffleMode loadShuffleModePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * getPreferences is the activity's own private preference file, separate from getPrefs.
     * listIndex is written by saveListPosition.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }

    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a playlist exists, in the activity's own preference file; commit writes synchronously.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION: no row is fully visible, as with an empty list or a row taller than the
            // screen; position 0 is stored instead.
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences audioPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if (audioPrefs != null) {
                SharedPreferences.Editor edit = audioPrefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * The share and refresh entries are removed when they are not wanted.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionAllowed) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts now that the item can be found.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens, checking the submenu entry that matches the current mode.
     * Shuffle maps SEQUENTIAL to "off" and anything else to "on"; repeat maps ONE_TRACK to
     * "single", ALL_TRACKS to "all" and anything else to "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                RepeatMode currentRepeatMode = this.getRepeatMode();
                int checkedId;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                }

                MenuItem item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not consumed here fall through to the base class. The shuffle entries report false
     * after applying their mode, and the repeat entries report false when there is no playlist, in
     * which case the mode is not changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean itemConsumed;
        switch (menuItem.getItemId()) {
            // This entry only shows the no_current_track message; it never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemConsumed = true;
                break;
            case R.id.share:
                // Share text is chosen in this order: the service's current title (unless it
                // equals the no_track placeholder) plus its uri, then the local current item, then
                // the app name.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }

                // For example, with no service and no current index, the text becomes listening_to
                // applied to the TrackLabels label.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.labelIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                itemConsumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // return to the same row when the expanded list arrives.
                this.saveListPosition();
                this.expandPlaylist();

                itemConsumed = true;
                break;
            case R.id.shuffle_mode_off:
                this.applyShuffleMode(ShuffleMode.SEQUENTIAL, null);
                itemConsumed = false;
                break;
            case R.id.shuffle_mode_on:
                this.applyShuffleMode(ShuffleMode.SHUFFLE, null);
                itemConsumed = false;
                break;
            case R.id.repeat_mode_off:
                itemConsumed = this.playlist != null;
                if (itemConsumed) {
                    this.applyRepeatMode(RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                itemConsumed = this.playlist != null;
                if (itemConsumed) {
                    this.applyRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                itemConsumed = this.playlist != null;
                if (itemConsumed) {
                    this.applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Sent through startService rather than a direct call, matching the other
                    // transport commands.
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                itemConsumed = true;
                break;
            default:
                itemConsumed = false;
                break;
        }

        return itemConsumed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only when the service is bound and its playlist matches this screen's; the seek bar,
     * the transport buttons, the receivers and the context menu all use this test so playback from
     * another list is not shown as this list's.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Each entry's group id encodes the action and its item id the track position, and
     * onContextItemSelected dispatches on both. Example: on the current row while the service is
     * paused, the entries added are 15 (resume), 17 (stop) and 18 (restart), but not 14 or 16. On
     * another row, 14 (play) is added, and 18 only when the cache service tracks that URI.
     */
    @Override
    public final void buildTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony; a device reporting PHONE_TYPE_NONE does
                // not get it.
                if (this.ringtoneAllowed && this.isPhoneCapable()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (this.notificationSoundAllowed) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmSoundAllowed) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareAllowed) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                if (audioItem != null) {
                    // Without a bound cache service the status stays null, so the cancel-download
                    // entry is not offered.
                    Status cacheStatus = this.audioCacheService != null ? this.audioCacheService.getCacheItem(audioItem.uri).status : null;
                    boolean currentRow = this.isPlayingPlaylist() && this.playlist.isCurrentIndex(position);
                    // Live streams cannot be downloaded, so the two download entries appear only
                    // for downloadable items that are not live.
                    if (audioItem.isDownloadable() && !audioItem.sourceType.isLive()) {
                        contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                    if (cacheStatus == Status.QUEUED || cacheStatus == Status.DOWNLOADING) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (this.audioService != null) {
                        if (!currentRow || this.audioService.isStopped()) {
                            contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                        } else if (this.audioService.isPaused()) {
                            contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
                        }
                        if (currentRow && this.audioService.isPlaying()) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (currentRow && !this.audioService.isStopped()) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (currentRow || this.audioCacheService != null && this.audioCacheService.isTracked(audioItem.uri)) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
                        }
                    }
                    if (this.audioCacheService != null && this.audioCacheService.isCached(audioItem.uri)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_file);
                    }
                }

            }
        }
    }

    /**
     * An item id of -1 carries no track position and goes straight to the base class. Every group
     * listed here returns true even when its checks do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean itemHandled = true;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                // For groups 1 to 3, write-settings access is checked first (always granted before
                // Android M); only then is the storage permission requested, so both steps must
                // succeed before setAsSound runs.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                        } else {
                            this.requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                        } else {
                            this.requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                        } else {
                            this.requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = this.describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.labelIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Showing dialog 3 starts the fetch, because onPrepareDialog begins it from
                // pendingItem.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads the item and plays it when done. The play intent carries the track
                // index, playlist id, manager prefix, optional title and a PendingIntent that
                // loads the saved playlist. Each PendingIntent gets its own RequestCodes.next()
                // value, because PendingIntents for the same component and action with equal
                // request codes are treated as one, and with flags 0 an existing one keeps its old
                // extras.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isLive()) {
                            int serviceIntentRequest = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixvenia.gade.mp3offline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixvenia.gade.mp3offline.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio491182_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixvenia.gade.mp3offline.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio491182_PlaylistManager.createLoadIntent(this, "Audio491182_playlist.json");
                            playIntent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, serviceIntentRequest, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the same URI and autoplay PendingIntent to the
                                // service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixvenia.gade.mp3offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixvenia.gade.mp3offline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixvenia.gade.mp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // A plain download with AUTOPLAY false; it follows the same direct-call or intent
                // route as the group above.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.sourceType.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.ixvenia.gade.mp3offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixvenia.gade.mp3offline.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null) {
                        if (this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Play and resume both call playTrack, so resuming sends the play action with the
                // row's index rather than a separate resume command.
                case 14:
                    this.playTrack(itemId);
                    break;
                case 15:
                    this.playTrack(itemId);
                    break;
                // The row is checked again against the service, because the menu may have been
                // built before playback moved on; a pause is sent only for the current row of the
                // playing list.
                case 16:
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            boolean doAction = this.playlist.matches(this.audioService.getPlaylist());
                            if (doAction && this.playlist.isCurrentIndex(itemId)) {
                                doAction = true;
                            } else {
                                doAction = false;
                            }

                            if (doAction) {
                                this.audioService.startPosition = 0;
                                this.audioService.setPlayOnReady(false);
                                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            boolean doAction = this.playlist.matches(this.audioService.getPlaylist());
                            if (doAction && this.playlist.isCurrentIndex(itemId)) {
                                doAction = true;
                            } else {
                                doAction = false;
                            }

                            if (doAction) {
                                this.audioService.startPosition = 0;
                                this.audioService.setPlayOnReady(false);
                                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(stopIntent);
                            }
                        }
                    }
                    break;
                // On the current row of the playing list, the service seeks to 0 and the stored
                // progress is cleared. On any other row only the stored progress is cleared, which
                // needs the cache service. Rows redraw only when one of these ran.
                case 18:
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            boolean doAction = this.playlist.matches(this.audioService.getPlaylist());
                            if (doAction && this.playlist.isCurrentIndex(itemId)) {
                                doAction = true;
                            } else {
                                doAction = false;
                            }

                            boolean adapterUpdated = false;
                            if (doAction) {
                                this.audioService.startPosition = 0;
                                this.audioService.setPlayOnReady(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                }

                                adapterUpdated = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                                adapterUpdated = true;
                            }

                            if (adapterUpdated) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the cached copy directly when the cache service is bound, otherwise
                // through a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ixvenia.gade.mp3offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixvenia.gade.mp3offline.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return itemHandled;
        }
    }

    /**
     * The stored values are pendingRequestCode = menu group (1–3) and pendingTrackIndex = track
     * position; they carry the request across the asynchronous permission steps. The group also
     * serves as the permission request code. When the permission is already held, the sound is set
     * at once and both values are cleared.
     */
    private void requestStoragePermission(int menuGroup, int itemId) {
        this.pendingRequestCode = menuGroup;
        this.pendingTrackIndex = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showPermissionDialog(message, this.oclPermission, this.oclPermissionCancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
            }
        } else {
            switch (menuGroup) {
                case 1:
                    this.setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(itemId, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which value; the cancel
     * listener covers Back and touches outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1–3 are the menu groups passed in requestStoragePermission, and the track
     * position comes from pendingTrackIndex. An empty grantResults, which happens when the
     * request is interrupted, counts as a denial. Both pending values are cleared whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Stores the request and explains why the setting is needed. OK leads to the system settings
     * screen, and onActivityResult continues the request when the user returns.
     */
    private void requestWriteSettings(int menuGroup, int itemId) {
        this.pendingRequestCode = menuGroup;
        this.pendingTrackIndex = itemId;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(message, this.oclWriteSettings, this.oclWriteSettingsCancel);
    }

    /**
     * Before Android M (API 23) apps could modify system settings without asking, so this returns
     * true; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Clears the fetch state at once, then posts the dialog change to uiHandler, so it runs on the
     * thread that built the activity, whichever thread calls this. The scroll offset is reset so a
     * new track's info opens at the top.
     */
    void onMetadataLoaded(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio491182.this.removeDialog(3);
                    Audio491182.this.applyMetadata(item, info);
                    Audio491182.this.trackInfoScrollY = 0;
                    Audio491182.this.showingTrackInfo = true;
                    Audio491182.this.showDialog(2);
                    Audio491182.this.isDifferentFromLastBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * True only for a non-null URI that differs from lastBad7Html. For example, with lastBad7Html
     * "a", URI "a" gives false and URI "b" gives true; a null URI gives false.
     */
    private boolean isDifferentFromLastBadHtml(String uri) {
        boolean newUri = false;
        if (uri != null) {
            if (uri.equals(this.lastBad7Html)) {
                newUri = false;
            } else {
                newUri = true;
            }
        }

        return newUri;
    }

    /**
     * Managed dialogs: each id is built once and reused by showDialog until removeDialog drops it.
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is an
     * indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio491182.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio491182.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(this.oclCancelMetadata);
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    /**
     * Runs on each showing. For dialog 2 it fills the rows from the trackInfo fields; for dialog 3
     * it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Each optional row has a heading, a divider line and a text view. All three are
                // shown when the value is non-empty and all three are hidden otherwise, so no
                // empty heading is left. Album, year, stream info and description follow the same
                // pattern.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The album row follows the same show-or-hide rule; applyMetadata always sets it
                // to empty, so it is hidden after a fetch.
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // The year row follows the same rule and is likewise hidden after a fetch.
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // The stream-info row is filled only when applyMetadata received non-empty info
                // for a live item.
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; without that, scrollTo could run before there is anything to
                        // scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio491182.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Showing dialog 3 starts the fetch. Live items query stream info only when
            // isDifferentFromLastBadHtml is true. Other items are read from the APK assets when
            // isAsset() is true, and through ContentInfoTask otherwise.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.sourceType.isLive()) {
                    if (this.isDifferentFromLastBadHtml(item.uri)) {
                        // The listener and task are created for live items; the listener receives
                        // this activity and the item.
                        StreamInfoTask.ResultListener callback = new Audio491182_TrackInfoResultListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        // For a URI equal to lastBad7Html, the dialog is filled at once with empty
                        // info, so it shows only the title and description.
                        this.onMetadataLoaded(item, ShoutcastInfo.empty());
                    }
                } else {
                    InfoCallback callback = new Audio491182_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.metadataTask = task;

                        try {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder: uri "a.mp3" in
                            // folder "audio" opens "audio/a.mp3". A null or empty folder, or no
                            // playlist yet in a dialog restored before the list is back, uses the
                            // uri as it is.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            // openFd throws an IOException for a missing asset and for one stored
                            // compressed in the APK; both cases take the fallback below.
                            AssetFileDescriptor assetFd = this.getAssets().openFd(assetPath);
                            task.execute(assetFd);
                        } catch (IOException e) {
                            // On failure the fetch state is cleared before the fallback runnable
                            // is posted, so a later recreate does not retry the open.
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Audio491182_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read through ContentInfoTask
                        // using their URI.
                        ContentInfoTask infoTask = new ContentInfoTask(callback);
                        this.metadataTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                }
            } else {
                // With no pendingItem there is nothing to fetch, for example after a cancel before
                // a recreate, so the progress dialog is removed with an error toast.
                this.uiHandler.post(new Audio491182_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen. Its result code is ignored and
     * the permission is checked again; on success the stored request moves on to the
     * storage-permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager telephonyService = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyService != null && telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            capable = false;
        } else {
            capable = true;
        }

        return capable;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony unless the type is not a ringtone. Then it starts SetRingtoneService with the
     * item, folder and type. For example, on a device without telephony, a ringtone request shows
     * unable_to_set_ringtone_on_wifi, while notification and alarm requests proceed.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                }

                if (audioItem != null) {
                    if (audioItem.sourceType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (this.isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.ixvenia.gade.mp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.ixvenia.gade.mp3offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.ixvenia.gade.mp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used by setAsSound to display names; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneTypeValue) {
        String soundTypeName = null;
        switch (ringtoneTypeValue) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneTypeValue);
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = this.getString(R.string.alarm_sound);
        }

        return soundTypeName;
    }

    /**
     * MEDIA_MOUNTED means mounted with read and write access; a read-only mount reports a
     * different state and fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Examples with title "T": album "A", artist "B" and year "Y" give "T (A, B, Y)". Only a year
     * gives "T (Y)"; none of them gives "T". When hasShareableUrl() is true, the uri is appended after a
     * space. With no title, the uri is used alone. Any text is then wrapped in listening_to; with
     * neither title nor uri it stays empty, so the caller falls back to the label.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description = description + album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                        }

                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasArtist) {
                        description = description + artist;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }

                    description = description + ")";
                } else {
                    description = title;
                }

                if (item.hasShareableUrl()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }

                    description = description + item.uri;
                }
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        if (description.length() > 0) {
            description = this.getString(R.string.listening_to, description);
        }
        return description;
    }

    /**
     * Dispatches on the clicked view's id. Play hands the service this playlist and the current
     * index (0 with no playlist). Previous and next go to the service only while it plays this
     * list; otherwise they move the local current index and redraw, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Unlike playTrack, this path does not reset play-on-ready before sending the
                    // play action.
                    intent.putExtra("com.ixvenia.gade.mp3offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixvenia.gade.mp3offline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                String message;
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (id == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        message = this.getString(R.string.audio_shuffle_is_on);
                        this.applyShuffleMode(ShuffleMode.SHUFFLE, message);
                    } else {
                        message = this.getString(R.string.audio_shuffle_is_off);
                        this.applyShuffleMode(ShuffleMode.SEQUENTIAL, message);
                    }
                } else if (id == R.id.indicator_repeat) {
                    // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                    // OFF, with a toast for each step.
                    RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            message = this.getString(R.string.repeating_current_song);
                            this.applyRepeatMode(RepeatMode.ONE_TRACK, message);
                            break;
                        case ONE_TRACK:
                            message = this.getString(R.string.repeating_all_songs);
                            this.applyRepeatMode(RepeatMode.ALL_TRACKS, message);
                            break;
                        case ALL_TRACKS:
                            message = this.getString(R.string.repeat_is_off);
                            this.applyRepeatMode(RepeatMode.OFF, message);
                    }
                }
            }

        }
    }

    /**
     * Expands the refresh item's action view when the menu already exists; otherwise it records
     * the request so onCreateOptionsMenu can start the spinner.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * The request flag is cleared even without a menu item, so a spinner stopped before the menu
     * is built never starts.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears it. While this playlist is
     * playing, the bar is enabled, its maximum is the duration, its position and time labels are
     * filled, and progressUpdater is scheduled when audio is playing. Otherwise all controls
     * return to the no-track state and the rows redraw.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service when no title view is cached, no text is
                    // recorded yet, or the placeholder is showing, so a title already set by a
                    // broadcast is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentPosition = this.audioService.getPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormat.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is installed on each call. Only user drags act: they seek the
                // service when this list is playing, and the time label follows the thumb either
                // way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio491182.this.isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }

                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Asks the manager to read the saved playlist file, accepting it only within maxAge
     * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixvenia.gade.mp3offline.Audio491182.PlaylistManager.action.LOAD", null, this, Audio491182_PlaylistManager.class);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME", "Audio491182_playlist.json");
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The playlist object goes to the manager through the static setCurrentPlaylist; only the file
     * name travels in the intent extras.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixvenia.gade.mp3offline.Audio491182.PlaylistManager.action.SAVE", null, this, Audio491182_PlaylistManager.class);
        intent.putExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.FILENAME", "Audio491182_playlist.json");
        Audio491182_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Pause is shown only when playing and this list is the service's; otherwise play is shown, so
     * exactly one of the two buttons is visible whenever both exist.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                // Shuffle-on keeps the current drawable and tints it with the primary colour; the
                // other modes reset the drawable and use the secondary colour.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    Drawable shuffleDrawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleDrawable);
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleDrawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleDrawable);
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and ONE_TRACK use the primary tint,
     * and OFF uses the secondary tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    Drawable repeatDrawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatDrawable);
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatDrawable = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeatDrawable);
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatDrawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatDrawable);
                    // The next setColorFilter call replaces this filter, so the icon ends up
                    // tinted with primaryColor.
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable defaultDrawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(defaultDrawable);
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * One Toast is reused, so quick repeated taps replace the text shown instead of queueing a
     * toast for each tap.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The view is found once and cached; setting the text is skipped when the layout has no such
     * view.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the bundle
     * and the placeholder checks.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * The label is forced visible so a blink stopped on a hidden tick does not leave the time
     * hidden; nothing happens while the label view is not yet known.
     */
    private void stopBlink() {
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    private void startBlink() {
        if (this.blinkHandler != null) {
            this.blinkHandler.start();
        }

    }

    /**
     * The file name is resolved inside the cache service's directory; a null or empty name, or no
     * bound service, gives false.
     */
    private boolean isCachedFile(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && (new File(this.audioCacheService.getCacheDirectory(), path)).exists();
    }

    /**
     * With real info, the title becomes the item title, a blank line and the song title; for
     * example "Radio" and "Tune" give "Radio", a blank line, then "Tune". The stream-info row then
     * lists status, listeners, peak, maximum and bitrate, one per line. Without info only the
     * title is used. Artist, album and year are always cleared, so those rows stay hidden.
     */
    private void applyMetadata(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            this.trackInfoShoutcast = this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator + this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator + this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator + this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Finds the seek bar if needed, then sets it and the current-time label back to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Only runs with a service and a new playlist. Both callers have already stored newPlaylist in
     * this.playlist before the isSameAs check. When the service playlist differs but matches the
     * new one, the current index is carried over: the service's index if its item is the track
     * actually playing, otherwise the playing item's position found by item and then by URI. A
     * non-matching service playlist returns early and keeps its own list.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetCounter();
                if (!servicePlaylist.isSameAs(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied onto the new list whenever the service
                // held a playlist.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; neither branch takes any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixvenia.gade.mp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixvenia.gade.mp3offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Computes isListPlaying before the local playlist is replaced: it is true when the service
     * exists and either has no playlist or is playing the old local one. LOADED adopts the
     * manager's playlist with the user's modes, syncs it, saves it back, returns it to the service
     * when isListPlaying is true, and refreshes the controls. EXPANDED does the same without
     * saving or refreshing the controls, then stops the spinner. NOT_LOADED falls back to
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            boolean isListPlaying;
            Playlist playlist;
            if ("com.ixvenia.gade.mp3offline.Audio491182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                isListPlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio491182.this.playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                playlist = Audio491182_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio491182.this.playlist = playlist;
                    Audio491182.this.playlist.repeatMode = repeatMode;
                    Audio491182.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio491182.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isListPlaying) {
                        audioService.setPlaylist(Audio491182.this.playlist);
                        audioService.startPosition = 0;
                    }

                    Audio491182.this.updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        startBlink();
                    }
                }

            } else if ("com.ixvenia.gade.mp3offline.Audio491182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixvenia.gade.mp3offline.Audio491182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isListPlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio491182.this.playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                playlist = Audio491182_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio491182.this.playlist = playlist;
                    Audio491182.this.playlist.repeatMode = repeatMode;
                    Audio491182.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio491182.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isListPlaying) {
                        audioService.setPlaylist(Audio491182.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.ixvenia.gade.mp3offline.Audio491182.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws if the status string is not an enum name; only
                // ERROR_EXPANDING has an effect, stopping the spinner started by expandPlaylist.
                String extraValue = intent.getStringExtra("com.ixvenia.gade.mp3offline.PlaylistManager.extra.STATUS");
                if (extraValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extraValue);
                    switch (status) {
                        case ERROR_SAVING:
                        default:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless this screen's playlist is the service's, so another list's
     * playback does not move these controls. A state change updates the buttons, the blink and the
     * title, then redraws the rows. A position change moves the seek bar. New now-playing text
     * sets the title, and an error message replaces it. TRACK_CHANGED causes no change here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.ixvenia.gade.mp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.STATE");
                // valueOf throws if the state extra is not a PlaybackState name.
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        // After a stop a real title is blanked, but the no_track placeholder
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlink();
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                String errorText;
                if ("com.ixvenia.gade.mp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.ixvenia.gade.mp3offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormat.format(newPosition));
                    }

                } else if ("com.ixvenia.gade.mp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    errorText = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.NOW_PLAYING_TEXT");
                    if (errorText == null || errorText.length() == 0) {
                        errorText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        errorText = "";
                    }

                    setTrackTitle(errorText);
                } else if (!"com.ixvenia.gade.mp3offline.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.ixvenia.gade.mp3offline.broadcast.ERROR".equals(action)) {
                        errorText = intent.getStringExtra("com.ixvenia.gade.mp3offline.extra.ERROR_MESSAGE");
                        if (errorText != null) {
                            setTrackTitle(errorText);
                        }
                    }

                }
            }
        }

    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with what the
     * service is playing, off the UI thread. The activity field must be set before execute,
     * because every step reads through it.
     */
    final class PlaylistSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio491182 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows redraw only when the task ran to completion and reported a change.
            if (!isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        /**
         * Checks every tracked item. A cached flag is cleared when caching is unavailable or the
         * file is missing. A DOWNLOADED item without the flag gets it when the file exists, and
         * otherwise drops back to NONE. With a service, QUEUED items are requeued when
         * auto-download is on, and a PLAYING or STREAMING mark on any row other than the current
         * one becomes STOPPED. The loop stops early once the task is cancelled.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean keepCached = CachePolicy.isCacheAvailable();
                boolean autoRequeue = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isActivePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When this list is not the active one, AudioItem.empty() is used as the
                    // current item.
                    AudioItem currentItem = isActivePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(keepCached && this.activity.isCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (keepCached && this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                // The status tested here was read before the file checks above, so
                                // an item just reset to NONE is still judged by its old status.
                                CacheItem.Status status = cacheItem.status;
                                if (autoRequeue && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.sourceType.isLive()) {
                                        this.activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isActivePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item of the active list is marked STREAMING, PLAYING or
                            // PAUSED to match the service; when the service is neither playing nor
                            // paused, the row is left unchanged and no change is reported for it.
                            if (isActivePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback marks are left as they
                    // are.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (keepCached && this.activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepCached && this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

    }
}
