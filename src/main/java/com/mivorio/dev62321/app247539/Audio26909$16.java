/*
 * Metadata callback bound to one item: error types -3 and -1 store the failing path in
 * lastBadHtml, and other types are ignored. A result goes to showTrackInfo for that item.
 */
package com.mivorio.dev62321.app247539;

final class Audio26909$16 implements MetadataTask.Callback {
	final Audio26909 this$0;
	final AudioItem item;

	Audio26909$16(Audio26909 audio26909, AudioItem item) {
		this$0 = audio26909;
		this.item = item;
	}

	@Override
	public final void onError(String path, int type) {
		switch(type) {
			default: {
				break;
			}
			case -3:
			case -1:
				this$0.lastBadHtml = path;
				break;
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		this$0.showTrackInfo(item, trackInfo);
	}
}
