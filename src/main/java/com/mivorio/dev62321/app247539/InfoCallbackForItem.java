/*
 * Receives track info for one item and fills the owner's track info fields from the item's title
 * and description plus the returned artist, album and year, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev62321.app247539;

final class InfoCallbackForItem
    implements TrackInfoCallback
{
    final Audio25676 owner;
    final AudioItem item;


    InfoCallbackForItem(Audio25676 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }


// BEGIN Track Info Callback
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null info gives empty strings rather than nulls, so the dialog shows blank artist,
        // album and year.
        if (info != null) {
        	owner.trackInfoArtist = info.artist;
        	owner.trackInfoAlbum = info.album;
        	owner.trackInfoYear = info.year;
        } else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        // Views are hidden after the dialog is prepared here, whereas
        // Audio25676_ShowTrackInfoRunnable hides them before filling the fields.
        owner.hideTrackInfoViews();
        owner.showDialog(2);
    }
// END Track Info Callback
}
