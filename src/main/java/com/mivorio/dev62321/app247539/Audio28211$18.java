/*
 * Shows dialog 2 for one item when no lookup result is available. The title and description come
 * from the item, and all other track-info fields are emptied.
 */
package com.mivorio.dev62321.app247539;

final class Audio28211$18 implements Runnable {
	final Audio28211 outer;
	final AudioItem val$item;

	Audio28211$18(Audio28211 audio, AudioItem item) {
		this.outer = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio28211.clearTrackInfo(this.outer);
		// Unlike the callback path, the menu refresh runs before showingTrackInfo becomes true, so
		// it sees the earlier flag value.
		Audio28211.refreshTrackInfoMenu(this.outer);
		this.outer.trackInfoTitle = this.val$item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.val$item.description;
		Audio28211.updateTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
