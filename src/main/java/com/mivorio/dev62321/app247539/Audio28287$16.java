/*
 * Metadata callback tied to one AudioItem. A result is handed to the outer showTrackInfo; errors
 * are mostly ignored.
 */
package com.mivorio.dev62321.app247539;

final class Audio28287$16 implements MetadataTask.Callback {
    final Audio28287 this$0;
    final AudioItem item;

    Audio28287$16(Audio28287 audio28287, AudioItem audioItem) {
        super();
        this$0 = audio28287;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 ir) {
        this$0.showTrackInfo(item, ir);
    }

    @Override
    public final void onError(String eurl, int err) {
        // Only error codes -3 and -1 store the URL in lastHtml. Any other code leaves it
        // unchanged.
        switch (err) {
        case -3:
        case -1:
            this$0.lastHtml = eurl;
            break;
        }
    }
}
