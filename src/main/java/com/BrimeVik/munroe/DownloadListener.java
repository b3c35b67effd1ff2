package com.BrimeVik.munroe;

/** Listener of a metadata download: either a result or an error arrives. */
public interface DownloadListener {
    /** Called with the track details that were read. */
    void onTrackResult(TrackResult result);

    /**
     * Called when the download failed.
     *
     * @param error     the error text (for some types, the content that could not be read)
     * @param errorType a negative code telling the kind of failure
     */
    void onError(String error, int errorType);
}
