package com.ixvenia.gade.mp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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
import java.util.concurrent.CountDownLatch;

/**
 * Audio509189 run from its launcher entry: a fixed list (two asset tones, a web file and a live
 * stream), so it has no refresh and its "go to current track" only tells that nothing is current.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio509189Test {
    /** Rows: 0, 1 asset tones, 2 a web file, 3 the live stream. Context groups are the screen's own numbers. */
    private static final String WEB = ScreenHarness.BASE_URL + "/files/tone_c.wav";

    private ScreenHarness harness;
    private ActivityController<Audio509189> controller;
    private Audio509189 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        harness = new ScreenHarness();
        start(ScreenHarness.launcherIntent(Audio509189.class.getName()));
    }

    @After
    public void tearDown() {
        harness.close();
    }

    private void start(Intent intent) {
        controller = harness.launch(Audio509189.class, intent);
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
    }

    private ContextMenuBuilder menuOf(int row) {
        return ScreenHarness.contextMenu(screen, ScreenHarness.row(list, row));
    }

    private void pick(int row, int group) {
        ScreenHarness.pick(screen, menuOf(row), group);
        harness.pump();
    }

    private Menu optionsMenu() {
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** What the system settings screen changes when the user allows or denies "modify system settings". */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    private void tap(int row) {
        ScreenHarness.row(list, row).performClick();
        harness.pump();
    }

    @Test
    public void opensWithItsFixedListAndIdleBar() {
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Station ID", ((TextView) ScreenHarness.row(list, 0).findViewById(R.id.row_title)).getText());
        assertEquals("Tone Radio", ((TextView) ScreenHarness.row(list, 3).findViewById(R.id.row_title)).getText());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("Radio", screen.getSupportActionBar().getTitle());
    }

    @Test
    public void tapPlaysTheRowAndTheBarButtonsDriveTheService() {
        tap(1);
        AudioService service = harness.audioService;
        assertTrue(service.isPlaying());
        assertEquals("Time Signal", service.getCurrentItem().title);
        assertEquals(service.getNowPlayingText(), text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(ScreenHarness.DURATION_MS, seekBar.getMax());
        assertEquals("0:30", text(R.id.time_total));

        screen.findViewById(R.id.pause).performClick();
        harness.pump();
        assertTrue(service.isPaused());
        screen.findViewById(R.id.play).performClick();
        harness.pump();
        assertTrue(service.isPlaying());
        screen.findViewById(R.id.next).performClick();
        harness.pump();
        assertEquals("Closing Tone", service.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        harness.pump();
        assertEquals("Time Signal", service.getCurrentItem().title);

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        harness.pump();
        assertEquals("0:12", text(R.id.time_current));
        assertTrue(service.getPosition() >= 12000);
    }

    @Test
    public void shuffleAndRepeatFollowIndicatorsAndMenuAndAreKept() {
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.audioService.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audioService.getPlaylist().shuffleMode);
        ScreenHarness.rowShowing(list, "Time Signal", 1, () -> shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on))
                .performClick();
        harness.pump();
        assertEquals("Time Signal", harness.audioService.getCurrentItem().title);

        String prefs = "com.ixvenia.gade.mp3offline.AudioActivity";
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(prefs, 0).getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", screen.getSharedPreferences(prefs, 0).getString("PLAYLIST_MODE", null));

        controller.pause().stop().destroy();
        start(ScreenHarness.launcherIntent(Audio509189.class.getName()));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrOneTrack() {
        tap(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, harness.audioService.getNowPlayingText()) + " " + WEB,
                sent.getStringExtra(Intent.EXTRA_TEXT));

        pick(3, 4);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone Radio " + ScreenHarness.BASE_URL + "/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void stopAndGoToCurrentTrackWithoutRefresh() {
        assertNull(optionsMenu().findItem(R.id.refresh));
        tap(0);
        shadowOf(screen).clickMenuItem(R.id.stop);
        harness.pump();
        assertTrue(harness.audioService.isStopped());
        assertEquals("0:00", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsTitleAndDescription() {
        pick(0, 6);
        assertTrue(harness.pumpUntil(() -> screen.showingTrackInfo, 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Station ID", dialogText(R.id.title_text));
        assertEquals("Half a second of 440 Hz, bundled with the app", dialogText(R.id.description_text));
        assertNull(screen.pendingItem);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
        pick(3, 6);
        assertTrue(harness.pumpUntil(() -> screen.showingTrackInfo, 10000));
        assertEquals("Tone Radio\n\ntone_a.wav", dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.endsWith(screen.getString(R.string.metadata_bitrate, 128)));

        assertTrue(harness.keepsMalformedStatusPage(((PlaylistAdapter) list.getAdapter()).getItem(3),
                () -> pick(3, 6), () -> screen.lastBadHtml));
    }

    @Test
    public void setAsRingtoneGoesThroughBothPermissionSteps() {
        writeSettings(AppOpsManager.MODE_DEFAULT);
        pick(0, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        harness.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void deniedStorageAndLiveStreamsSetNoSound() {
        pick(1, 3);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        harness.pump();
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(3, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        assertFalse(ScreenHarness.groups(menuOf(0)).contains(11));
        assertFalse(ScreenHarness.groups(menuOf(3)).contains(11));
        pick(2, 11);
        AudioService service = harness.audioService;
        assertTrue(harness.pumpUntil(() -> service.isPlaying(), 10000));
        assertEquals(WEB, service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
        assertTrue(new File(harness.cacheService.getItemPath(WEB)).isFile());
    }

    @Test
    public void downloadCancelAndDeleteFollowTheCacheStatus() {
        AudioCacheService cache = harness.cacheService;
        ScreenHarness.pick(screen, menuOf(2), 12);
        // The downloader is taken off the queue before it runs, so the row stays queued.
        Intent queued = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), queued.getComponent().getClassName());
        assertTrue(ScreenHarness.groups(menuOf(2)).contains(13));
        pick(2, 13);
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(WEB).status);
        assertFalse(ScreenHarness.groups(menuOf(2)).contains(13));

        pick(2, 12);
        assertTrue(harness.pumpUntil(() -> cache.isCached(WEB), 10000));
        File file = new File(cache.getItemPath(WEB));
        assertTrue(file.isFile());
        pick(2, 19);
        assertTrue(harness.pumpUntil(() -> !file.exists() && !cache.isCached(WEB), 5000));
        assertFalse(ScreenHarness.groups(menuOf(2)).contains(19));
    }

    /**
     * Robolectric's activity shadow keeps showDialog's dialogs itself and restores none after a
     * recreation, so this does what Activity.restoreManagedDialogs does for a dialog left open:
     * create it, prepare it and show it.
     */
    private void restoreDialog(int id) {
        screen.showDialog(id);
        harness.pump();
    }

    @Test
    public void recreationKeepsTheOpenTrackInfoDialog() {
        pick(0, 6);
        assertTrue(harness.pumpUntil(() -> screen.showingTrackInfo, 5000));
        Dialog before = ShadowDialog.getLatestDialog();
        controller.recreate();
        screen = controller.get();
        restoreDialog(2);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals("Station ID", dialogText(R.id.title_text));
        assertEquals("Half a second of 440 Hz, bundled with the app", dialogText(R.id.description_text));
    }

    @Test
    public void recreationResumesATrackInfoFetchStillRunning() {
        // The fetch waits behind this task, so it is still running when the screen is recreated.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        pick(0, 6);
        controller.recreate();
        screen = controller.get();
        hold.countDown();
        restoreDialog(3);
        assertTrue(harness.pumpUntil(() -> screen.showingTrackInfo, 5000));
        assertEquals("Station ID", dialogText(R.id.title_text));
    }

    @Test
    public void autoPlayTrackPlaysThatRowOnce() {
        controller.pause().stop().destroy();
        start(ScreenHarness.launcherIntent(Audio509189.class.getName()).putExtra("AutoPlayTrack", 1));
        assertTrue(harness.audioService.isPlaying());
        assertEquals("Time Signal", harness.audioService.getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        harness.pump();
        controller.pause().stop().restart().start().resume();
        harness.pump();
        assertTrue(harness.audioService.isStopped());
    }
}
