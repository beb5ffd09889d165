/*
 * Fills in PlaylistScreen's hooks for one screen: its playlist lives in
 * Audio25655_PlaylistManager's current playlist, its tracks and title come from resources, and
 * factories build the four track info helpers. Those helpers call back into the activity through
 * the static bridges at the end, which only forward to the inherited methods.
 */
package com.mivorio.dev62321.app247539;

/**
 * Screen 25655: its tracks come through Audio25655_PlaylistManager, its track info through
 * Audio25655$16 to $19.
 */
public class Audio25655 extends PlaylistScreen
{
    @Override
    Class<?> getPlaylistManagerClass ()
    {
        return Audio25655_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist ()
    {
        return Audio25655_PlaylistManager.getCurrentPlaylist ();
    }

    @Override
    void setManagerPlaylist (Playlist playlist)
    {
        Audio25655_PlaylistManager.setCurrentPlaylist (playlist);
    }

    /**
     * Loading and saving state is kept by the manager, which is passed this activity for each
     * query.
     */
    @Override
    boolean isLoadingOrExpanding ()
    {
        return Audio25655_PlaylistManager.isLoadingOrExpanding (this);
    }

    @Override
    boolean isSavingOrExpanding ()
    {
        return Audio25655_PlaylistManager.isSavingOrExpanding (this);
    }

    @Override
    int[] getTrackArrays ()
    {
        // Four array resources in the order files, titles, descriptions, types, the same order
        // every screen uses.
        return new int[] {R.array.Audio25655_track_files, R.array.Audio25655_track_titles,
            R.array.Audio25655_track_descriptions, R.array.Audio25655_track_types};
    }

    @Override
    int getTitleResId ()
    {
        return R.string.Audio25655_activity_title;
    }

    @Override
    MetadataTask.Callback createMetadataCallback (AudioItem item)
    {
        // Each factory call builds a new helper holding this activity, and the item where one is
        // given.
        return new Audio25655$16 (this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback (AudioItem item)
    {
        return new Audio25655$17 (this, item);
    }

    @Override
    Runnable createShowBasicTrackInfoRunnable (AudioItem item)
    {
        return new Audio25655$18 (this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable ()
    {
        return new Audio25655$19 (this);
    }

    // The track info helpers (Audio25655$16 to $18) are classes of their own and reach the
    // activity through these.
    static void showTrackInfo (Audio25655 activity, AudioItem item, TrackInfo2 info)
    {
        activity.showTrackInfo (item, info);
    }

    static void clearTrackInfo (Audio25655 activity)
    {
        activity.clearTrackInfo ();
    }

    static void updateTrackInfoViews (Audio25655 activity)
    {
        activity.updateTrackInfoViews ();
    }

    static void refreshTrackInfoMenu (Audio25655 activity)
    {
        activity.invalidateOptionsMenu ();
    }
}
