/*
 * Callback for a metadata request about one AudioItem: on a result it has the Audio31341 instance
 * show the track info; on error codes -3 or -1 it keeps the returned HTML in lastBadHtml.
 */
package com.mivorio.dev62321.app247539;

final class Audio31341$16 implements MetadataTask.Callback {
    final Audio31341 audio;
    final AudioItem item;

    Audio31341$16(Audio31341 paramAudio31341, AudioItem paramAudioItem) {
        this.audio = paramAudio31341;
        this.item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int error) {
        // Other error codes are ignored, and lastBadHtml keeps its previous value.
        if ((error == -3) || (error == -1)) {
            this.audio.lastBadHtml = html;
        }
    }
}
