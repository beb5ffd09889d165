/*
 * Passes a MetadataTask result for one AudioItem back to its Audio25667 owner: a result is shown
 * through showTrackInfo, and some error messages are stored.
 */
package com.mivorio.dev62321.app247539;

final class Audio25667$16 implements MetadataTask.Callback {
    final Audio25667 owner;

    final AudioItem item;

    Audio25667$16(Audio25667 audio25667, AudioItem audioitem) {
        super();
        owner = audio25667;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        owner.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message string in owner.lastHtml; any other code changes
        // nothing on the owner.
        switch (i) {
        case -3:
        case -1:
            owner.lastHtml = s;
            break;
        }
    }
}
