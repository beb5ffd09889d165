/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, since duration 1
 * is Toast.LENGTH_LONG.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class Audio26663$19 implements Runnable {

   final Audio26663 this$0;


   Audio26663$19(Audio26663 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
