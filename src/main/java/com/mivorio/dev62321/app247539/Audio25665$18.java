/*
 * Shows the track-info dialog for an item when no TrackInfo is available. The title and
 * description come from the item, and every other field is cleared to empty text before dialog 2
 * replaces dialog 3.
 */
package com.mivorio.dev62321.app247539;

final class Audio25665$18
    implements Runnable
{

    final Audio25665 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio25665.clearTrackInfo(activity);
        Audio25665.stopBlinking(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio25665.refreshTrackInfoView(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio25665$18(Audio25665 audio25665, AudioItem audioitem)
    {
        activity = audio25665;
        item = audioitem;
    }
}
