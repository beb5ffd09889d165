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
        // Dialog 3 is dismissed before dialog 2 is shown with the track details.
        this.audio.removeDialog(3);

        Audio31341.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;

        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            // Empty strings rather than null are kept when no metadata arrives, so the shown
            // fields always have a value.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // Shoutcast info is always cleared for an item's track info.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio31341.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio31341.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
