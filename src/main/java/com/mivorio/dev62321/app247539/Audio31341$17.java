/*
 * Callback that receives track metadata for one AudioItem and shows it. It removes dialog 3,
 * clears the track-info fields, fills in the title and description from the item, and fills in
 * artist, album and year from the metadata, or blanks them when the metadata is null. It then
 * refreshes the display, stops the title blink and shows dialog 2.
 */
package com.mivorio.dev62321.app247539;

final class Audio31341$17 implements TrackInfoCallback {
    final Audio31341 audio;
    final AudioItem item;

    Audio31341$17(Audio31341 paramAudio31341, AudioItem paramAudioItem) {
        this.audio = paramAudio31341;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        this.audio.removeDialog(3);

        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;

        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // The Shoutcast field is always blank on this path, whatever the metadata contains.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.stopTitleBlink();
        this.audio.showDialog(2);
    }
}
