/*
 * Shows the track info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast set to empty strings.
 */
package com.mivorio.dev62321.app247539;

final class Audio25676_ShowTrackInfoRunnable
    implements Runnable
{
    final Audio25676 owner;
	final AudioItem item;
    

    Audio25676_ShowTrackInfoRunnable(Audio25676 owner, AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and the owner's fields are filled before prepareTrackInfoDialog and
        // showDialog(2) run.
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.hideTrackInfoViews();

        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoTitle = item.title;
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
