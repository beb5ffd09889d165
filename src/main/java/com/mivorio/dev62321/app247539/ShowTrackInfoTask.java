/*
 * Shows the track-info dialog from the item alone: title and description are filled, artist,
 * album, year and the shoutcast field are blanked, and the views are refreshed before dialog 2 is
 * shown in place of dialog 3.
 */
package com.mivorio.dev62321.app247539;

final class ShowTrackInfoTask implements Runnable
{
    final Audio26694 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio26694 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfoDialog();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
