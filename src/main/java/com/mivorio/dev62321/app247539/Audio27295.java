package com.mivorio.dev62321.app247539;

import android.app.Dialog;
import android.widget.TextView;

/**
 * Screen 27295: its tracks come through Audio27295_PlaylistManager, its track info through
 * Audio27295_MetadataCallback, TrackInfoCallbackImpl, Audio27295_ShowTrackInfoRunnable,
 * Audio27295_TrackInfoErrorRunnable.
 */
public class Audio27295 extends PlaylistScreen
{
    @Override
    Class<?> getPlaylistManagerClass ()
    {
        // The manager whose state holds this screen's playlist.
        return Audio27295_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist ()
    {
        // The playlist is kept by the manager, not by this activity. Getter and setter must use
        // the same slot.
        return Audio27295_PlaylistManager.getCurrentPlaylist ();
    }

    @Override
    void setManagerPlaylist (Playlist playlist)
    {
        Audio27295_PlaylistManager.setCurrentPlaylist (playlist);
    }

    @Override
    boolean isLoadingOrExpanding ()
    {
        // Asks the manager about a load for this activity.
        return Audio27295_PlaylistManager.isLoadingOrExpanding (this);
    }

    @Override
    boolean isSavingOrExpanding ()
    {
        return Audio27295_PlaylistManager.isSavingOrExpanding (this);
    }

    @Override
    int[] getTrackArrays ()
    {
        // Four arrays in a fixed order: files, titles, descriptions, types.
        return new int[] {R.array.Audio27295_track_files, R.array.Audio27295_track_titles,
            R.array.Audio27295_track_descriptions, R.array.Audio27295_track_types};
    }

    @Override
    int getTitleResId ()
    {
        return R.string.Audio27295_activity_title;
    }

    @Override
    MetadataTask.Callback createMetadataCallback (AudioItem item)
    {
        // The metadata callback made here also writes metadataError.
        return new Audio27295_MetadataCallback (this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback (AudioItem item)
    {
        return new TrackInfoCallbackImpl (this, item);
    }

    @Override
    Runnable createShowBasicTrackInfoRunnable (AudioItem item)
    {
        return new Audio27295_ShowTrackInfoRunnable (this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable ()
    {
        // Each factory returns a new helper tied to this activity and item.
        return new Audio27295_TrackInfoErrorRunnable (this);
    }

    // The track info helpers fill these; updateTrackInfo hands them to the dialog, the genre in
    // its year row, which onPrepareDialog heads Genre.
    String trackInfoGenre;
    /**
     * updateTrackInfo copies this into the dialog's Shoutcast row.
     */
    String trackInfoExtra;
    /**
     * updateTrackInfo copies this into the description, replacing the item's own text.
     */
    String trackInfoLocation;
    boolean trackInfoDialogShown;

    // The metadata callback (Audio27295_MetadataCallback) keeps the text of a failed stream here.
    volatile String metadataError;

    // The track info helpers (Audio27295_MetadataCallback, TrackInfoCallbackImpl,
    // Audio27295_ShowTrackInfoRunnable) reach the activity through these.
    static void onTrackMetadata (Audio27295 activity, AudioItem item, TrackInfo2 info)
    {
        // A failure is told just before its result, so metadataError is current here.
        if (activity.metadataError != null)
            activity.lastBadHtml = activity.metadataError;
        // A null metadataError leaves lastBadHtml as it was, so an earlier failure's text stays.
        activity.showTrackInfo (item, info);
    }

    // Drops the finished task and its item.
    static void finishTrackInfoLookup (Audio27295 activity)
    {
        activity.clearTrackInfo ();
    }

    // Called once the fields are set, just before trackInfoDialogShown: the dialog shows them,
    // scrolled to the top.
    static void updateTrackInfo (Audio27295 activity)
    {
        // The copied fields overwrite whatever the helpers set there. Genre, extra and location
        // must be filled before this call.
        activity.trackInfoYear = activity.trackInfoGenre;
        activity.trackInfoShoutcast = activity.trackInfoExtra;
        activity.trackInfoDescription = activity.trackInfoLocation;
        // Set before the views update, so they are drawn as track info.
        activity.showingTrackInfo = true;
        activity.updateTrackInfoViews ();
    }

    /**
     * Runs every time a dialog is shown, so the Genre heading is applied again on each showing.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        // The base prepares the dialog first, so the heading set after it is the one that stays.
        super.onPrepareDialog (id, dialog);
        // 2 is the track info dialog.
        if (id == 2 && trackInfoView != null)
            ((TextView) trackInfoView.findViewById (R.id.year_heading)).setText (R.string.track_info_genre);
    }

    // Refreshes the menu.
    static void showPlayer (Audio27295 activity)
    {
        // Despite its name, this only rebuilds the options menu.
        activity.invalidateOptionsMenu ();
    }
}
