/*
 * Metadata callback for one audio item: a result goes to Audio25671.showTrackInfo, and on error
 * codes -3 or -1 the returned HTML is kept in lastBadHtml. Other codes are ignored.
 */
package com.mivorio.dev62321.app247539;

final class Audio25671$16 implements MetadataTask.Callback {
    final Audio25671 audio;
    final AudioItem item;

    Audio25671$16(Audio25671 this$0, AudioItem audioItem) {
        this.audio = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        Audio25671.showTrackInfo(this.audio, this.item, result);
    }

    @Override
    public final void onError(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
