package com.mivorio.dev62321.app247539;

/**
 * Relays a metadata lookup for one AudioItem back to its Audio25657, passing a result and the item
 * to showTrackInfo.
 */
final class Audio25657$16 implements MetadataTask.Callback {
    final Audio25657 audio;
    final AudioItem item;

    Audio25657$16(final Audio25657 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo) {
        Audio25657.showTrackInfo(this.audio, this.item, trackInfo);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 store the returned HTML in lastBadHtml; any other code keeps the
        // previous value.
        if (n != -3 && n != -1) {
            return;
        }
        this.audio.lastBadHtml = lastBadHtml;
    }
}
