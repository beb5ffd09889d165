package com.mivorio.dev62321.app247539;

/**
 * Shows the track info dialog of an Audio25655 with no looked-up details: only the item's title
 * and description are filled, and every other field is empty.
 */
final class Audio25655$18 implements Runnable {
    final Audio25655 audio;
    final AudioItem item;

    Audio25655$18(final Audio25655 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio25655.clearTrackInfo(this.audio);
        // Here the menu is refreshed before the fields are set and before showingTrackInfo becomes
        // true.
        Audio25655.refreshTrackInfoMenu(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio25655.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
