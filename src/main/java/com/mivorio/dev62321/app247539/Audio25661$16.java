/*
 * Callback for a metadata lookup on one item. A result is passed, with the owner and the item, to
 * Audio25661.showTrackInfo.
 */
package com.mivorio.dev62321.app247539;

final class Audio25661$16
        implements MetadataTask.Callback {
    final /* synthetic */ Audio25661 owner;
    final /* synthetic */ AudioItem item;

    Audio25661$16(Audio25661 runtime, AudioItem tempItem) {
        this.owner = runtime;
        this.item = tempItem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        Audio25661.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onError(final String message, final int status) {
        // Only statuses -3 and -1 store the message in the owner's lastBadHtml. Any other error is
        // ignored.
        if ((status == -3) || (status == -1)) {
            this.owner.lastBadHtml = message;
        }
    }
}
