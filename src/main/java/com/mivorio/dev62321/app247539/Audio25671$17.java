/*
 * Fills the activity's track-info fields from one item and its TrackInfo result, then removes
 * dialog 3, updates the views and menu, and shows dialog 2.
 */
package com.mivorio.dev62321.app247539;

final class Audio25671$17 implements TrackInfoCallback {
    final Audio25671 audio;
    final AudioItem item;

    Audio25671$17(Audio25671 this$0, AudioItem audioItem) {
        this.audio = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio25671.clearTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, and the description comes from the item, not from
        // the result.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio25671.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        Audio25671.refreshTrackInfoMenu(this.audio);
        this.audio.showDialog(2);
    }
}
