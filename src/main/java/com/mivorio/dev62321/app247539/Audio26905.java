/*
 * Supplies PlaylistScreen with the specifics of screen 26905: the playlist is
 * Audio26905_PlaylistManager's loaded playlist, tracks and title come from resources, and four
 * factories build the track info helpers. The static methods at the end let those helpers reach
 * the activity, and each one forwards a single call to an inherited method.
 */
package com.mivorio.dev62321.app247539;

/**
 * Screen 26905: its tracks come through Audio26905_PlaylistManager, its track info through
 * Audio26905$16 to $19.
 */
public class Audio26905 extends PlaylistScreen
{
    @Override
    Class<?> getPlaylistManagerClass ()
    {
        return Audio26905_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist ()
    {
        return Audio26905_PlaylistManager.getLoadedPlaylist ();
    }

    @Override
    void setManagerPlaylist (Playlist playlist)
    {
        Audio26905_PlaylistManager.setLoadedPlaylist (playlist);
    }

    @Override
    boolean isLoadingOrExpanding ()
    {
        // The manager's isLoading alone answers this, and nothing here asks about expanding.
        return Audio26905_PlaylistManager.isLoading (this);
    }

    @Override
    boolean isSavingOrExpanding ()
    {
        // Likewise, isSaving alone answers the saving query.
        return Audio26905_PlaylistManager.isSaving (this);
    }

    @Override
    int[] getTrackArrays ()
    {
        // Array resources for files, titles, descriptions and types, in that order.
        return new int[] {R.array.Audio26905_track_files, R.array.Audio26905_track_titles,
            R.array.Audio26905_track_descriptions, R.array.Audio26905_track_types};
    }

    @Override
    int getTitleResId ()
    {
        return R.string.Audio26905_activity_title;
    }

    @Override
    MetadataTask.Callback createMetadataCallback (AudioItem item)
    {
        // A new helper per call, holding this activity and the item.
        return new Audio26905$16 (this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback (AudioItem item)
    {
        return new Audio26905$17 (this, item);
    }

    @Override
    Runnable createShowBasicTrackInfoRunnable (AudioItem item)
    {
        return new Audio26905$18 (this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable ()
    {
        // Only the error runnable is built without an item.
        return new Audio26905$19 (this);
    }

    // The track info helpers (Audio26905$16 to $18) are classes of their own and reach the
    // activity through these.
    static void showTrackInfo (Audio26905 activity, AudioItem item, TrackInfo2 info)
    {
        activity.showTrackInfo (item, info);
    }

    // Drops the finished task and its item.
    static void dismissTrackInfoLoading (Audio26905 activity)
    {
        activity.clearTrackInfo ();
    }

    static void updateTrackInfoViews (Audio26905 activity)
    {
        activity.updateTrackInfoViews ();
    }

    // Refreshes the menu.
    static void resetTrackInfoFields (Audio26905 activity)
    {
        activity.invalidateOptionsMenu ();
    }
}
