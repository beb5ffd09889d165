/*
 * Shows track info without any lookup data. After removing dialog 3 and cancelling the lookup, it
 * takes title and description from the item, blanks the other fields and shows dialog 2.
 */
package com.mivorio.dev62321.app247539;

final class Audio26909$18 implements Runnable {
	final Audio26909 this$0;
	final AudioItem item;

	Audio26909$18(Audio26909 audio26909, AudioItem item) {
		this$0 = audio26909;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.cancelTrackInfo();
		this$0.prepareTrackInfoView();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
