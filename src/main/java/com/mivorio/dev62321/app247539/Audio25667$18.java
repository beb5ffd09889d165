/*
 * Runnable that opens the track-info dialog for one AudioItem without looked-up data, closing
 * dialog 3 first.
 */
package com.mivorio.dev62321.app247539;

final class Audio25667$18 implements Runnable {
    final Audio25667 owner;

    final AudioItem item;

    Audio25667$18(Audio25667 audio25667, AudioItem audioitem) {
        super();
        owner = audio25667;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast text are blanked, so values from an earlier item do
        // not show; only the item's title and description are filled.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
