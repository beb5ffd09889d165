/*
 * Passes a metadata lookup result for one item to Audio28211.showTrackInfo. On error codes -3 or
 * -1, it keeps the returned HTML in lastBadHtml.
 */
package com.mivorio.dev62321.app247539;

final class Audio28211$16 implements MetadataTask.Callback {
	final Audio28211 outer;
	final AudioItem val$item;

	Audio28211$16(Audio28211 audio, AudioItem item) {
		outer = audio;
		val$item = item;
	}

	@Override
	public final void onResult(TrackInfo2 metadata) {
		Audio28211.showTrackInfo(outer, val$item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		if ((code == -3) || (code == -1))
			outer.lastBadHtml = html;
	}
}
