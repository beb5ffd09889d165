/*
 * Runnable that removes dialog 3 and shows dialog 2 for one AudioItem, using only the item's title
 * and description and leaving artist, album, year and shoutcast empty.
 */
package com.mivorio.dev62321.app247539;

final class Audio25663$18
  implements Runnable
{
  final Audio25663 this$0;
  final AudioItem val$itemToLoad;

  Audio25663$18(Audio25663 paramAudio25663, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio25663;
    this.val$itemToLoad = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoState();
    // The views are refreshed here on the cleared state, before the fields below are set.
    this.this$0.refreshTrackInfoViews();
    this.this$0.trackInfoTitle = this.val$itemToLoad.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$itemToLoad.description;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
