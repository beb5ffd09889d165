/*
 * Shows the track info dialog for one item using only its title and description, with every other
 * field set to an empty string. It removes dialog 3 and then shows dialog 2. Unlike the
 * loaded-info callback, it refreshes the dialog before setting the fields.
 */
package com.mivorio.dev62321.app247539;

final class TrackInfoRunnable
	implements Runnable
{

    TrackInfoRunnable(Audio25672 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    public final void run()
    {
    	final String NO_HTML = "";
    	outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.refreshTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = NO_HTML;
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDisplay();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio25672 outer;
    final AudioItem item;
}
