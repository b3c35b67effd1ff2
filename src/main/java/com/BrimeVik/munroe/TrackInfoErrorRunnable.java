/*
 * Removes one of the activity's dialogs and shows a long toast with the unable-to-get-track-info
 * message, when run as a Runnable.
 */
package com.BrimeVik.munroe;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio449042 audio;

    TrackInfoErrorRunnable(Audio449042 audio) {
        this.audio = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
