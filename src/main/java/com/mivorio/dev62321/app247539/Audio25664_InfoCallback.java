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
		activity.infoTitle = item.title;
		if(trackinfo != null)
		{
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoGenre = trackinfo.genre;
		} else
		{
			// Without track info the fields are set to empty strings rather than null, so the
			// dialog never shows stale values from an earlier track.
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoPath = item.description;
		Audio25664.updateInfoDialog(activity);
		// infoReady is set only after updateInfoDialog has filled the fields, before the dialog is
		// prepared and shown.
		activity.infoReady = true;
		Audio25664.prepareInfoDialog(activity);
		activity.showDialog(2);
	}
	}
