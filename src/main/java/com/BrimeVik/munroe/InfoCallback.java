package com.BrimeVik.munroe;

/** Receives the result of an {@link InfoTask} on the main thread. */
public interface InfoCallback {
    /**
     * Called once the lookup has finished.
     *
     * @param result the track details, {@link TrackResult#none()} when the source has none, or
     *               null when the source could not be read
     */
    void onReady(TrackResult result);
}
