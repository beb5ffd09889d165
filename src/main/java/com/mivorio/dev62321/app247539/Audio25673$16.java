/*
 * Handles a MetadataTask outcome for one AudioItem, forwarding results to showTrackInfo.
 */
package com.mivorio.dev62321.app247539;

final class Audio25673$16
  implements MetadataTask.Callback
{
  final Audio25673 owner;
  final AudioItem item;

  Audio25673$16(Audio25673 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // only the -1 and -3 error codes keep the response
    switch (errorCode)
    {
    // Cases -1 and -3 are empty and fall out of the switch to the assignment.
    default:
      return;
    case -1:
    case -3:
    }
    this.owner.lastHtml = html;
  }

  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    Audio25673.showTrackInfo(this.owner, this.item, trackInfo);
  }
}
