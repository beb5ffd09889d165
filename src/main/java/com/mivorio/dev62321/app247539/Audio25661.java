/*
 * Supplies PlaylistScreen with one screen's specifics: the playlist is read and stored as
 * Audio25661_PlaylistManager's last playlist, tracks and title come from resources, and four
 * factories build the track info helpers. The static methods at the end forward those helpers'
 * calls to the activity's inherited track info and menu methods.
 */
package com.mivorio.dev62321.app247539;

/**
 * Screen 25661: its tracks come through Audio25661_PlaylistManager, its track info through
 * Audio25661$16 to $19.
 */
public class Audio25661 extends PlaylistScreen
{
    @Override
    Class<?> getPlaylistManagerClass ()
    {
        return Audio25661_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist ()
    {
        // Both playlist hooks go through the manager's last-playlist accessors.
        return Audio25661_PlaylistManager.getLastPlaylist ();
    }

    @Override
    void setManagerPlaylist (Playlist playlist)
    {
        Audio25661_PlaylistManager.setLastPlaylist (playlist);
    }

    @Override
    boolean isLoadingOrExpanding ()
    {
        return Audio25661_PlaylistManager.isLoadingOrExpanding (this);
    }

    @Override
    boolean isSavingOrExpanding ()
    {
        return Audio25661_PlaylistManager.isSavingOrExpanding (this);
    }

    @Override
    int[] getTrackArrays ()
    {
        // One array resource each for files, titles, descriptions and types, in that order.
        return new int[] {R.array.Audio25661_track_files, R.array.Audio25661_track_titles,
            R.array.Audio25661_track_descriptions, R.array.Audio25661_track_types};
    }

    @Override
    int getTitleResId ()
    {
        return R.string.Audio25661_activity_title;
    }

    @Override
    MetadataTask.Callback createMetadataCallback (AudioItem item)
    {
        return new Audio25661$16 (this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback (AudioItem item)
    {
        return new Audio25661$17 (this, item);
    }

    @Override
    Runnable createShowBasicTrackInfoRunnable (AudioItem item)
    {
        return new Audio25661$18 (this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable ()
    {
        // The error runnable, unlike the other three helpers, gets no item.
        return new Audio25661$19 (this);
    }

    // The track info helpers (Audio25661$16 to $18) are classes of their own and reach the
    // activity through these.
    static void showTrackInfo (Audio25661 activity, AudioItem item, TrackInfo2 info)
    {
        activity.showTrackInfo (item, info);
    }

    static void clearTrackInfo (Audio25661 activity)
    {
        activity.clearTrackInfo ();
    }

    static void updateTrackInfoViews (Audio25661 activity)
    {
        activity.updateTrackInfoViews ();
    }

    static void refreshTrackInfoMenu (Audio25661 activity)
    {
        // invalidateOptionsMenu has Android prepare the options menu again on its next pass.
        activity.invalidateOptionsMenu ();
    }
}
