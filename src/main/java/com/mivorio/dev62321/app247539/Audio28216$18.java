/*
 * Shows dialog 2 with only the captured item's title and description, blanking artist, album, year
 * and shoutcast, after removing dialog 3 and clearing the pending lookup. Unlike the callback in
 * Audio28216$17, it resets the dialog before binding the fields.
 */
package com.mivorio.dev62321.app247539;

final class Audio28216$18
    implements Runnable
{

    final Audio28216 this$0;
    final AudioItem val$item;

    Audio28216$18(Audio28216 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio28216.clearPendingTrackInfo(this$0);
        Audio28216.resetTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio28216.bindTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
