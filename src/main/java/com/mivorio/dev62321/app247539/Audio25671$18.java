/*
 * Fallback for when no track info is available: removes dialog 3, then shows dialog 2 with only
 * the item's title and description and every other field empty.
 */
package com.mivorio.dev62321.app247539;

final class Audio25671$18 implements Runnable {
    final Audio25671 audio;
    final AudioItem item;

    Audio25671$18(Audio25671 this$0, AudioItem audioItem) {
        this.audio = this$0;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio25671.clearTrackInfo(this.audio);
        // Here the menu is refreshed before the fields and the showingTrackInfo flag are set.
        Audio25671.refreshTrackInfoMenu(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio25671.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
