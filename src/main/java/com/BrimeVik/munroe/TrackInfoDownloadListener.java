/*
 * Passes download outcomes to the activity: a track result goes to showTrackInfo with the same
 * item. For error types -3 and -1 the error text is kept in lastBadHtml, and other errors are
 * ignored.
 */
package com.BrimeVik.munroe;

final class TrackInfoDownloadListener implements DownloadListener {
    final Audio449042 audio;
    final AudioItem item;

    TrackInfoDownloadListener(Audio449042 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String error, int errorType) {
        if (errorType == -3 || errorType == -1) {
            this.audio.lastBadHtml = error;
        }
    }
}
