/*
 * Shows dialog 2 in place of dialog 3 using only the item's title and description. Artist, album,
 * year and the other info fields are cleared and album art is removed, as in the null-result case
 * of the TrackInfo callback.
 */
package com.mivorio.dev62321.app247539;

final class Audio28055$18 implements Runnable {
    Audio28055$18(Audio28055 audio, AudioItem audioitem) {
        super();
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfoViews();
        outer.showAd();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.removeAlbumArt();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio28055 outer;
    final AudioItem item;
}
