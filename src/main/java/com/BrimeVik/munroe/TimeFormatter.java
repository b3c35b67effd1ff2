package com.BrimeVik.munroe;

import java.util.Locale;

/**
 * Formats playback positions for the player controls.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    static String format(int ms) {
        // Integer division drops the sub-second part: 3,725,000 ms gives "1:02:05" and 65,000 ms
        // gives "1:05".
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
