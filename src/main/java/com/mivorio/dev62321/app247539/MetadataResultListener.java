/*
 * Adapts MetadataTask results to the owner: a result opens the track-info dialog for the item, and
 * errors only record the returned html.
 */
package com.mivorio.dev62321.app247539;

final class MetadataResultListener implements MetadataTask.Callback {
    final Audio26665 owner;
    final AudioItem item;

    MetadataResultListener(Audio26665 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 result) {
        owner.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(final String html, final int statusCode) {
        // Only codes -3 and -1 store the html; other codes leave lastBadHtml unchanged.
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
