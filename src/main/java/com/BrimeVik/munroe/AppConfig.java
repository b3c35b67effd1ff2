package com.BrimeVik.munroe;

import android.content.Context;

/**
 * Application-wide facts read from the application info.
 */
final class AppConfig {
    private AppConfig() {
    }

    /**
     * The string resource of the application's label.
     */
    static int getAppId(Context context) {
        // 0 when the label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The application's name from the label resource id.
     */
    static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
