/*
 * Robolectric tests that open Audio491170 from its launcher intent in a new ScreenHarness and wait
 * for its seven rows before each test. Helpers find rows, open a row's context menu, pick an item
 * by its group and click views and options, and they pump the harness after each action so that
 * services and tasks can answer. Assertions then read the harness's audio and cache services and
 * the screen's views, toasts and dialogs. Tests that restart or recreate the screen read screen
 * from the controller again.
 */
package com.ixvenia.gade.mp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The first screen, started from its launcher entry, exercising each of its features. */
@RunWith(RobolectricTestRunner.class)
public class Audio491170Test {

    /**
     * Context menu group ids that the tests pick; they must equal the groups the screen gives its
     * menu items.
     */
    private static final int TRACK_INFO = Menu.FIRST + 5;
    private static final int RINGTONE = Menu.FIRST;
    private static final int SHARE = Menu.FIRST + 3;
    private static final int DOWNLOAD_AND_PLAY = Menu.FIRST + 10;
    private static final int DOWNLOAD = Menu.FIRST + 11;
    private static final int CANCEL = Menu.FIRST + 12;
    private static final int PAUSE = Menu.FIRST + 15;
    private static final int DELETE = Menu.FIRST + 18;
    /** Rows: 0, 1 assets, 2 a web file, 3 the live stream, 4..6 the podcast feed's episodes. */
    private static final String WEB_URI = ScreenHarness.BASE_URL + "/files/tone_b.wav";

    private ScreenHarness h;
    private ActivityController<Audio491170> controller;
    private Audio491170 screen;

    @Before
    public void start() throws Exception {
        // A new harness for each test; close tears it down afterwards.
        h = new ScreenHarness();
        open(ScreenHarness.launcherIntent(Audio491170.class.getName()));
    }

    @After
    public void close() {
        h.close();
    }

    private void open(Intent intent) {
        controller = h.launch(Audio491170.class, intent);
        screen = controller.get();
        // Seven rows means the four playlist tracks and the three episodes of the expanded feed
        // have all arrived.
        assertTrue("list shown", h.pumpUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 7, 10000));
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String rowTitle(int position) {
        return ((TextView) ScreenHarness.row(list(), position).findViewById(R.id.row_title)).getText().toString();
    }

    private ContextMenuBuilder menuOf(int position) {
        return ScreenHarness.contextMenu(screen, ScreenHarness.row(list(), position));
    }

    private void pick(int position, int group) {
        // pick must report success, then one pump lets the screen act on it.
        assertTrue(ScreenHarness.pick(screen, menuOf(position), group));
        h.pump();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        h.pump();
    }

    private void option(int id) {
        shadowOf(screen).clickMenuItem(id);
        h.pump();
    }

    private Menu optionsMenu() {
        // The options menu lives in the support action bar's Toolbar, so checked and expanded
        // states are read there.
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void tapAndPlay(int position) {
        ScreenHarness.row(list(), position).performClick();
        // Waits until the audio service actually plays, not just until the tap has been handled.
        assertTrue(h.pumpUntil(() -> h.audioService.isPlaying(), 5000));
    }

    private String sharedText() {
        // Consumes the next started activity, so two shares in one test read two separate intents.
        Intent sent = shadowOf(h.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTheTracksAndTheExpandedFeed() {
        assertEquals("Tones", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Tuning A", rowTitle(0));
        assertEquals("Tone Radio", rowTitle(3));
        assertEquals("tone_a", rowTitle(4));
        // The playlist manager has written its JSON file under the app's files folder by the time
        // the list shows.
        assertTrue("saved by the manager", new File(h.app.getFilesDir(), "Audio491170_playlist.json").exists());
        // Before any track plays, the bar shows No track.
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tapPlaysTheRowAndTheBarFollows() {
        tapAndPlay(1);
        assertEquals("High A", h.audioService.getCurrentItem().title);
        assertEquals("High A", text(R.id.track_title));
        // The total reads 0:30, while the seek bar's maximum is the exact duration in
        // milliseconds.
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(ScreenHarness.DURATION_MS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The current row's title carries the Playing mark from PlaylistAdapter, followed by a
        // space.
        assertEquals("\u25B6 High A", rowTitle(1));
    }

    @Test
    public void barButtonsAndSeekBarDriveThePlayer() {
        tapAndPlay(0);
        click(R.id.pause);
        assertTrue(h.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(h.audioService.isPlaying());
        click(R.id.next);
        // Next and previous each start a new track, so each waits for playback before the bar is
        // checked.
        assertTrue(h.pumpUntil(() -> h.audioService.isPlaying(), 5000));
        assertEquals("High A", text(R.id.track_title));
        click(R.id.prev);
        assertTrue(h.pumpUntil(() -> h.audioService.isPlaying(), 5000));
        assertEquals("Tuning A", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 12000 ms
        // shows as 0:12.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        h.pump();
        assertEquals(12000, h.audioService.getPosition());
        assertEquals("0:12", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossARestart() {
        click(R.id.indicator_repeat);
        // One tap on the repeat indicator selects repeating the current track and reports it in a
        // toast.
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audioService.getRepeatMode());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audioService.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audioService.getShuffleMode());
        // The row showing Middle E is tapped after the menu turns shuffle on, so playback starts
        // with shuffle active.
        ScreenHarness.rowShowing(list(), "Middle E", 2, () -> option(R.id.shuffle_mode_on)).performClick();
        assertTrue(h.pumpUntil(() -> h.audioService.isPlaying(), 5000));
        assertEquals("Middle E", h.audioService.getCurrentItem().title);

        // Destroying and relaunching checks that both modes survive a new activity.
        controller.pause().stop().destroy();
        open(ScreenHarness.launcherIntent(Audio491170.class.getName()));
        // Rebuilding the options menu makes its checked items reflect the restored modes.
        screen.invalidateOptionsMenu();
        h.pump();
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.audioService.getShuffleMode());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        tapAndPlay(2);
        option(R.id.share);
        assertEquals("Listening to Middle E " + WEB_URI, sharedText());

        pick(0, SHARE);
        assertEquals("Listening to Tuning A", sharedText());
    }

    @Test
    public void stopRefreshWithSpinnerAndGoToCurrentTrack() {
        tapAndPlay(0);
        option(R.id.stop);
        assertTrue(h.audioService.isStopped());
        // After stop, the bar's title is empty rather than No track.
        assertEquals("", text(R.id.track_title));

        // No pump yet, so the refresh is still running and its action view, the spinner, is
        // expanded.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue("spinner runs", optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        h.pump();
        // Once pumped, the refresh has finished, the spinner has collapsed and all seven rows are
        // back.
        assertFalse("spinner stops", optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(7, list().getAdapter().getItemCount());

        option(R.id.goto_current_track);
        // With playback stopped there is no current track to scroll to, so a toast is shown
        // instead.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    /** The asset's tags are looked up; this screen's dialog shows its title and description. */
    @Test
    public void trackInfoOfAnAsset() {
        pick(0, TRACK_INFO);
        // showingTrackInfo turns true once the tag lookup has finished and the dialog is up.
        assertTrue(h.pumpUntil(() -> screen.showingTrackInfo, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tuning A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Half a second of 440 Hz, bundled with the app",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertNull("lookup done", screen.pendingTrackItem);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() {
        pick(3, TRACK_INFO);
        // A live stream's info waits on the SHOUTcast status lookup, hence the longer limit.
        assertTrue(h.pumpUntil(() -> screen.showingTrackInfo, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // The status text starts with online and includes the bitrate from the status line.
        assertTrue(status, status.startsWith("Status: online"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith("Tone Radio"));
    }

    @Test
    public void setAsRingtoneOnceThePermissionsAreGranted() {
        // Both permissions are granted up front, so the pick goes straight to setting the
        // ringtone.
        canWriteSettings(true);
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        pick(0, RINGTONE);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void setAsRingtoneGoesThroughTheSettingsAndTheStorageRationale() {
        // Writing settings starts denied and the storage rationale is to be shown, so both dialogs
        // come up in turn.
        canWriteSettings(false);
        shadowOf(h.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        pick(1, RINGTONE);
        // Confirming the first dialog sends the user to this app's write-settings page and waits
        // for a result.
        okOn(screen.getString(R.string.write_settings_permission_request));
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.ixvenia.gade.mp3offline", settings.getDataString());

        canWriteSettings(true);
        // Write access is granted before the result comes back, as if the user had allowed it.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        h.pump();
        okOn(screen.getString(R.string.file_save_permission_request));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Storage is not granted yet, so no ringtone has been set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE));

        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The recorded request is answered with its own request code and a grant.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        h.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(h.app, RingtoneManager.TYPE_RINGTONE));
    }

    private void canWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid, which decides whether the app may
        // change system settings.
        shadowOf(h.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), h.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void okOn(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirms with the positive button and pumps so that the next step can run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.pump();
    }

    @Test
    public void downloadAndPlayFromARowPlaysTheDownloadedFile() {
        // Only the web file's row offers downloading; the assets and the live stream do not.
        List<Integer> groups = ScreenHarness.groups(menuOf(2));
        assertTrue(groups.containsAll(Arrays.asList(DOWNLOAD_AND_PLAY, DOWNLOAD)));
        assertFalse("assets are not downloaded", ScreenHarness.groups(menuOf(0)).contains(DOWNLOAD));
        assertFalse("live streams are not downloaded", ScreenHarness.groups(menuOf(3)).contains(DOWNLOAD));

        pick(2, DOWNLOAD_AND_PLAY);
        assertTrue(h.pumpUntil(() -> h.audioService.isPlaying(), 10000));
        assertEquals(WEB_URI, h.audioService.getCurrentItem().uri);
        // DOWNLOAD_AND_PLAY plays the cached copy rather than streaming from the network.
        assertFalse("plays the cached file", h.audioService.isStreaming());
        assertTrue(h.cacheService.isCached(WEB_URI));
        // Once it is playing and cached, the row offers pause and delete, and pause is offered
        // only on the current row.
        assertTrue(ScreenHarness.groups(menuOf(2)).containsAll(Arrays.asList(PAUSE, DELETE)));
        assertFalse("only the current row pauses", ScreenHarness.groups(menuOf(0)).contains(PAUSE));
    }

    @Test
    public void downloadCancelAndDeleteFromARowAndTheRowFollowsItsCacheStatus() {
        pick(2, DOWNLOAD);
        // After the download, the row offers delete but not cancel.
        assertTrue(h.pumpUntil(() -> h.cacheService.isCached(WEB_URI), 10000));
        String file = h.cacheService.getItemPath(WEB_URI);
        assertTrue(new File(file).exists());
        assertTrue(ScreenHarness.groups(menuOf(2)).contains(DELETE));
        assertFalse(ScreenHarness.groups(menuOf(2)).contains(CANCEL));

        pick(2, DELETE);
        // Deleting removes the file from storage as well as the cached flag.
        assertTrue(h.pumpUntil(() -> !h.cacheService.isCached(WEB_URI), 5000));
        assertFalse(new File(file).exists());
        assertFalse(ScreenHarness.groups(menuOf(2)).contains(DELETE));

        // Queued: the downloader has not taken the request yet when the row's cancel is picked.
        assertTrue(ScreenHarness.pick(screen, menuOf(2), DOWNLOAD));
        // The downloader service has been asked to start but, with no pump, has not run yet, so
        // the item stays QUEUED.
        assertEquals(FileDownloader.class.getName(), shadowOf(h.app).getNextStartedService().getComponent().getClassName());
        assertEquals(CacheItem.Status.QUEUED, h.cacheService.getCacheItem(WEB_URI).status);
        pick(2, CANCEL);
        // Cancelling a queued item marks it CANCELLED, and the row stops offering cancel.
        assertTrue(h.pumpUntil(() -> h.cacheService.getCacheItem(WEB_URI).status == CacheItem.Status.CANCELLED, 5000));
        assertFalse(ScreenHarness.groups(menuOf(2)).contains(CANCEL));
    }

    /** The sync task on connect drops the cached flag of a file that is gone from storage. */
    @Test
    public void syncOnConnectUncachesARowWhoseFileIsGone() {
        pick(2, DOWNLOAD);
        assertTrue(h.pumpUntil(() -> h.cacheService.isCached(WEB_URI), 10000));
        // The file is deleted without going through the cache service, so only the sync can notice
        // that it is gone.
        assertTrue(new File(h.cacheService.getItemPath(WEB_URI)).delete());

        controller.pause().stop();
        // Stopping and restarting reconnects the screen to the service, which runs the sync.
        controller.restart().start().resume();
        assertTrue(h.pumpUntil(() -> !h.cacheService.isCached(WEB_URI), 5000));
        assertFalse(ScreenHarness.groups(menuOf(2)).contains(DELETE));
    }

    @Test
    public void listPositionAndOpenTrackInfoAreKeptAcrossRecreation() {
        pick(3, TRACK_INFO);
        assertTrue(h.pumpUntil(() -> screen.showingTrackInfo, 10000));
        // Scrolls so that the first fully visible row is past 0, which gives recreation a position
        // to restore.
        list().scrollToPosition(6);
        h.pump();
        int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        // Recreation builds a new activity, so screen is read again from the controller.
        controller.recreate();
        screen = controller.get();
        h.pump();
        // After recreation, the first fully visible row and the track info dialog are the same as
        // before.
        assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertTrue(screen.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith("Tone Radio"));
    }

    /** Recreated while the asset's lookup runs, before the manager has handed the list back. */
    @Test
    public void assetLookupInProgressIsResumedAfterRecreation() {
        assertTrue(ScreenHarness.pick(screen, menuOf(0), TRACK_INFO));
        // There is no pump after the pick, so the lookup is still pending when the screen is
        // recreated.
        assertNotNull(screen.pendingTrackItem);

        controller.recreate();
        screen = controller.get();
        // Android restores the progress dialog here, before the list is back; Robolectric restores
        // no managed dialog, so the test shows it as the restore would.
        screen.showDialog(3);
        // The recreated screen finishes the pending lookup and shows the asset's info.
        assertTrue(h.pumpUntil(() -> screen.showingTrackInfo, 5000));
        assertEquals("Tuning A", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void autoPlayTrackPlaysItsRowOnce() {
        controller.pause().stop().destroy();
        // AutoPlayTrack 1 names the second row, High A.
        open(ScreenHarness.launcherIntent(Audio491170.class.getName()).putExtra("AutoPlayTrack", 1));
        assertTrue(h.pumpUntil(() -> h.audioService.isPlaying(), 5000));
        assertEquals("High A", h.audioService.getCurrentItem().title);

        option(R.id.stop);
        // A refresh after stop must not start the auto-played track again, which shows the extra
        // acts only once.
        option(R.id.refresh);
        assertTrue(h.audioService.isStopped());
    }
}
