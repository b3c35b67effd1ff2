package com.BrimeVik.munroe;

/** Receives the details of a track once they are known. */
public interface TrackInfoCallback {
    /** @param info the track's details, or null when none were found */
    void onTrackInfo(TrackInfo info);
}
