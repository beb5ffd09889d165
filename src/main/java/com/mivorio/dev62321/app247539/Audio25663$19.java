/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class Audio25663$19
  implements Runnable
{
  final Audio25663 this$0;

  Audio25663$19(Audio25663 paramAudio25663)
  {
    this.this$0 = paramAudio25663;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
