package com.mivorio.dev62321.app247539;

/**
 * Screen 28055: its tracks come through Audio28055_PlaylistManager, its track info through
 * Audio28055$16 to $19.
 */
public class Audio28055 extends PlaylistScreen
{
    @Override
    Class<?> getPlaylistManagerClass ()
    {
        // Returns the class itself, because the manager is only reached through its static methods
        // here.
        return Audio28055_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist ()
    {
        // The playlist is held by the manager and read and written only through these two static
        // calls.
        return Audio28055_PlaylistManager.getLoadedPlaylist ();
    }

    @Override
    void setManagerPlaylist (Playlist playlist)
    {
        Audio28055_PlaylistManager.setLoadedPlaylist (playlist);
    }

    @Override
    boolean isLoadingOrExpanding ()
    {
        return Audio28055_PlaylistManager.isLoading (this);
    }

    @Override
    boolean isSavingOrExpanding ()
    {
        return Audio28055_PlaylistManager.isSaving (this);
    }

    @Override
    int[] getTrackArrays ()
    {
        // One array resource per track field, in the order files, titles, descriptions, types.
        return new int[] {R.array.Audio28055_track_files, R.array.Audio28055_track_titles,
            R.array.Audio28055_track_descriptions, R.array.Audio28055_track_types};
    }

    @Override
    int getTitleResId ()
    {
        return R.string.Audio28055_activity_title;
    }

    @Override
    MetadataTask.Callback createMetadataCallback (AudioItem item)
    {
        // Each factory call builds a new helper holding this activity and the item. None is kept
        // or reused.
        return new Audio28055$16 (this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback (AudioItem item)
    {
        return new Audio28055$17 (this, item);
    }

    @Override
    Runnable createShowBasicTrackInfoRunnable (AudioItem item)
    {
        return new Audio28055$18 (this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable ()
    {
        return new Audio28055$19 (this);
    }

    // The track info helpers (Audio28055$16 to $18) reach the activity through these.
    void handleTrackInfo (AudioItem item, TrackInfo2 info)
    {
        // Each helper below only forwards to the named activity method, with no checks of its own.
        showTrackInfo (item, info);
    }

    // Drops the finished task and its item.
    void resetTrackInfoViews ()
    {
        clearTrackInfo ();
    }

    // Opens the track info scrolled to the top.
    void removeAlbumArt ()
    {
        updateTrackInfoViews ();
    }

    // Refreshes the menu.
    void showAd ()
    {
        invalidateOptionsMenu ();
    }
}
