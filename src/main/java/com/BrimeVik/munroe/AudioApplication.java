package com.BrimeVik.munroe;

import android.app.Application;

/**
 * The app's Application: gives NetworkCheck its context.
 */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any activity or service of the app is created, so NetworkCheck has its
        // context from the start.
        NetworkCheck.init(this);
    }
}
