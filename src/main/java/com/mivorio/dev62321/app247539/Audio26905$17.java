/*
 * Receives track info for one item. It closes dialog 3 and the loading indicator, fills the
 * owner's track info fields from the item and the result, refreshes the views, marks the info as
 * showing and opens dialog 2. When no result arrives, artist, album and year are set to empty
 * strings, so the dialog still opens with the item's title and description.
 */
package com.mivorio.dev62321.app247539;

final class Audio26905$17
        implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio26905.dismissTrackInfoLoading(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio26905.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // In this callback the fields are reset after the views are updated and the showing flag
        // is set.
        Audio26905.resetTrackInfoFields(owner);
        owner.showDialog(2);
    }

    Audio26905$17(Audio26905 audio26905, AudioItem audioitem) {
        owner = audio26905;
        item = audioitem;
    }

    final Audio26905 owner;
    final AudioItem item;
}
