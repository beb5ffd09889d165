/*
 * Fills the owner's track-info fields from the item's title and description plus artist, album and
 * year from trackInfo. It then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev62321.app247539;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
    final Audio26694 owner;
    final AudioItem item;

    TrackInfoReadyCallback(Audio26694 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = item.title;

        // A null trackInfo still shows the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();

        owner.showingTrackInfo = true;
        // Unlike ShowTrackInfoTask, the dialog is prepared only after the fields are set and the
        // views refreshed.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
