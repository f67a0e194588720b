/*
 * resolveThemeAttr finds the theme that an attribute such as a toolbar theme references, and
 * getStyledTheme layers it over the context theme. The colour getters then read text colours from
 * that layered theme, or directly from the context theme.
 */
package com.ixvenia.gade.mp3offline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours from the app theme and from the toolbar theme it references, for the player bar.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme resource that the theme attribute references; 0 when it is not set. */
    public static int resolveThemeAttr(Context context, int attrRes) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attrRes });
        try {
            return a.getResourceId(0, 0);
        } finally {
            // recycle runs in finally, so the TypedArray is returned even when the read throws.
            a.recycle();
        }
    }

    /** The context's theme with `themeRes` applied on top. */
    public static Resources.Theme getStyledTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context theme first keeps its attributes; applyStyle with force true then
        // overrides any that the style also sets.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The icon and text colour of the theme. */
    public static int getPrimaryColor(Resources.Theme theme) {
        // Falls back to opaque white when the theme sets no primary text colour.
        return getColor(theme, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    public static int getSecondaryColor(Resources.Theme theme, int fallbackColor) {
        return getColor(theme, android.R.attr.textColorSecondary, fallbackColor);
    }

    public static int resolveColor(Context context, int attrRes) {
        // The fallback 0 is fully transparent.
        return getColor(context.getTheme(), attrRes, 0);
    }

    private static int getColor(Resources.Theme theme, int attrRes, int fallbackColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attrRes });
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            a.recycle();
        }
    }
}
