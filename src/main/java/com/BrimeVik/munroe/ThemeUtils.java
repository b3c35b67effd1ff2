package com.BrimeVik.munroe;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The theme's colour for attr (a colour state list gives its default colour), 0 when unset.
     */
    static int getColor(Context context, int attr) {
        // obtainStyledAttributes hands back a pooled TypedArray, so it must be recycled once read,
        // even when reading throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource the theme's attr points to, 0 when unset.
     */
    static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context seen through the given theme.
     */
    static Context themedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The theme's primary text colour.
     */
    static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The primary colour with the alpha the theme gives secondary content (0.54 when unset).
     */
    static int getSecondaryTextColor(Context context, int primary) {
        // A theme without secondaryContentAlpha makes getFloat fall back to 0.54.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.secondaryContentAlpha});
        try {
            // Keeps the RGB of primary and replaces only its alpha. With 0.54, round(137.7) = 138
            // = 0x8A, so 0xFFFFFFFF becomes 0x8AFFFFFF.
            return (primary & 0x00FFFFFF) | (Math.round(a.getFloat(0, 0.54f) * 255) << 24);
        } finally {
            a.recycle();
        }
    }
}
