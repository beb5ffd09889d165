package com.mivorio.dev62321.app247539;

/**
 * Screen 27230: its tracks come through Audio27230_PlaylistManager, its track info through
 * ItemResultListener, Audio27230_TrackInfoLoadedCallback, Audio27230_ShowBasicTrackInfoRunnable,
 * UnableToGetTrackInfoRunnable.
 */
public class Audio27230 extends PlaylistScreen
{
    @Override
    Class<?> getPlaylistManagerClass ()
    {
        // The manager whose state holds this screen's playlist.
        return Audio27230_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist ()
    {
        // The playlist is kept by the manager, not by this activity. Getter and setter must use
        // the same slot.
        return Audio27230_PlaylistManager.getCurrentPlaylist ();
    }

    @Override
    void setManagerPlaylist (Playlist playlist)
    {
        Audio27230_PlaylistManager.setCurrentPlaylist (playlist);
    }

    @Override
    boolean isLoadingOrExpanding ()
    {
        // Asks the manager about a load for this activity.
        return Audio27230_PlaylistManager.isLoadingOrExpanding (this);
    }

    @Override
    boolean isSavingOrExpanding ()
    {
        return Audio27230_PlaylistManager.isSavingOrExpanding (this);
    }

    @Override
    int[] getTrackArrays ()
    {
        // Four arrays in a fixed order: files, titles, descriptions, types.
        return new int[] {R.array.Audio27230_track_files, R.array.Audio27230_track_titles,
            R.array.Audio27230_track_descriptions, R.array.Audio27230_track_types};
    }

    @Override
    int getTitleResId ()
    {
        return R.string.Audio27230_activity_title;
    }

    @Override
    MetadataTask.Callback createMetadataCallback (AudioItem item)
    {
        // Each factory returns a new helper tied to this activity and item.
        return new ItemResultListener (this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback (AudioItem item)
    {
        return new Audio27230_TrackInfoLoadedCallback (this, item);
    }

    @Override
    Runnable createShowBasicTrackInfoRunnable (AudioItem item)
    {
        return new Audio27230_ShowBasicTrackInfoRunnable (this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable ()
    {
        // Failures are reported by their own runnable, apart from the result helpers.
        return new UnableToGetTrackInfoRunnable (this);
    }

    // The track info helpers (Audio27230_TrackInfoLoadedCallback,
    // Audio27230_ShowBasicTrackInfoRunnable) reach the activity through these and through
    // showTrackInfo.

    // Drops the finished task and its item.
    void stopBlinking ()
    {
        // Despite its name, this only drops the finished track info task.
        clearTrackInfo ();
    }

    // Opens the track info scrolled to the top.
    void updateRefreshAction ()
    {
        updateTrackInfoViews ();
    }

    // Refreshes the menu.
    void refreshPlaylistView ()
    {
        invalidateOptionsMenu ();
    }
}
