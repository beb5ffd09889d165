/*
 * Closes dialog 3 and shows a toast saying the track info could not be retrieved.
 */
package com.mivorio.dev62321.app247539;

import android.widget.Toast;

final class Audio25673$19
  implements Runnable
{
  final Audio25673 owner;

  Audio25673$19(Audio25673 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
