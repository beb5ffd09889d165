/*
 * Opens the track-info dialog with showDialog(2) for an item, using only the item's own title and
 * description. It first removes dialog 3, clears request properties and starts the timeout, then
 * blanks the artist, album, year and shoutcast fields, refreshes the text and marks track info as
 * showing.
 */
package com.mivorio.dev62321.app247539;

final class ShowTrackInfoRunnable implements Runnable 
{
    final Audio25660 activity;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio25660 a, AudioItem item) 
    {
        activity = a;
        this.item = item;
    }

    @Override 
    public final void run() 
    {
        activity.removeDialog(3);
        activity.clearRequestProperties();
        activity.startTrackInfoTimeout();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
