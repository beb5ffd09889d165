/*
 * Receives track info for one item and shows it. It closes dialog 3, clears the old info, fills
 * the owner's track info fields from the item and the info, refreshes the views and menu, then
 * opens dialog 2.
 */
package com.mivorio.dev62321.app247539;

final class Audio25661$17
        implements TrackInfoCallback {
    final /* synthetic */ Audio25661 owner;
    final /* synthetic */ AudioItem item;

    Audio25661$17(Audio25661 runtime, AudioItem tempItem) {
        this.owner = runtime;
        this.item = tempItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio25661.clearTrackInfo(this.owner);

        this.owner.trackInfoTitle = this.item.title;
        // When info is null, artist, album and year become empty strings. The title and
        // description always come from the item.
        if (null != info) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }


        // This callback always clears the shoutcast field.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;


        Audio25661.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio25661.refreshTrackInfoMenu(this.owner);
        this.owner.showDialog(2);
    }
}
