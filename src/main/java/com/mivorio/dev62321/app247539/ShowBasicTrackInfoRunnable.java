/*
 * Shows the track-info dialog from the item's own title and description only, blanking artist,
 * album, year and shoutcast, after dismissing dialog 3.
 */
package com.mivorio.dev62321.app247539;

final class ShowBasicTrackInfoRunnable implements Runnable {
    final Audio26665 owner;
    final AudioItem item;

    ShowBasicTrackInfoRunnable(Audio26665 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Unlike the loaded callback, this starts the animation before the fields are set and
        // bound.
        owner.startTrackInfoAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfoViews();
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
