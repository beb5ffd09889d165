/*
 * Closes dialog 3, ends the track-info lookup and shows the player, then fills the activity's
 * track-info fields from the selected item alone: it keeps the title and description, blanks
 * artist, album, genre and extra, updates the view, marks the dialog as shown and opens dialog 2.
 */
package com.mivorio.dev62321.app247539;

final class Audio27295_ShowTrackInfoRunnable implements Runnable {
    final Audio27295 activity;
    final AudioItem selectedItem;

    Audio27295_ShowTrackInfoRunnable(Audio27295 activity, AudioItem selectedItem) {
        this.activity = activity;
        this.selectedItem = selectedItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio27295.finishTrackInfoLookup(this.activity);
        Audio27295.showPlayer(this.activity);
        this.activity.trackInfoTitle = this.selectedItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoExtra = "";
        this.activity.trackInfoLocation = this.selectedItem.description;
        Audio27295.updateTrackInfo(this.activity);
        this.activity.trackInfoDialogShown = true;
        this.activity.showDialog(2);
    }
}
