/*
 * Runnable that shows the track-info dialog for one AudioItem without any metadata. It removes
 * dialog 3 and clears the fields, then sets only the item's title and description and leaves
 * artist, album, year and Shoutcast empty. Finally it refreshes the display and opens dialog 2.
 */
package com.mivorio.dev62321.app247539;

final class Audio31341$18 implements Runnable {
    final Audio31341 audio;
    final AudioItem item;

    Audio31341$18(Audio31341 paramAudio31341, AudioItem paramAudioItem) {
        this.audio = paramAudio31341;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.stopTitleBlink();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
