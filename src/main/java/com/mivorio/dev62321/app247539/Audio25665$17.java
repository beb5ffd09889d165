/*
 * Fills the activity's track-info fields from one AudioItem and an optional TrackInfo, then closes
 * dialog 3 and opens dialog 2.
 */
package com.mivorio.dev62321.app247539;

final class Audio25665$17
    implements TrackInfoCallback
{

    final Audio25665 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio25665.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // The artist, album and year fields are set in both branches, so no value from a
        // previously shown item remains.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio25665.refreshTrackInfoView(activity);
        // The flag is set before showDialog, so the dialog already sees the activity marked as
        // showing track info when it opens.
        activity.showingTrackInfo = true;
        Audio25665.stopBlinking(activity);
        activity.showDialog(2);
    }

    Audio25665$17(Audio25665 audio25665, AudioItem audioitem)
    {
        activity = audio25665;
        item = audioitem;
    }
}
