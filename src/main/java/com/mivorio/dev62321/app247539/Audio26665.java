package com.mivorio.dev62321.app247539;

/**
 * Screen 26665: its tracks come through Audio26665_PlaylistManager, its track info through
 * MetadataResultListener, Audio26665_TrackInfoLoadedCallback, ShowBasicTrackInfoRunnable,
 * Audio26665_TrackInfoErrorRunnable.
 */
public class Audio26665 extends PlaylistScreen
{
    @Override
    Class<?> getPlaylistManagerClass ()
    {
        // The manager whose state holds this screen's playlist.
        return Audio26665_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist ()
    {
        // The playlist is kept by the manager, not by this activity. Getter and setter must use
        // the same slot.
        return Audio26665_PlaylistManager.getCurrentPlaylist ();
    }

    @Override
    void setManagerPlaylist (Playlist playlist)
    {
        Audio26665_PlaylistManager.setCurrentPlaylist (playlist);
    }

    @Override
    boolean isLoadingOrExpanding ()
    {
        // Asks the manager about a load for this activity.
        return Audio26665_PlaylistManager.isLoadingOrExpanding (this);
    }

    @Override
    boolean isSavingOrExpanding ()
    {
        return Audio26665_PlaylistManager.isSavingOrExpanding (this);
    }

    @Override
    int[] getTrackArrays ()
    {
        // Four arrays in a fixed order: files, titles, descriptions, types.
        return new int[] {R.array.Audio26665_track_files, R.array.Audio26665_track_titles,
            R.array.Audio26665_track_descriptions, R.array.Audio26665_track_types};
    }

    @Override
    int getTitleResId ()
    {
        return R.string.Audio26665_activity_title;
    }

    @Override
    MetadataTask.Callback createMetadataCallback (AudioItem item)
    {
        // Each factory returns a new helper tied to this activity and item.
        return new MetadataResultListener (this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback (AudioItem item)
    {
        return new Audio26665_TrackInfoLoadedCallback (this, item);
    }

    @Override
    Runnable createShowBasicTrackInfoRunnable (AudioItem item)
    {
        return new ShowBasicTrackInfoRunnable (this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable ()
    {
        // Failures get their own runnable, which only removes dialog 3 and shows a toast.
        return new Audio26665_TrackInfoErrorRunnable (this);
    }

    // The track info helpers set this once the dialog is to show; bindTrackInfoViews, called just
    // before, sets showingTrackInfo, which the dialog reads.
    boolean trackInfoShowing;

    // The track info helpers (MetadataResultListener, Audio26665_TrackInfoLoadedCallback,
    // ShowBasicTrackInfoRunnable) reach the activity through these.
    void showTrackInfoDialog (AudioItem item, TrackInfo2 info)
    {
        // The helpers go through this method rather than calling showTrackInfo themselves.
        showTrackInfo (item, info);
    }

    // Drops the finished task and its item.
    void resetTrackInfo ()
    {
        clearTrackInfo ();
    }

    // Called once the fields are set: the dialog shows, scrolled to the top.
    void bindTrackInfoViews ()
    {
        // Set before the views update, so they are drawn as track info.
        showingTrackInfo = true;
        updateTrackInfoViews ();
    }

    // Refreshes the menu.
    void startTrackInfoAnimation ()
    {
        // Despite its name, this only rebuilds the options menu.
        invalidateOptionsMenu ();
    }
}
