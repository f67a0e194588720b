/*
 * Gives every screen the same start-up and Up behaviour. onCreate first lets the subclass install
 * its layout. It then either enables the Up arrow, when isParentReachable says so, or hides the
 * action bar. Finally it schedules onDelayedAdLoad on a Handler. ParentChecker's lookup over
 * getParentClassNamesArray is shared by the Up check and by the Up click, which reopens the parent
 * and finishes this screen. The remaining protected methods are defaults that subclasses override.
 */
package com.ixvenia.gade.mp3offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the screen's layout through the `setContentView()` hook, sets
 * up the theme's action bar (title, Up to the first loadable parent screen), and calls
 * `onDelayedAdLoad` once, a little after creation.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * One second, in milliseconds, between the end of onCreate and the onDelayedAdLoad call.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Tells whether Up navigation is possible: one of the screen's parent class names is a
     * loadable Activity.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * Walks the names in array order and returns the first one that both loads and is an
         * Activity subclass. A null array yields null, and so do names that fail to load or that
         * name non-Activity classes. Example: for {"a.Missing", "a.Home"} where only a.Home exists
         * and extends Activity, the result is a.Home.
         */
        static Class<?> findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        Class<?> c = Class.forName(name);
                        if (Activity.class.isAssignableFrom(c)) {
                            return c;
                        }
                    } catch (ClassNotFoundException e) {
                        // not in this app: try the next one
                    }
                }
            }
            return null;
        }
    }

    /**
     * Created while the activity object is built, so the delayed ad call runs on that thread's
     * looper.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is installed before the action bar is read, so the bar belongs to
        // the screen's final view tree.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        // Posted once per onCreate, so a recreated screen schedules its own call; the Runnable
        // refers to the activity until it runs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        }, AD_LOAD_DELAY_MS);
    }

    /** No colour swatch is taken from a header image here: the screens get (-1, -1). */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected void setToolbarTitle(int stringRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        }
    }

    /** The screens inflate their own items first; the base adds none. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    /** A colour swatch for the toolbar and the screen's controls; -1 = none. */
    protected void onToolbarSwatchReady(int swatchRgb, int swatchBodyTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Uses the same lookup as ParentChecker.isReachable. When no parent class loads, the click
        // falls through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                // CLEAR_TOP reuses an existing parent instance and drops the screens above it
                // instead of stacking a new copy; finish then removes this screen.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        // getTitle may be null, which String.valueOf turns into the text "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
