package com.BrimeVik.munroe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity queries without a context in the call. The application context comes from
 * AudioApplication.onCreate.
 */
final class NetworkCheck {
    private static Context appContext;

    private NetworkCheck() {
    }

    static void init(Context context) {
        appContext = context;
    }

    /**
     * True when the active network is connected.
     */
    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();

        return info != null && info.isConnected();
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    static boolean isWifi() {
        NetworkInfo info = activeNetwork();

        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        return ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
