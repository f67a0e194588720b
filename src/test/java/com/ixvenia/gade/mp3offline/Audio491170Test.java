package com.ixvenia.gade.mp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio491170Test {

    @Test
    public void listShows() throws Exception {
        ScreenHarness h = new ScreenHarness();
        ActivityController<Audio491170> c = h.launch(Audio491170.class);
        Audio491170 screen = c.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(h.pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 5000));
        System.out.println("rows " + list.getAdapter().getItemCount());
    }
}
