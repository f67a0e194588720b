/*
 * Drives the Audio509191 screen under Robolectric through ScreenHarness. Each test starts from a
 * launched screen whose recycler has already filled, then checks one area: the loaded playlist and
 * its saved state, playback through row taps, the seek bar and the transport buttons against the
 * harness's AudioService, or the track info dialog reached from a row's context menu. The harness,
 * screen and list fields are set fresh in launch and released in close, so no screen carries over
 * between tests. Asynchronous results are awaited with pumpUntil, and its false result fails the
 * assertion rather than hanging the test.
 */
package com.ixvenia.gade.mp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

/** The Audio509191 screen as its launcher entry starts it: list, playback with the bar, track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio509191Test {
    /**
     * Launches the screens and exposes the AudioService that the playback test watches; it is
     * closed after every test.
     */
    private ScreenHarness harness;
    private Audio509191 screen;
    private RecyclerView list;

    @Before
    public void launch() throws Exception {
        harness = new ScreenHarness();
        screen = harness.launch(Audio509191.class).get();
        list = screen.findViewById(R.id.recycler);
        // The adapter only fills after the feed has been fetched, so every test begins after this
        // wait, and a timeout fails setup with the message shown.
        assertTrue("list shows", harness.pumpUntil(() -> list.getAdapter().getItemCount() > 0, 10000));
    }

    @After
    public void close() {
        harness.close();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Track info of a row through its context menu; returns the info dialog once it shows. */
    private Dialog trackInfo(int position) {
        // Entry 6 of the row's context menu is taken to be track info; if the menu order changes,
        // this helper opens some other item.
        ScreenHarness.pick(screen, ScreenHarness.contextMenu(screen, ScreenHarness.row(list, position)), 6);
        // The latest dialog alone is not enough: it must be showing and must contain title_text,
        // so an earlier dialog or one still opening is not taken for the info dialog.
        assertTrue("info dialog", harness.pumpUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listIsTheServedFeedExpandedAndSavedByTheManager() {
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // After expansion there are four rows: three tones, with the live stream Tone Radio last
        // at index 3.
        assertEquals(4, adapter.getItemCount());
        assertEquals("tone_a", adapter.getItem(0).title);
        assertEquals(ScreenHarness.BASE_URL + "/files/tone_a.wav", adapter.getItem(0).uri);
        assertEquals("Tone Radio", adapter.getItem(3).title);
        // This uses assertSame, not equals, so the adapter must hold the very object held by the
        // manager's playlist.
        assertSame(Audio509191_PlaylistManager.getPlaylist().getItem(0), adapter.getItem(0));
        assertEquals(PlaylistStatus.SAVED, Audio509191_PlaylistManager.readStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio509191_playlist.json").isFile());
    }

    @Test
    public void savedListUnderADayOldIsLoadedNotExpanded() {
        // The launch in setup has already saved the list, so this second launch finds it young
        // enough and reports FRESH instead of SAVED.
        harness.launch(Audio509191.class).get();
        assertEquals(PlaylistStatus.FRESH, Audio509191_PlaylistManager.readStatus(screen));
    }

    @Test
    public void tapPlaysTheRowAndTheBarFollows() {
        AudioService service = harness.audioService;
        ScreenHarness.row(list, 1).performClick();
        assertTrue(harness.pumpUntil(service::isPlaying, 5000));
        assertEquals("tone_b", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(visible(R.id.pause) && !visible(R.id.play));
        assertEquals(View.GONE, screen.findViewById(R.id.indicator_shuffle).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.indicator_repeat).getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly, as if the user dragged to 12000. The service position
        // and the 0:12 label checked below show that the value is taken as milliseconds and
        // displayed as minutes:seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        harness.pump();
        assertEquals(12000, service.getPosition());
        assertEquals("0:12", text(R.id.time_current));

        // Pausing swaps which of the play and pause buttons is visible.
        screen.findViewById(R.id.pause).performClick();
        assertTrue(harness.pumpUntil(service::isPaused, 5000));
        assertTrue(visible(R.id.play) && !visible(R.id.pause));

        // Next while paused changes the title at once, but playback only resumes with play; prev
        // then goes back to tone_b and keeps playing.
        screen.findViewById(R.id.next).performClick();
        harness.pump();
        assertEquals("tone_c", text(R.id.track_title));
        screen.findViewById(R.id.play).performClick();
        assertTrue(harness.pumpUntil(service::isPlaying, 5000));
        screen.findViewById(R.id.prev).performClick();
        assertTrue(harness.pumpUntil(() -> "tone_b".equals(text(R.id.track_title)) && service.isPlaying(), 5000));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() {
        Dialog dialog = trackInfo(3);
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        // The whole title is the assertion message, so a failure shows what the dialog actually
        // held.
        assertTrue(title, title.startsWith("Tone Radio") && title.endsWith("tone_a.wav"));
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains("Status: online") && status.contains("Bitrate: 128 kbps"));
        // For the stream, the dialog shows its status page and no artist line.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void failedTagLookupOfAnEpisodeShowsTitleAndDescriptionOnly() {
        String uri = ScreenHarness.BASE_URL + "/files/tone_c.wav";
        // The same data source gets both an artist and an exception. The exception makes the
        // lookup fail, so the artist must stay hidden even though metadata exists.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<>()),
                new IllegalArgumentException("unreadable"));
        Dialog dialog = trackInfo(2);
        assertEquals("tone_c", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_text).getVisibility());
    }
}
