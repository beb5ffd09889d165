/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description, leaving every
 * other track info field blank.
 */
package com.mivorio.dev62321.app247539;

final class Audio25673$18
  implements Runnable
{
  final Audio25673 owner;
  final AudioItem item;

  Audio25673$18(Audio25673 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio25673.clearTrackInfo(this.owner);
    // Unlike the TrackInfo callback, this refreshes the menu before showingTrackInfo becomes true.
    Audio25673.refreshTrackInfoMenu(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio25673.updateTrackInfoViews(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
