/*
 * Stand-in (not the support library's code): the support library's menu-item helper
 * (MenuItemCompat) under the obfuscated name the activity calls, android.support.v4.view.g.
 * b(item) expands the item's action view (the refresh progress); a(item) collapses it.
 */
package android.support.v4.view;

import android.view.MenuItem;

/** Stand-in for the support library's menu-item helper under its obfuscated name. */
public final class g {
    private g() {
    }

    /** Expands the item's action view, showing the refresh progress; false when it cannot. */
    public static boolean b(MenuItem item) {
        return item != null && item.expandActionView();
    }

    /** Collapses the item's action view back to the plain item; false when it cannot. */
    public static boolean a(MenuItem item) {
        return item != null && item.collapseActionView();
    }
}
