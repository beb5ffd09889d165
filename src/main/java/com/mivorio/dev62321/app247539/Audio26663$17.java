/*
 * Fills Audio26663's track-info fields for one item from a lookup result and shows them. Dialog 3
 * is removed first and dialog 2 is shown last; the title and description come from the item.
 */
package com.mivorio.dev62321.app247539;

final class Audio26663$17 implements TrackInfoCallback {

   final Audio26663 this$0;
   final AudioItem val$item;


   Audio26663$17(Audio26663 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      Audio26663.clearTrackInfo(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result leaves artist, album and year empty rather than keeping earlier values, and
      // trackInfoShoutcast is cleared in both cases.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio26663.updateTrackInfoViews(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio26663.refreshTrackInfoMenu(this.this$0);
      this.this$0.showDialog(2);
   }
}
