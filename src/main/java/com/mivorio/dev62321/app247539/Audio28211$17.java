/*
 * When track info arrives for one item, fills the outer object's track-info fields from it and
 * from the item. It then refreshes the views and menu, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev62321.app247539;

final class Audio28211$17 implements TrackInfoCallback {
	final Audio28211 outer;
	final AudioItem val$item;

	Audio28211$17(Audio28211 audio, AudioItem item) {
		outer = audio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		Audio28211.clearTrackInfo(outer);
		outer.trackInfoTitle = val$item.title;
		// A null info still shows the dialog, with only the item's title and description filled
		// and the other fields empty.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		Audio28211.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio28211.refreshTrackInfoMenu(outer);
		outer.showDialog(2);
	}
}
