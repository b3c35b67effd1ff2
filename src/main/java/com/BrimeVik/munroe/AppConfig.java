package com.BrimeVik.munroe;

import android.content.Context;

/**
 * Application-wide facts read from the application info.
 */
final class AppConfig {
    private AppConfig() {
    }

    /**
     * The string resource of the application's label, 0 when the label is not a resource.
     */
    static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The application's name from the label resource id; with id 0 the label as the package
     * manager gives it.
     */
    static String getAppName(Context context, int id) {
        if (id == 0) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(id);
    }
}
