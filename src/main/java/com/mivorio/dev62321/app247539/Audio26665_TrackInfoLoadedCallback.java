/*
 * Receives fetched TrackInfo for an AudioItem, fills the owner's track-info fields from it, binds
 * the views, starts the animation and shows dialog 2.
 */
package com.mivorio.dev62321.app247539;

final class Audio26665_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio26665 owner;
    final AudioItem item;

    Audio26665_TrackInfoLoadedCallback(Audio26665 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of failing, so the dialog still
        // opens.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always blanked, and title and description always come from the item, not
        // the fetched info.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfoViews();
        owner.trackInfoShowing = true;
        owner.startTrackInfoAnimation();
        owner.showDialog(2);
    }
}
