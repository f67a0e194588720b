/*
 * getLabelIndex ignores its context and returns the app name's resource id, which getLabel turns
 * back into text; getLabel accepts any string resource id.
 */
package com.ixvenia.gade.mp3offline;

import android.content.Context;

/**
 * The label shared as "listening to ..." when no track text is available: the app's name.
 */
public final class TrackLabels {

    private TrackLabels() {
    }

    /** The key of the label: the app name's string resource id (never -1). */
    public static int getLabelIndex(Context context) {
        return R.string.app_name;
    }

    public static String getLabel(Context context, int index) {
        return context.getString(index);
    }
}
