/*
 * Callback for a metadata lookup for one AudioItem: a result goes with that item to
 * handleTrackInfo, error codes -3 and -1 keep their message in lastBadHtml, and other codes are
 * ignored.
 */
package com.mivorio.dev62321.app247539;

final class Audio28055$16 implements MetadataTask.Callback {
    Audio28055$16(Audio28055 audio, AudioItem audioitem) {
        super();
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        if (i != -3 && i != -1) {
            return;
        }
        outer.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        outer.handleTrackInfo(item, trackinfo2);
    }

    final Audio28055 outer;
    final AudioItem item;
}
