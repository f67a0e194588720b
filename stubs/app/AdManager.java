package com.ixvenia.gade.mp3offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stands in for the ad service, which is not part of this project: it shows no ad, and the
 * banner container stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
