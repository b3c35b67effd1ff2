package com.BrimeVik.munroe;

/**
 * Stream statistics and metadata found for a track.
 */
class TrackResult {
    /**
     * Every caller shares this one instance. Its fields are mutable, so a write to them changes
     * what none() returns everywhere.
     */
    private static final TrackResult NONE = new TrackResult();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * The song or metadata text; null counts as empty.
     */
    String description;

    /**
     * The description, "" when there is none.
     */
    String getDescription() {
        return description != null ? description : "";
    }

    /**
     * The shared result meaning "nothing found"; callers compare with ==.
     */
    static TrackResult none() {
        return NONE;
    }
}
