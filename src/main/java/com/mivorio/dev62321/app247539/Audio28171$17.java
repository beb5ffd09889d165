/*
 * Fills the track fields of Audio28171 from a track-info result and the item, redraws the track
 * info views and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev62321.app247539;

final class Audio28171$17 implements TrackInfoCallback {

    Audio28171$17(Audio28171 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio28171.stopBlink(audio);
        audio.trackTitle = item.title;
        // A null result clears artist, album and year so values from an earlier track are not
        // shown.
        if (trackinfo != null) {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // The shoutcast field is always cleared, because this path has no stream metadata.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio28171.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio28171.startRefreshAnimation(audio);
        audio.showDialog(2);
    }

    final Audio28171 audio;
    final AudioItem item;
}
