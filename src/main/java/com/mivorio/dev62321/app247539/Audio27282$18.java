/*
 * Runnable that shows the track details dialog with only the captured item's title and
 * description, blanking artist, album, year and shoutcast fields, after closing dialog 3.
 */
package com.mivorio.dev62321.app247539;

final class Audio27282$18 implements Runnable {
	final Audio27282 outer;
	final AudioItem item;

	Audio27282$18(Audio27282 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		// Clears earlier lookup data before the fields below are reassigned and the views
		// refreshed.
		Audio27282.clearTrackInfo(outer);
		Audio27282.refreshTrackInfoMenu(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

        // Open the track details at the top
        Audio27282.updateTrackInfoViews(outer);

		// Pop up the track details dialog
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	
	}
}
