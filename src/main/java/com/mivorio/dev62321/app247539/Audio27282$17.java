package com.mivorio.dev62321.app247539;

final class Audio27282$17 implements TrackInfoCallback {
	final Audio27282 outer;
	final AudioItem item;

	Audio27282$17(Audio27282 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is closed and dialog 2 is shown with the fields filled in below, so those
		// fields must be set before showDialog.
		outer.removeDialog(3);
		
		// The lookup is over
		Audio27282.clearTrackInfo(outer);
		
		// Fill in the track details
		outer.trackInfoTitle = item.title;
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;				
		} else {
			// No track info available
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
        // Open the track details at the top
        Audio27282.updateTrackInfoViews(outer);
    	
    	// Pop up the track details dialog
    	outer.showingTrackInfo = true;
    	Audio27282.refreshTrackInfoMenu(outer);		
		outer.showDialog(2);
	}
}
