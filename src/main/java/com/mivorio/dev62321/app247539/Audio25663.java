package com.mivorio.dev62321.app247539;

/**
 * Screen 25663: its tracks come through Audio25663_PlaylistManager, its track info through
 * Audio25663$16 to $19.
 */
public class Audio25663 extends PlaylistScreen
{
    /**
     * The manager whose state holds this screen's playlist.
     */
    @Override
    Class<?> getPlaylistManagerClass ()
    {
        return Audio25663_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist ()
    {
        // The playlist is kept by the manager, not by this activity. Getter and setter must use
        // the same slot.
        return Audio25663_PlaylistManager.getCurrentPlaylist ();
    }

    @Override
    void setManagerPlaylist (Playlist playlist)
    {
        Audio25663_PlaylistManager.setCurrentPlaylist (playlist);
    }

    @Override
    boolean isLoadingOrExpanding ()
    {
        // Asks the manager about a load for this activity.
        return Audio25663_PlaylistManager.isLoadingOrExpanding (this);
    }

    @Override
    boolean isSavingOrExpanding ()
    {
        return Audio25663_PlaylistManager.isSavingOrExpanding (this);
    }

    @Override
    int[] getTrackArrays ()
    {
        // Four arrays in a fixed order: files, titles, descriptions, types.
        return new int[] {R.array.Audio25663_track_files, R.array.Audio25663_track_titles,
            R.array.Audio25663_track_descriptions, R.array.Audio25663_track_types};
    }

    @Override
    int getTitleResId ()
    {
        return R.string.Audio25663_activity_title;
    }

    @Override
    MetadataTask.Callback createMetadataCallback (AudioItem item)
    {
        // Each factory returns a new helper tied to this activity and item.
        return new Audio25663$16 (this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback (AudioItem item)
    {
        return new Audio25663$17 (this, item);
    }

    @Override
    Runnable createShowBasicTrackInfoRunnable (AudioItem item)
    {
        return new Audio25663$18 (this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable ()
    {
        // Unlike its sibling screens, this one gives its helpers instance methods, not static
        // ones.
        return new Audio25663$19 (this);
    }

    // The track info helpers (Audio25663$16 to $18) reach the activity through these and through
    // showTrackInfo.

    // Drops the finished task and its item.
    void clearTrackInfoState ()
    {
        clearTrackInfo ();
    }

    // Opens the track info scrolled to the top.
    void prepareTrackInfoDialog ()
    {
        updateTrackInfoViews ();
    }

    // Refreshes the menu.
    void refreshTrackInfoViews ()
    {
        invalidateOptionsMenu ();
    }
}
