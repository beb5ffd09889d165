package com.mivorio.dev62321.app247539;

/**
 * Shows the info dialog of Audio25664 for a track with only its title and path filled in.
 */
final class Audio25664_InfoRunnable implements Runnable
	{
	final Audio25664 activity;
	final AudioItem item;

	Audio25664_InfoRunnable(Audio25664 audio25664, AudioItem audioitem)
	{
		activity = audio25664;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown with only the title and path.
		activity.removeDialog(3);
		Audio25664.resetInfoDialog(activity);
		// Here the dialog is prepared before the fields are filled, the opposite order to
		// Audio25664_InfoCallback.
		Audio25664.prepareInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio25664.updateInfoDialog(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	}
