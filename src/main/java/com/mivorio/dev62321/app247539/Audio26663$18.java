/*
 * Fallback that shows track info for one item with only its title and description, leaving artist,
 * album, year and trackInfoShoutcast empty, after removing dialog 3 and before showing dialog 2.
 */
package com.mivorio.dev62321.app247539;

final class Audio26663$18 implements Runnable {

   final Audio26663 this$0;
   final AudioItem val$item;


   Audio26663$18(Audio26663 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio26663.clearTrackInfo(this.this$0);
      // Unlike the info callback, this calls refreshTrackInfoMenu before the fields are set, not after.
      Audio26663.refreshTrackInfoMenu(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio26663.updateTrackInfoViews(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
