/*
 * Passes a metadata result to Audio28171.showTrackInfo for its item; on error codes -1 or -3 it
 * stores the error text in lastBadHtml and ignores any other code.
 */
package com.mivorio.dev62321.app247539;

final class Audio28171$16 implements MetadataTask.Callback {

    Audio28171$16(Audio28171 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 metadata) {
        Audio28171.showTrackInfo(audio, item, metadata);
    }

    @Override
    public final void onError(String s, int i) {
        switch(i) {
        default:
            return;

        case -1: 
        case -3: 
            break;
        }
        audio.lastBadHtml = s;
    }

    final Audio28171 audio;
    final AudioItem item;
}
