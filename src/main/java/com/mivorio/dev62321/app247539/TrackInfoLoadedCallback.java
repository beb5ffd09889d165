/*
 * Fills the activity's track-info fields when a lookup returns, then opens dialog 2 after removing
 * dialog 3. The title and description come from the item, and the artist, album and year come from
 * the result. Unlike ShowTrackInfoRunnable, it starts the timeout just before showing the dialog.
 */
package com.mivorio.dev62321.app247539;

final class TrackInfoLoadedCallback implements TrackInfoCallback 
{
    final Audio25660 activity;

    final AudioItem item;

    TrackInfoLoadedCallback(Audio25660 a, AudioItem item) 
    {
        activity = a;
        this.item = item;
    }

    @Override 
    public final void onTrackInfo(TrackInfo trackInfo) 
    {
        activity.removeDialog(3);
        activity.clearRequestProperties();
        activity.trackInfoTitle = item.title;
        // A null result leaves empty strings rather than stale values from an earlier item, and
        // the shoutcast field is cleared in both cases.
        if (trackInfo != null) 
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else 
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoText();
        activity.showingTrackInfo = true;
        activity.startTrackInfoTimeout();
        activity.showDialog(2);
    }
}
