/*
 * Fills the activity's track-info fields from a playlist item alone, leaving artist, album, year
 * and shoutcast empty, then marks track info as showing and shows a dialog. As a Runnable, the
 * activity can run it later.
 */
package com.BrimeVik.munroe;

final class ItemInfoRunnable implements Runnable {
    final Audio449042 audio;
    final AudioItem item;

    ItemInfoRunnable(Audio449042 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        // The views are refreshed before the fields are set here; applyTrackInfoFields afterwards
        // applies the new values.
        this.audio.updateTrackInfoViews();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.applyTrackInfoFields();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
