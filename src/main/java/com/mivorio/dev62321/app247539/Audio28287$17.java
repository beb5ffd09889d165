/*
 * Track-info callback tied to one AudioItem. It removes dialog 3, resets and refills the outer
 * track-info fields from the item and the result, then shows dialog 2.
 */
package com.mivorio.dev62321.app247539;

final class Audio28287$17 implements TrackInfoCallback {
    final Audio28287 this$0;
    final AudioItem item;

    Audio28287$17(Audio28287 audio28287, AudioItem audioItem) {
        super();
        this$0 = audio28287;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (ti != null) {
            this$0.trackInfoArtist = ti.artist;
            this$0.trackInfoAlbum = ti.album;
            this$0.trackInfoYear = ti.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        // Shoutcast is always emptied here, and the description comes from the item rather than
        // the result.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.stopBlink();
        this$0.showDialog(2);
    }
}
