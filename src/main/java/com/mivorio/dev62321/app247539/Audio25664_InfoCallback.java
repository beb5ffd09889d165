package com.mivorio.dev62321.app247539;

/**
 * Fills in the track info of Audio25664 from the fetched info - or with empty values if there is none -
 * and shows the info dialog.
 */
final class Audio25664_InfoCallback implements TrackInfoCallback
	{
	final Audio25664 activity;
	final AudioItem item;

	Audio25664_InfoCallback(Audio25664 audio25664, AudioItem audioitem)
	{
		activity = audio25664;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the fetched info.
		activity.removeDialog(3);
		Audio25664.resetInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			// Without track info the fields are set to empty strings rather than null, so the
			// dialog never shows stale values from an earlier track.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio25664.updateInfoDialog(activity);
		// showingTrackInfo is set only after the fields are filled, before the dialog is prepared and
		// shown.
		activity.showingTrackInfo = true;
		Audio25664.prepareInfoDialog(activity);
		activity.showDialog(2);
	}
	}
