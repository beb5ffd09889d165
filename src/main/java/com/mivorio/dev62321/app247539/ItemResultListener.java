/*
 * Passes a metadata result for one item to the owner's showTrackInfo. On error, the returned html
 * is kept in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev62321.app247539;

final class ItemResultListener implements MetadataTask.Callback {
    final AudioItem item;
    final Audio27230 owner;

    ItemResultListener(Audio27230 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Any other error code is ignored and leaves lastBadHtml unchanged.
        if(errorCode == -3) {
            owner.lastBadHtml = html;
        } else if(errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
