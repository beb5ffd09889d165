/*
 * Shows the item's title and description as track info with artist, album, year and shoutcast
 * cleared, after removing dialog 3 and stopping the blink; it runs as a Runnable.
 */
package com.mivorio.dev62321.app247539;

final class Audio28171$18 implements Runnable {

    Audio28171$18(Audio28171 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio28171.stopBlink(audio);
        Audio28171.startRefreshAnimation(audio);
        // Only the title and description come from the item; every other field is blanked before
        // the views are refreshed.
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio28171.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio28171 audio;
    final AudioItem item;
}
