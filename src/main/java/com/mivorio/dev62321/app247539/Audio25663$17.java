/*
 * Fills the outer Audio25663's track-info fields when track info arrives for one AudioItem, then
 * replaces dialog 3 with dialog 2. Title and description come from the item; artist, album and
 * year come from the result, or are empty strings when it is null. The shoutcast text is always
 * cleared.
 */
package com.mivorio.dev62321.app247539;

final class Audio25663$17
  implements TrackInfoCallback
{
  final Audio25663 this$0;
  final AudioItem val$itemToLoad;

  Audio25663$17(Audio25663 paramAudio25663, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio25663;
    this.val$itemToLoad = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoState();
    this.this$0.trackInfoTitle = this.val$itemToLoad.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$itemToLoad.description;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showingTrackInfo = true;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showDialog(2);
  }
}
