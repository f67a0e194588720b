package com.ixvenia.gade.mp3offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows: the uri stands in for a missing title, the current row shows the player state, and a tap
 * and a long press reach the screen with the row's position.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTitlesMarkCurrentAndReportTapAndContextMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistBuilder("test", "Test")
                .addTracks(new String[] { "audio/a.wav", "audio/b.wav" }, new String[] { "Tone A", "" },
                        new String[] { "first", "" }, new String[] { "asset", "asset" })
                .build();
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Playing;

        final List<Integer> taps = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, taps::add, (menu, position) -> menus.add(position),
                playlist, R.layout.audio_list_row_audio491170));
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();

        View row0 = recycler.getLayoutManager().findViewByPosition(0);
        View row1 = recycler.getLayoutManager().findViewByPosition(1);
        assertEquals("Tone A", ((TextView) row0.findViewById(R.id.row_title)).getText().toString());
        assertEquals("\u25B6 audio/b.wav", ((TextView) row1.findViewById(R.id.row_title)).getText().toString());

        row1.performClick();
        row0.performLongClick();
        assertEquals(Arrays.asList(1), taps);
        assertEquals(Arrays.asList(0), menus);
    }
}
