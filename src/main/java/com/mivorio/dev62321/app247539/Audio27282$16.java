/*
 * Metadata lookup callback: error codes -3 or -1 store the returned text in outer.lastHtml, and a
 * result is shown for the captured item.
 */
package com.mivorio.dev62321.app247539;

final class Audio27282$16 implements MetadataTask.Callback {
	final Audio27282 outer;
	final AudioItem item;

	Audio27282$16(Audio27282 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}

	@Override
	public void onError(String s, int i) {
		if (i == -3 || i == -1){
			outer.lastHtml = s;
		}
	}

	@Override
	public void onResult(TrackInfo2 trackinfo2) {
			outer.showTrackInfo(item, trackinfo2);
	}
}
