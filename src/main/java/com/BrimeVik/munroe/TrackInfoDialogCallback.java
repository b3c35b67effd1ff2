/*
 * Shows looked-up details for one item: the title and description come from the item, and artist,
 * album and year come from the TrackInfo. It follows the same steps as ItemInfoRunnable, except
 * that the views are refreshed after the fields are set.
 */
package com.BrimeVik.munroe;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio449042 audio;
    final AudioItem item;

    TrackInfoDialogCallback(Audio449042 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override // com.BrimeVik.munroe.TrackInfoCallback
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with empty artist, album and year instead.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.applyTrackInfoFields();
        this.audio.showingTrackInfo = true;
        this.audio.updateTrackInfoViews();
        this.audio.showDialog(2);
    }
}
