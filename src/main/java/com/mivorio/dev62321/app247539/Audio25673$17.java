/*
 * Handles a looked-up TrackInfo for one AudioItem. It closes dialog 3, resets and refills the
 * owner's track info fields, then updates the views and menu before showing dialog 2.
 */
package com.mivorio.dev62321.app247539;

final class Audio25673$17
  implements TrackInfoCallback
{
  final Audio25673 owner;
  final AudioItem item;

  Audio25673$17(Audio25673 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audio25673.clearTrackInfo(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year blank, so only the item's
    // title and description appear.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio25673.updateTrackInfoViews(this.owner);
    this.owner.showingTrackInfo = true;
    Audio25673.refreshTrackInfoMenu(this.owner);
    this.owner.showDialog(2);
  }
}
