package com.mivorio.dev62321.app247539;

/**
 * Screen 26663: its tracks come through Audio26663_PlaylistManager, its track info through
 * Audio26663$16 to $19.
 */
public class Audio26663 extends PlaylistScreen
{
    @Override
    Class<?> getPlaylistManagerClass ()
    {
        // The manager whose state holds this screen's playlist.
        return Audio26663_PlaylistManager.class;
    }

    @Override
    Playlist getManagerPlaylist ()
    {
        // The playlist is kept by the manager, not by this activity. Getter and setter must use
        // the same slot.
        return Audio26663_PlaylistManager.getCurrentPlaylist ();
    }

    @Override
    void setManagerPlaylist (Playlist playlist)
    {
        Audio26663_PlaylistManager.setCurrentPlaylist (playlist);
    }

    @Override
    boolean isLoadingOrExpanding ()
    {
        // Asks the manager about a load for this activity.
        return Audio26663_PlaylistManager.isLoadingOrExpanding (this);
    }

    @Override
    boolean isSavingOrExpanding ()
    {
        return Audio26663_PlaylistManager.isSavingOrExpanding (this);
    }

    @Override
    int[] getTrackArrays ()
    {
        // Four arrays in a fixed order: files, titles, descriptions, types.
        return new int[] {R.array.Audio26663_track_files, R.array.Audio26663_track_titles,
            R.array.Audio26663_track_descriptions, R.array.Audio26663_track_types};
    }

    @Override
    int getTitleResId ()
    {
        return R.string.Audio26663_activity_title;
    }

    @Override
    MetadataTask.Callback createMetadataCallback (AudioItem item)
    {
        // The metadata callback made here also writes lastHtml.
        return new Audio26663$16 (this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback (AudioItem item)
    {
        return new Audio26663$17 (this, item);
    }

    @Override
    Runnable createShowBasicTrackInfoRunnable (AudioItem item)
    {
        return new Audio26663$18 (this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable ()
    {
        // Each factory returns a new helper tied to this activity and item.
        return new Audio26663$19 (this);
    }

    // The metadata callback (Audio26663$16) keeps the text of a failed stream here.
    volatile String lastHtml;

    // The track info helpers (Audio26663$16 to $18) are classes of their own and reach the
    // activity through these.
    static void showTrackInfo (Audio26663 activity, AudioItem item, TrackInfo2 info)
    {
        // A failure is told just before its result, so lastHtml is current here.
        if (activity.lastHtml != null)
            activity.lastBadHtml = activity.lastHtml;
        // A null lastHtml leaves lastBadHtml as it was, so an earlier failure's text stays.
        activity.showTrackInfo (item, info);
    }

    static void clearTrackInfo (Audio26663 activity)
    {
        activity.clearTrackInfo ();
    }

    static void updateTrackInfoViews (Audio26663 activity)
    {
        activity.updateTrackInfoViews ();
    }

    static void refreshTrackInfoMenu (Audio26663 activity)
    {
        // The options menu is built again, so its items follow the new track info state.
        activity.invalidateOptionsMenu ();
    }
}
