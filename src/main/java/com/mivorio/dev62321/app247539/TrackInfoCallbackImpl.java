/*
 * Copies a track-info result for the selected item into the activity: it closes dialog 3, ends the
 * lookup, takes the title and location from the item and artist, album and genre from the result,
 * then updates the view, shows the player and opens dialog 2.
 */
package com.mivorio.dev62321.app247539;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audio27295 activity;
    final AudioItem selectedItem;

    TrackInfoCallbackImpl(Audio27295 activity, AudioItem selectedItem) {
        this.activity = activity;
        this.selectedItem = selectedItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio27295.finishTrackInfoLookup(this.activity);
        this.activity.trackInfoTitle = this.selectedItem.title;
        // A null result still opens the dialog, with artist, album and genre blanked rather than
        // left over from an earlier lookup.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoGenre = trackInfo.genre;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }
        this.activity.trackInfoExtra = "";
        this.activity.trackInfoLocation = this.selectedItem.description;
        Audio27295.updateTrackInfo(this.activity);
        this.activity.trackInfoDialogShown = true;
        Audio27295.showPlayer(this.activity);
        this.activity.showDialog(2);
    }
}
