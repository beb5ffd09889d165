/*
 * Receives track info for one AudioItem and closes dialog 3, fills the owner's track-info fields,
 * then opens dialog 2.
 */
package com.mivorio.dev62321.app247539;

final class Audio25667$17 implements TrackInfoCallback {
    final Audio25667 owner;

    final AudioItem item;

    Audio25667$17(Audio25667 audio25667, AudioItem audioitem) {
        super();
        owner = audio25667;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // infoTask and pendingInfoItem are cleared before the dialog opens, so the owner no longer
        // holds a lookup in progress.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog with artist, album and year empty; the title and
        // description always come from the item.
        if (info != null) {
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
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
