/*
 * Single Robolectric test that walks the manifest. It queries this package's activities for the
 * MAIN action with the LAUNCHER category and launches each through ScreenHarness, then waits for
 * its list to fill. It prints the title, the visible rows and the player bar's texts, and draws
 * the window into a PNG named after the activity class. The harness is closed in finally, even
 * when a screen fails.
 */
package com.ixvenia.gade.mp3offline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (`mvn -B test -Dtest=AppStart`): with the media server stand-in running, opens
 * every MAIN/LAUNCHER entry of the manifest from its launcher intent, prints what the screen shows
 * (title, rows, player bar) and saves a screenshot per screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void openEveryLauncherEntry() throws Exception {
        ScreenHarness h = new ScreenHarness();
        File folder = new File("target/screens");
        folder.mkdirs();
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(h.app.getPackageName());
        try {
            for (ResolveInfo entry : h.app.getPackageManager().queryIntentActivities(launcher, 0)) {
                // asSubclass fails at once if a launcher entry is not an Activity.
                Class<? extends Activity> screenClass = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
                Activity screen = h.launch(screenClass).get();
                RecyclerView list = screen.findViewById(R.id.recycler);
                // A screen without a recycler passes at once. Otherwise the test waits, up to the
                // 10000 limit, for at least one row. The result is not asserted, so an empty list
                // is still printed and captured.
                h.pumpUntil(() -> list == null || (list.getAdapter() != null && list.getAdapter().getItemCount() > 0), 10000);
                // One more pump, so the rows that arrived are laid out before they are read.
                h.pump();
                show(screen, list);
                File png = new File(folder, screenClass.getSimpleName() + ".png");
                screenshot(screen, png);
                System.out.println("screenshot: " + png);
            }
        } finally {
            h.close();
        }
    }

    private static void show(Activity screen, RecyclerView list) {
        // Prefers the support action bar's title, and falls back to the activity title when there
        // is no AppCompat bar.
        CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
                ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
        System.out.println("\n== " + screen.getClass().getName() + ": " + title);
        if (list != null) {
            int count = list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
            // Only attached children are printed; the count in parentheses shows how many of all
            // rows were on screen.
            System.out.println("rows: " + count + (list.getChildCount() < count ? " (" + list.getChildCount() + " on screen)" : ""));
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
            }
        }
        View bar = screen.findViewById(R.id.music_controls);
        if (bar != null) {
            System.out.println("player bar: " + String.join(" | ", texts(bar, new ArrayList<>())));
        }
    }

    private static List<String> texts(View view, List<String> into) {
        // An invisible or gone view hides its whole subtree from the output.
        if (view.getVisibility() != View.VISIBLE) {
            return into;
        }
        // A TextView with text is a leaf and an empty one adds nothing; only ViewGroups are
        // searched further.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    private static void screenshot(Activity screen, File png) throws Exception {
        View decor = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the image matches the window as
        // drawn.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
