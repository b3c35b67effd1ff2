package com.BrimeVik.munroe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
    /**
     * Alpha of secondary text when the theme does not set android:secondaryContentAlpha (the
     * Material value for text on light backgrounds).
     */
    private static final float DEFAULT_SECONDARY_ALPHA = 0.54f;

    private ThemeUtils() {
    }

    /**
     * The theme's colour for attr (a colour state list gives its default colour), 0 when unset.
     */
    static int getColor(Context context, int attr) {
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
     * The theme's primary text colour, black when unset.
     */
    static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * The primary colour with the alpha the theme gives secondary content.
     */
    static int getSecondaryTextColor(Context context, int primary) {
        float alpha;
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.secondaryContentAlpha});
        try {
            alpha = a.getFloat(0, DEFAULT_SECONDARY_ALPHA);
        } finally {
            a.recycle();
        }
        alpha = Math.max(0f, Math.min(1f, alpha));

        return (primary & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
    }
}
