/*
 * Passes a metadata result for the selected item to the activity, and stores the error output in
 * the activity's metadataError only for error codes -3 and -1; other codes are ignored.
 */
package com.mivorio.dev62321.app247539;

final class Audio27295_MetadataCallback implements MetadataTask.Callback {
    final Audio27295 activity;
    final AudioItem selectedItem;

    Audio27295_MetadataCallback(Audio27295 activity, AudioItem selectedItem) {
        this.activity = activity;
        this.selectedItem = selectedItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        Audio27295.onTrackMetadata(this.activity, this.selectedItem, trackInfo);
    }

    @Override
    public final void onError(String output, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.activity.metadataError = output;
        }
    }
}
