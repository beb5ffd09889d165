/*
 * Runnable that shows dialog 2 for the item using only its title and description, with every other
 * track-info field set to empty strings.
 */
package com.mivorio.dev62321.app247539;

final class Audio28287$18 implements Runnable {
    final Audio28287 this$0;
    final AudioItem item;

    Audio28287$18(Audio28287 audio28287, AudioItem audioItem) {
        super();
        this$0 = audio28287;
        item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.stopBlink();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // refreshTrackInfo runs only after all fields are assigned, so the dialog shows this
        // item's values.
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
