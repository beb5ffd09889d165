package com.mivorio.dev62321.app247539;

/**
 * Fills the track info fields of an Audio25657 from a TrackInfo lookup, then shows dialog 2.
 * Dialog 3 is removed first, the fields are cleared and set again, and the views are updated, all
 * before showingTrackInfo is set and the menu refreshed.
 */
final class Audio25657$17 implements TrackInfoCallback {
    final Audio25657 audio;
    final AudioItem item;

    Audio25657$17(final Audio25657 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio25657.clearTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null lookup still opens the dialog, with the item's title and description and empty
        // artist, album and year.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio25657.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        Audio25657.refreshTrackInfoMenu(this.audio);
        this.audio.showDialog(2);
    }
}
