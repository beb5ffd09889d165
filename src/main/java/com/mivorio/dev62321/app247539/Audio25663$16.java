/*
 * Callback for a MetadataTask on one AudioItem: a result goes with that item to the outer
 * Audio25663's showTrackInfo, and an error with code -3 or -1 stores its text in lastBadHtml.
 */
package com.mivorio.dev62321.app247539;

final class Audio25663$16
  implements MetadataTask.Callback
{
  final Audio25663 this$0;
  final AudioItem val$itemToUpdate;

  Audio25663$16(Audio25663 paramAudio25663, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio25663;
    this.val$itemToUpdate = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Every other error code is ignored.
    if ((paramInt != -3) && (paramInt != -1))
    {
      return;
    }
    this.this$0.lastBadHtml = paramString;
  }

  @Override
  public final void onResult(TrackInfo2 paramItemResult)
  {
    this.this$0.showTrackInfo(this.val$itemToUpdate, paramItemResult);
  }
}
