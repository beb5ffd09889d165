package com.mivorio.dev62321.app247539;

/**
 * Screen 28216: its tracks come through Audio28216_PlaylistManager, its track info through
 * Audio28216$16 to $19.
 */
public class Audio28216 extends PlaylistScreen
{
    @Override
    Class<?> getPlaylistManagerClass ()
    {
        // Returns the class itself, because the manager is only reached through its static methods
        // here.
        return Audio28216_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist ()
    {
        // The playlist is held by the manager and read and written only through these two static
        // calls.
        return Audio28216_PlaylistManager.getCurrentPlaylist ();
    }

    @Override
    void setManagerPlaylist (Playlist playlist)
    {
        Audio28216_PlaylistManager.setCurrentPlaylist (playlist);
    }

    @Override
    boolean isLoadingOrExpanding ()
    {
        return Audio28216_PlaylistManager.isLoadingOrExpanding (this);
    }

    @Override
    boolean isSavingOrExpanding ()
    {
        return Audio28216_PlaylistManager.isSavingOrExpanding (this);
    }

    @Override
    int[] getTrackArrays ()
    {
        // One array resource per track field, in the order files, titles, descriptions, types.
        return new int[] {R.array.Audio28216_track_files, R.array.Audio28216_track_titles,
            R.array.Audio28216_track_descriptions, R.array.Audio28216_track_types};
    }

    @Override
    int getTitleResId ()
    {
        return R.string.Audio28216_activity_title;
    }

    @Override
    MetadataTask.Callback createMetadataCallback (AudioItem item)
    {
        // Each factory call builds a new helper holding this activity and the item. None is kept
        // or reused.
        return new Audio28216$16 (this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback (AudioItem item)
    {
        return new Audio28216$17 (this, item);
    }

    @Override
    Runnable createShowBasicTrackInfoRunnable (AudioItem item)
    {
        return new Audio28216$18 (this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable ()
    {
        return new Audio28216$19 (this);
    }

    // The track info helpers (Audio28216$16 to $18) are classes of their own and reach the
    // activity through these.
    static void showTrackInfo (Audio28216 activity, AudioItem item, TrackInfo2 info)
    {
        // Forwards to the instance method of the same name, with no checks of its own.
        activity.showTrackInfo (item, info);
    }

    // Drops the finished task and its item.
    static void clearPendingTrackInfo (Audio28216 activity)
    {
        activity.clearTrackInfo ();
    }

    // Opens the track info scrolled to the top.
    static void bindTrackInfoFields (Audio28216 activity)
    {
        activity.updateTrackInfoViews ();
    }

    // Refreshes the menu.
    static void resetTrackInfoDialog (Audio28216 activity)
    {
        activity.invalidateOptionsMenu ();
    }
}
