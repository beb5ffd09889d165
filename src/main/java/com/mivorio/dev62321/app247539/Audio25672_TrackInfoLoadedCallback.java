/*
 * Called with track info, possibly null, for one AudioItem. It clears the old info, takes the
 * title and description from the item and the artist, album and year from the info, using empty
 * strings when the info is null. It then updates the display, refreshes the dialog and shows
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev62321.app247539;

final class Audio25672_TrackInfoLoadedCallback
	implements TrackInfoCallback
{

    Audio25672_TrackInfoLoadedCallback(Audio25672 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDisplay();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audio25672 outer;
    final AudioItem item;
}
