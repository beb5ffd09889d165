/*
 * Fills the owner's track-info fields from a fetched TrackInfo plus the item, then opens dialog 2.
 * Title and description always come from the item, and the shoutcast field is always cleared.
 */
package com.mivorio.dev62321.app247539;

final class Audio27230_TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio27230 owner;

    Audio27230_TrackInfoLoadedCallback(Audio27230 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog; artist, album and year are blanked so old values
        // from an earlier track don't remain.
        if(info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateRefreshAction();
        owner.showingTrackInfo = true;
        // The view is refreshed only after showingTrackInfo is set.
        owner.refreshPlaylistView();
        owner.showDialog(2);
    }
}
