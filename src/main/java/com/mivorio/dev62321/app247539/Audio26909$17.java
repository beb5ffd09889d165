/*
 * Fills the owner's track-info fields from a lookup result and shows them. It removes dialog 3,
 * cancels the pending lookup and takes title and description from the item. A null info blanks
 * artist, album and year before dialog 2 is shown.
 */
package com.mivorio.dev62321.app247539;

final class Audio26909$17 implements TrackInfoCallback {
	final Audio26909 this$0;
	final AudioItem item;

	Audio26909$17(Audio26909 audio26909, AudioItem item) {
		this$0 = audio26909;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		this$0.cancelTrackInfo();
		this$0.trackInfoTitle = item.title;
		if(info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoView();
		this$0.showDialog(2);
	}
}
