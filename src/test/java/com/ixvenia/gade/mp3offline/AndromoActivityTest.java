package com.ixvenia.gade.mp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The screens' base: layout hook, action bar Up, Up target and the delayed ad load.
 */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    public static class ParentScreen extends Activity {
    }

    public static class Screen extends AndromoActivity {
        int adLoads;
        boolean recyclerFoundInOnCreate;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            recyclerFoundInOnCreate = findViewById(R.id.recycler) != null;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return new String[] { "com.ixvenia.gade.mp3offline.NoSuchScreen", "java.lang.String",
                    ParentScreen.class.getName() };
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            adLoads++;
        }
    }

    @Test
    public void upGoesToFirstLoadableParentAndAdLoadRunsOnce() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(screen.recyclerFoundInOnCreate);
        ActionBar bar = screen.getSupportActionBar();
        assertNotNull(bar);
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, screen.adLoads);

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(ParentScreen.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
