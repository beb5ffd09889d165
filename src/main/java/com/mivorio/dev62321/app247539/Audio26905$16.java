/*
 * Receives the outcome of a metadata lookup for one AudioItem. A result is passed to
 * Audio26905.showTrackInfo together with that item. For error codes -3 and -1 the returned HTML is
 * kept in the owner's lastBadHtml, and every other error code is ignored.
 */
package com.mivorio.dev62321.app247539;

final class Audio26905$16
        implements MetadataTask.Callback
{
    Audio26905$16(Audio26905 audio26905, AudioItem audioItem) {
        this.owner = audio26905;
        this.item = audioItem;
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        switch (errorCode) {
            default:
                break;
            case -3:
            case -1:
                this.owner.lastBadHtml = badHtml;
                break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 ti2) {
        Audio26905.showTrackInfo(this.owner, this.item, ti2);
    }

    final Audio26905 owner;
    final AudioItem item;
}
