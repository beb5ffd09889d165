/*
 * Opens the track info dialog (dialog 2) for one item without any looked-up data, after closing
 * dialog 3 and the loading indicator. The owner's fields are reset first, then set to the item's
 * title and description with every other field blank, before the views are refreshed.
 */
package com.mivorio.dev62321.app247539;

final class Audio26905$18
        implements Runnable
{

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio26905.dismissTrackInfoLoading(owner);
        Audio26905.resetTrackInfoFields(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio26905.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio26905$18(Audio26905 audio26905, AudioItem audioitem) {
        owner = audio26905;
        item = audioitem;
    }

    final Audio26905 owner;
    final AudioItem item;
}
