/*
 * Fills the Audio28216 track info fields when a lookup finishes, then opens dialog 2 after
 * removing dialog 3. Title and description come from the captured item; artist, album and year
 * come from the result, or become empty strings when it is null.
 */
package com.mivorio.dev62321.app247539;

final class Audio28216$17
    implements TrackInfoCallback
{

    final Audio28216 this$0;
    final AudioItem val$item;

    Audio28216$17(Audio28216 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio28216.clearPendingTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Binding follows the assignments above so the bound fields show the new values, and
        // showingTrackInfo is set before showDialog(2).
        Audio28216.bindTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        Audio28216.resetTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
