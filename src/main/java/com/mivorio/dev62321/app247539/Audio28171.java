package com.mivorio.dev62321.app247539;

/**
 * Screen 28171: its tracks come through Audio28171_PlaylistManager, its track info through
 * Audio28171$16 to $19.
 */
public class Audio28171 extends PlaylistScreen
{
    @Override
    Class<?> getPlaylistManagerClass ()
    {
        // Returns the class itself, because the manager is only reached through its static methods
        // here.
        return Audio28171_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist ()
    {
        // The playlist is held by the manager and read and written only through these two static
        // calls.
        return Audio28171_PlaylistManager.getCurrentPlaylist ();
    }

    @Override
    void setManagerPlaylist (Playlist playlist)
    {
        Audio28171_PlaylistManager.setCurrentPlaylist (playlist);
    }

    @Override
    boolean isLoadingOrExpanding ()
    {
        return Audio28171_PlaylistManager.isLoadingOrExpanding (this);
    }

    @Override
    boolean isSavingOrExpanding ()
    {
        return Audio28171_PlaylistManager.isSavingOrExpanding (this);
    }

    @Override
    int[] getTrackArrays ()
    {
        // One array resource per track field, in the order files, titles, descriptions, types.
        return new int[] {R.array.Audio28171_track_files, R.array.Audio28171_track_titles,
            R.array.Audio28171_track_descriptions, R.array.Audio28171_track_types};
    }

    @Override
    int getTitleResId ()
    {
        return R.string.Audio28171_activity_title;
    }

    @Override
    MetadataTask.Callback createMetadataCallback (AudioItem item)
    {
        // Each factory call builds a new helper holding this activity and the item. None is kept
        // or reused.
        return new Audio28171$16 (this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback (AudioItem item)
    {
        return new Audio28171$17 (this, item);
    }

    @Override
    Runnable createShowBasicTrackInfoRunnable (AudioItem item)
    {
        return new Audio28171$18 (this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable ()
    {
        return new Audio28171$19 (this);
    }

    // The track info helpers (Audio28171$17, $18) fill these; refreshTrackInfoViews hands them to
    // the dialog.
    String trackTitle;
    /**
     * These stay null until a helper sets them, and keep their values from one lookup to the next
     * until overwritten.
     */
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // The track info helpers (Audio28171$16 to $18) are classes of their own and reach the
    // activity through these.
    static void showTrackInfo (Audio28171 activity, AudioItem item, TrackInfo2 info)
    {
        activity.showTrackInfo (item, info);
    }

    // Drops the finished task and its item.
    static void stopBlink (Audio28171 activity)
    {
        activity.clearTrackInfo ();
    }

    // Called once the fields are set: the dialog shows them, scrolled to the top.
    static void refreshTrackInfoViews (Audio28171 activity)
    {
        // The fields are copied before updateTrackInfoViews runs, so the views see this track's
        // values. A field no helper has set is copied as null.
        activity.trackInfoTitle = activity.trackTitle;
        activity.trackInfoArtist = activity.trackArtist;
        activity.trackInfoAlbum = activity.trackAlbum;
        activity.trackInfoYear = activity.trackYear;
        activity.trackInfoShoutcast = activity.trackShoutcast;
        activity.trackInfoDescription = activity.trackDescription;
        activity.updateTrackInfoViews ();
    }

    // Refreshes the menu.
    static void startRefreshAnimation (Audio28171 activity)
    {
        activity.invalidateOptionsMenu ();
    }
}
