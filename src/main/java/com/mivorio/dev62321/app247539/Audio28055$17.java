/*
 * Fills the outer object's track-info fields when a TrackInfo for the item arrives, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item. Artist, album and
 * year come from the result, or become empty strings when it is null.
 */
package com.mivorio.dev62321.app247539;

final class Audio28055$17 implements TrackInfoCallback {
    Audio28055$17(Audio28055 audio, AudioItem audioitem) {
        super();
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.resetTrackInfoViews();
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.removeAlbumArt();
        outer.showingTrackInfo = true;
        outer.showAd();
        outer.showDialog(2);
    }

    final Audio28055 outer;
    final AudioItem item;
}
