/*
 * Runnable that opens dialog 2 showing only the item's title and description, with the artist,
 * album, year and shoutcast fields left empty.
 */
package com.mivorio.dev62321.app247539;

final class Audio25661$18
        implements Runnable {
    final /* synthetic */ Audio25661 owner;
    final /* synthetic */ AudioItem item;

    Audio25661$18(Audio25661 runtime, AudioItem tempItem) {
        this.owner = runtime;
        this.item = tempItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio25661.clearTrackInfo(this.owner);
        // The menu is refreshed here before showingTrackInfo is set to true. In the track info
        // callback, that refresh comes after the flag is set.
        Audio25661.refreshTrackInfoMenu(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio25661.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
