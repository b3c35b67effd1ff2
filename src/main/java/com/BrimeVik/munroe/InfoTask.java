package com.BrimeVik.munroe;

import android.os.AsyncTask;

/**
 * Background lookup of a track's details. The result goes to the callback on the main thread,
 * unless the task was cancelled first (the activity cancels it when it goes away).
 *
 * @param <P> the kind of source the task reads
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, TrackResult> {
    /** Told of the result; may be null when nobody listens. */
    final InfoCallback callback;

    protected InfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (!isCancelled() && this.callback != null) {
            this.callback.onReady(result);
        }
    }
}
