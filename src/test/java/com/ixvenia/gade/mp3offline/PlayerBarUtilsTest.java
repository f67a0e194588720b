/*
 * Checks how TimeFormat turns milliseconds into the player bar's time text, and that BlinkHandler
 * runs its callback on the main looper, with a repeated start not adding ticks and stop ending
 * them.
 */
package com.ixvenia.gade.mp3offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The player bar's time text and blinking current time.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerBarUtilsTest {

    @Test
    public void timeFormatSwitchesToHoursAtOneHour() {
        // Seconds are truncated, not rounded: 999 ms shows 0:00 and 65000 ms shows 1:05, and from
        // 3600000 ms on an hours field is added.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("10:02:03", TimeFormat.format(36123000));
    }

    @Test
    public void blinkStartTwiceTicksOnceAndStopEndsTicks() {
        final int[] ticks = new int[1];
        BlinkHandler blink = new BlinkHandler(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });

        blink.start();
        // A second start while already running must not queue a second tick chain; if it did, the
        // count after 1100 ms would exceed 2.
        blink.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, ticks[0]);

        blink.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, ticks[0]);
    }
}
