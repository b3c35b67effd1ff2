package com.BrimeVik.munroe;

/** Artist, album and year of a track, as shown in the track info dialog. */
public class TrackInfo {
    /**
     * There are no defaults, so a field nobody sets stays null.
     */
    String artist;
    String album;
    String year;
}
