/*
 * Shows track info built only from the item's own title and description after removing dialog 3,
 * stopping the blinking and refreshing the playlist view, then opens dialog 2.
 */
package com.mivorio.dev62321.app247539;

final class Audio27230_ShowBasicTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio27230 owner;

    Audio27230_ShowBasicTrackInfoRunnable(Audio27230 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.refreshPlaylistView();
        owner.trackInfoTitle = item.title;
        // Every other info field is overwritten with an empty string so values from a previously
        // shown track never appear in the dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateRefreshAction();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
