package com.mivorio.dev62321.app247539;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Base of the screens that the first commit holds only through their playlist service and their
 * track info helpers. Like Audio25657, a screen lists its tracks through its playlist service,
 * plays a tapped track through the audio service, and its long-press menu offers track info and
 * the playback items. Each screen names its playlist service, track arrays and title, and creates
 * its own track info helpers.
 */
public abstract class PlaylistScreen extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static ActivityChecker activityHelper = new ActivityChecker ();

    /**
     * The screen's playlist manager service class.
     */
    abstract Class<?> getPlaylistManagerClass ();

    /**
     * The playlist manager's static current playlist: the loaded or expanded playlist, or the one
     * to save.
     */
    abstract Playlist getManagerPlaylist ();

    /**
     * Fills the manager's static slot that the EXPAND and SAVE requests read.
     */
    abstract void setManagerPlaylist (Playlist playlist);

    /**
     * While true, onCreate sends no LOAD request and waits for the broadcast instead.
     */
    abstract boolean isLoadingOrExpanding ();

    /**
     * While true, onStop queues no SAVE request.
     */
    abstract boolean isSavingOrExpanding ();

    /**
     * The track files, titles, descriptions and types arrays, in that order.
     */
    abstract int[] getTrackArrays ();

    /**
     * Used for both the toolbar title and the analytics title.
     */
    abstract int getTitleResId ();

    // The screen's own track info helpers: the live stream's metadata callback, the file's loaded
    // callback, the runnable that shows title and description only, and the error runnable.
    abstract MetadataTask.Callback createMetadataCallback (AudioItem item);

    abstract TrackInfoCallback createTrackInfoCallback (AudioItem item);

    abstract Runnable createShowBasicTrackInfoRunnable (AudioItem item);

    abstract Runnable createTrackInfoErrorRunnable ();

    /**
     * Receives local broadcasts from the playlist manager service. The manager hands the playlist
     * itself over through its static current playlist, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String actionText = intent.getAction ();
            if ((getActionPrefix () + "broadcast.PLAYLIST_LOADED").equals (actionText) ||
                (getActionPrefix () + "broadcast.PLAYLIST_EXPANDED").equals (actionText))
            {
                // A null slot means no playlist was handed over, and the broadcast is dropped.
                Playlist newPlaylist = getManagerPlaylist ();
                if (newPlaylist != null)
                {
                    // Use the playlist stashed in the PlaylistManager. The service is synced
                    // before the view is refreshed so the adapter and the service end up sharing
                    // the same current index.
                    playlist = newPlaylist;
                    syncServicePlaylist (playlist);
                    showPlaylist ();
                }
            }
            else if ((getActionPrefix () + "broadcast.PLAYLIST_NOT_LOADED").equals (actionText))
            {
                // No saved playlist, so expand it from the resources.
                expandPlaylist ();
            }
        }
    }

    /**
     * Receives the audio service's state changes; the rows mark the current track, so they are
     * redrawn while the service plays the playlist this screen shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            // Ignore broadcasts related to playlists other than the one we're displaying.
            if (isPlayingThisPlaylist ())
            {
                RecyclerView.Adapter adapter = recycler.getAdapter ();
                if (adapter != null)
                {
                    // The whole list is redrawn because the highlighted row can move from one
                    // track to another.
                    adapter.notifyDataSetChanged ();
                }
            }
        }
    }

    /**
     * The playlist manager's actions and broadcasts start with this, e.g.
     * "com.mivorio.dev62321.app247539.Audio25655.PlaylistManager.".
     */
    private String getActionPrefix ()
    {
        // Every manager action, broadcast and receiver filter is built from this, so renaming a
        // subclass changes all of them and its saved file name at once.
        return "com.mivorio.dev62321.app247539." + getClass ().getSimpleName () + ".PlaylistManager.";
    }

    private String getPlaylistFileName ()
    {
        // For example "Audio25655_playlist.json"; LOAD, EXPAND and SAVE must all use this same
        // name so they refer to one file.
        return getClass ().getSimpleName () + "_playlist.json";
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAgeMillis. A maxAgeMillis of 0 is what onCreate passes while track info was showing. The
     * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist (long maxAgeMillis)
    {
        Intent intent = new Intent (getActionPrefix () + "action.LOAD", null,
            this, getPlaylistManagerClass ());

        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", getPlaylistFileName ());
        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // We will create the playlist when we get the PLAYLIST_LOADED event.
        startService (intent);
    }

    /**
     * Called from the metadata task listeners, possibly off the UI thread, so the dialog work is
     * posted to the handler. Clears the task and pending item first so a later cancel does not act
     * on a finished task.
     */
    void showTrackInfo (final AudioItem item, final TrackInfo2 info)
    {
        clearTrackInfo ();
        if (handler != null)
        {
            handler.post (new Runnable ()
            {
                @Override
                public void run ()
                {
                    // The progress dialog is removed first, so the two dialogs are never shown
                    // together.
                    removeDialog (DIALOG_GETTING_TRACK_INFO);
                    String trackInfoText;
                    // TrackInfo2.empty () is compared by reference and marks "no metadata". Then
                    // only the title and description are shown.
                    if (info != null && info != TrackInfo2.empty ())
                    {
                        String lineSeparator = System.getProperty ("line.separator");
                        String name;

                        // An empty song title leaves only the item title, e.g. item "Radio X" with
                        // song "Song A" gives "Radio X", two line breaks, then "Song A".
                        if (info.getSongTitle ().length () > 0)
                        {
                            name = item.title + lineSeparator + lineSeparator + info.getSongTitle ();
                        }
                        else
                        {
                            name = item.title;
                        }

                        // Nonzero status shows as online; each listener or bitrate line is
                        // separated by the platform line separator.
                        trackInfoText =
                            getString (info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator;

                        trackInfoText += getString (R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + lineSeparator;

                        trackInfoText += getString (R.string.metadata_peak_listeners,
                            info.peakListeners) + lineSeparator;

                        trackInfoText += getString (R.string.metadata_max_listeners,
                            info.maxListeners) + lineSeparator;

                        trackInfoText += getString (R.string.metadata_bitrate,
                            info.bitrate);

                        trackInfoTitle = name;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoText = "";
                    }

                    // Set track info values to be displayed.
                    trackInfoShoutcast = trackInfoText;
                    // Streams have no artist, album or year here; the empty values hide those
                    // sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoViews ();

                    // The internal flag that we're showing this is used to determine which
                    // dialog to show in onPrepareDialog ().
                    showingTrackInfo = true;

                    showDialog (DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // The track info helpers reach these through the names that each screen gives them.
    void clearTrackInfo ()
    {
        currentTask = null;
        pendingItem = null;
    }

    // A new track's info opens scrolled to the top.
    void updateTrackInfoViews ()
    {
        trackInfoScrollY = 0;
    }

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    AudioItem pendingItem;
    TrackInfoTask currentTask;

    volatile String lastBadHtml;

    /**
     * True only for a non-null URI that differs from lastBadHtml. A live stream whose URI matches
     * lastBadHtml skips the metadata fetch.
     */
    private boolean isNewHtml (String html)
    {
        return html != null && !html.equals (lastBadHtml);
    }

    /**
     * True only when the service's playlist matches the displayed one.
     */
    private boolean isPlayingThisPlaylist ()
    {
        return audioService != null && playlist != null && playlist.matches (audioService.getPlaylist ());
    }

    // Code for actions in context menus; PlaylistAdapter adds the playback items (14 to 18).
    private static final int TRACK_INFO_CODE = 6;
    private static final int PLAY_CODE = 14;
    private static final int START_CACHE_CODE = 15;
    private static final int PAUSE_CODE = 16;
    private static final int STOP_CODE = 17;
    private static final int RESTART_CODE = 18;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Hands the loaded playlist to the audio service, keeping the current track if it's the same playlist.
    private void syncServicePlaylist (Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist ();
            if (servicePlaylist != null)
            {
                Playlist.prepare ();
                // The reference check lets a playlist object that the service already holds keep
                // its own current index. Only a different object needs its index carried over.
                if (!servicePlaylist.isSameObject ((Object) playlist))
                {
                    // A playlist that does not match what the service is playing is left alone, so
                    // loading this screen never interrupts another playlist's playback.
                    if (!servicePlaylist.matches (newPlaylist))
                    {
                        // Returning here skips setPlaylist as well, so the service keeps its own
                        // playlist object and the displayed one stays detached from it.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex ();
                    // The service's index is trusted only while it still points at the item being
                    // played. Otherwise the playing item is searched for in the new playlist,
                    // first by identity and then by URI, so a reloaded list keeps highlighting the
                    // right track.
                    if (index == -1 || !AudioItem.areSame (servicePlaylist.getItem (index), audioService.getCurrentItem ()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem ();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf (currentItem);
                            if (index == -1)
                            {
                                // The URI lookup catches the case where the reloaded playlist
                                // built fresh item objects for the same tracks.
                                index = newPlaylist.indexOf (currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex (index))
                    {
                        newPlaylist.setCurrentIndex (index);
                    }
                }
                // The playback state is copied into the playlist before handing it over so saved
                // state and list rows reflect whether the track is playing or paused.
                newPlaylist.playerState = audioService.getState ();
            }
            // Reached also when the service had no playlist at all; then the new one is handed
            // over without any index carry-over or player state.
            audioService.setPlaylist (newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    // Connection to the audio service.
    private ServiceConnection audioConnection = new ServiceConnection ()
    {
        @Override
        public void onServiceConnected (ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get ();
            serviceBound = true;

            // If the playlist has changed, then update the service (or toss the differences).
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist ();
                // An empty or missing service playlist is simply replaced by ours, so the service
                // starts in step with what the list shows.
                if (servicePlaylist == null || servicePlaylist.size () == 0)
                {
                    audioService.setPlaylist (playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart (false);
                }
                else if (playlist.matches (servicePlaylist))
                {
                    // Use the service's version of the playlist if they're equal but not the same.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart (false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter ();
                    if (adapter != null)
                    {
                        adapter.setPlaylist (servicePlaylist);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected (ComponentName name)
        {
            serviceBound = false;
        }
    };

    // Is service bound?
    private boolean serviceBound = false;

    // Was the request made to bind the service? If not, don't unbind.
    private boolean serviceBindRequested = false;

    // This is the view with title and description of the track shown as
    // extra info.
    View trackInfoView;

    boolean showingTrackInfo;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Created while the activity is constructed, so it is tied to the main thread's looper and
     * posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler ();

    /**
     * Sets the current index on the playlist, hands the playlist to the service and starts
     * playback of that index. Nothing is played if the adapter has no item at that index or the
     * service is not bound yet.
     */
    private void playTrack (int item)
    {
        if (playlist != null)
        {
            // The current index moves even when nothing is played below because the adapter has no
            // such item or the service is not connected.
            playlist.setCurrentIndex (item);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter ();
        AudioItem itemToPlay = adapter != null ? (AudioItem)adapter.getItem (item) : null;
        if (itemToPlay != null && audioService != null)
        {
            audioService.setPlaylist (playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart (false);

            Intent audioIntent = new Intent (audioService.getPlayAction (), null,
                this, audioService.getClass ());
            // The service receives the index of the row, which must be valid in the playlist
            // handed over just above.
            audioIntent.putExtra ("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", item);

            startService (audioIntent);

            // If the service is not bound, bind to it so that we get updated
            // with state changes when playing starts.
            if (!serviceBound)
            {
                // Set before binding so onStart does not issue a second bind while this one is
                // still connecting.
                serviceBindRequested = true;
                bindService (audioIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onItemClick (int index)
    {
        // Play the item.
        if (index < 0)
        {
            return;
        }
        playTrack (index);
    }

    @Override
    public void onCreateItemContextMenu (ContextMenu menu, int viewId)
    {
        // Build a context menu for the selected track.
        if (playlist != null)
        {
            if (playlist.isValidIndex (viewId))
            {
                AudioItem item = playlist.getItem (viewId);
                if (item != null)
                {
                    menu.setHeaderTitle (item.title);

                    // Always show item info.
                    menu.add (TRACK_INFO_CODE, viewId, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle (R.string.audio_context_menu_title);
                }
            }
        }
    }

    /**
     * The expander is stored in the playlist manager's static slot before the intent is sent,
     * because it carries the asset path and id, which do not travel in the intent.
     */
    private void expandPlaylist ()
    {
        // Tell the playlist manager to expand the playlist; we get a PLAYLIST_EXPANDED
        // notification when it's ready to go.
        Intent intent = new Intent (getActionPrefix () + "action.EXPAND", null,
            getApplicationContext (), getPlaylistManagerClass ());

        // The expander carries properties that are not put into the intent. Playback order and
        // repeat mode keep the playlist's defaults.
        String screenName = getClass ().getSimpleName ();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
        // The path is the screen's simple name, a slash, then a fixed stem plus the name with its
        // first five characters dropped, e.g. "Audio25655" gives
        // "Audio25655/playlist_247539_62321_25655". A subclass name shorter than five characters
        // makes substring throw StringIndexOutOfBoundsException.
        expander.path = screenName + "/playlist_247539_62321_" + screenName.substring ("Audio".length ());
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.id = this.getClass ().getName ();

        // The manager reads the expander from its static slot, so this must happen before
        // startService below.
        setManagerPlaylist (expander.build ());

        int[] trackArrays = getTrackArrays ();
        // getTrackArrays must return at least four resource ids in the order files, titles,
        // descriptions, types; a shorter array throws ArrayIndexOutOfBoundsException here.
        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID", trackArrays[0]);
        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID", trackArrays[1]);
        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackArrays[2]);
        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackArrays[3]);

        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", getPlaylistFileName ());
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save.
        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService (intent);
    }

    /**
     * Creates the adapter, or hands it the new playlist.
     */
    private void showPlaylist ()
    {
        if (recycler == null)
        {
            return;
        }
        if (recycler.getAdapter () == null)
        {
            recycler.setAdapter (new PlaylistAdapter (this, this, this,
                playlist, R.layout.audio_list_row_audio25657));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter ();
            if (adapter != null)
            {
                adapter.setPlaylist (playlist);
            }
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        // Ignore selections from other menus.
        int selectedID = item.getItemId ();
        // Context menu item ids are track indices; group ids choose the action.
        if (selectedID != -1)
        {
            AudioItem audioItem;

            // The playback group ids 14 to 18 come from the items PlaylistAdapter adds, so these
            // constants must match the ones it uses.
            switch (item.getGroupId ())
            {
                case TRACK_INFO_CODE:
                    // Show a window with track title and description.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem (selectedID);
                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog (DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case PLAY_CODE:
                case START_CACHE_CODE:
                    playTrack (selectedID);
                    break;

                case PAUSE_CODE:
                case STOP_CODE:
                    if (audioService != null && playlist != null)
                    {
                        // Pause, stop and restart act on the service only when the chosen row is
                        // the current track of the playlist the service is playing.
                        boolean currentTrack = playlist.matches (audioService.getPlaylist ()) &&
                            playlist.isCurrentIndex (selectedID);

                        if (currentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart (false);
                            String action = item.getGroupId () == PAUSE_CODE ?
                                audioService.getPauseAction () : audioService.getStopAction ();
                            startService (new Intent (action, null, this, audioService.getClass ()));
                        }
                    }
                    break;

                case RESTART_CODE:
                    if (audioService != null && playlist != null)
                    {
                        boolean restartCurrentTrack = playlist.matches (audioService.getPlaylist ()) &&
                            playlist.isCurrentIndex (selectedID);

                        if (restartCurrentTrack)
                        {
                            // Seek the playing track back to the start.
                            audioService.startIndex = 0;
                            audioService.setAutoStart (false);
                            audioService.seekTo (0);
                        }
                    }
                    break;

                default:
                    // Unknown group ids fall through to the superclass, so menus from other
                    // sources still get handled.
                    return super.onContextItemSelected (item);
            }

            return true;
        }
        return super.onContextItemSelected (item);
    }

    /**
     * Sets up the list and restores the dialog state, then asks for the saved playlist. The
     * playlist arrives later through PlaylistManagerReceiver when it is loaded or expanded.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance (this);

        setToolbarTitle (getTitleResId ());

        recycler = (RecyclerView) findViewById (R.id.recycler);
        recycler.setHasFixedSize (true);

        layoutManager = new LinearLayoutManager (this);
        recycler.setLayoutManager (layoutManager);

        boolean showingDescription = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean (SHOWING_TRACK_INFO_KEY);
            showingDescription = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString (LAST_BAD_HTML_KEY);

            // Absent unless onSaveInstanceState found a pending item, in which case getParcelable
            // returns null.
            pendingItem = savedInstanceState.getParcelable (GETTING_TRACK_INFO_KEY);
            if (pendingItem != null)
            {
                // A fetch that was under way counts as showing, so the saved playlist is reloaded
                // with a zero age limit.
                showingDescription = true;
            }

            trackInfoTitle = savedInstanceState.getString (TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString (TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString (TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString (TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString (TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString (TRACK_INFO_DESCRIPTION_KEY);
            // Defaults to 0 because the scroll position is saved only while the info dialog is
            // showing.
            trackInfoScrollY = savedInstanceState.getInt (TRACK_INFO_SCROLLY_KEY, 0);
        }

        // Load or expansion requests are not sent again while the manager is already busy; the
        // receiver picks up the result.
        if (!isLoadingOrExpanding ())
        {
            // Load the saved playlist.
            long maxAge = !showingDescription && !showingTrackInfo ?
                86400000L : 0L;

            loadPlaylist (maxAge);
        }
    }

    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";

    private LocalBroadcastManager broadcastManager;

    /**
     * Track info is a dialog around an inflated view that onPrepareDialog fills in. The progress
     * dialog's cancel stops the running metadata task.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
                Dialog infoDialog = new android.support.v7.app.AlertDialog.Builder (this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener ()
                    {
                        @Override
                        public void onClick (DialogInterface dialog, int which)
                        {
                            // Clearing the flag keeps a later rotation from restoring the dialog
                            // and from loading with a zero age limit.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener ()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create ();
                return infoDialog;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog (this);
                dialog.setMessage (getString (R.string.getting_track_info));
                dialog.setIndeterminate (true);
                dialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        // Cancel the running track info task.
                        if (currentTask != null)
                        {
                            currentTask.cancel (true);
                            // Task and item are cleared so a late result from the cancelled task
                            // finds nothing pending.
                            currentTask = null;
                            pendingItem = null;
                            removeDialog (DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            default:
                break;
        }
        return super.onCreateDialog (id);
    }

    @Override
    protected void onDestroy ()
    {
        // Cancel a pending track info task.
        if (currentTask != null)
        {
            // The task is cancelled so it does not call back into a destroyed activity.
            currentTask.cancel (true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy ();
    }

    /**
     * For track info, each section is hidden when its field is empty. For the progress dialog, the
     * metadata fetch is started here; its result arrives through the screen's track info helpers.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog (id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Set title and description. If track title is blank, set it to "Track has no
                    // title."
                    TextView textView = (TextView) trackInfoView.findViewById (R.id.title_text);
                    // A null or empty title shows the "no title" string instead.
                    textView.setText (trackInfoTitle == null || trackInfoTitle.length () <= 0 ?
                        getString (R.string.track_has_no_title) : trackInfoTitle);

                    showTrackInfoSection (R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                    showTrackInfoSection (R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                    showTrackInfoSection (R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                    showTrackInfoSection (R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                    if (showTrackInfoSection (R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription))
                    {
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById (R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted because the view has no layout yet when the
                            // dialog is prepared.
                            scrollView.post (new Runnable ()
                            {
                                @Override
                                public void run ()
                                {
                                    scrollView.scrollTo (0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The item is copied to a local so the anonymous callbacks below keep this item
                // even if the field changes.
                final AudioItem finalPendingItem = pendingItem;
                if (finalPendingItem != null)
                {
                    // Live streams fetch metadata only when their URI differs from lastBadHtml;
                    // otherwise the title and description are shown at once.
                    if (finalPendingItem.type.isLiveStream ())
                    {
                        // Live stream: ask the stream for its metadata.
                        if (isNewHtml (finalPendingItem.uri))
                        {
                            pendingItem = finalPendingItem;

                            MetadataTask.Callback listener =
                            createMetadataCallback (finalPendingItem);

                            // Kick off the actual work on a separate thread, to be notified when it is done.
                            MetadataTask task = new MetadataTask (listener);
                            currentTask = task;
                            task.execute (new String[] {finalPendingItem.uri});
                        }
                        else
                        {
                            // A URI equal to lastBadHtml skips the network fetch and shows the
                            // item with the empty marker, which gives title and description only.
                            showTrackInfo (finalPendingItem, TrackInfo2.empty ());
                        }
                    }
                    else
                    {
                        pendingItem = finalPendingItem;

                        TrackInfoCallback listener =
                        createTrackInfoCallback (finalPendingItem);

                        // Kick off the actual work on a separate thread, to be notified when it is done.
                        if (finalPendingItem.isAsset ())
                        {
                            // Read the track metadata from the bundled asset.
                            AssetInfoTask task = new AssetInfoTask (listener);
                            currentTask = task;
                            try
                            {
                                String fromPath = finalPendingItem.uri;
                                // A non-empty playlist folder prefixes the asset path, e.g. folder
                                // "music" and URI "a.mp3" open "music/a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals (assetFolder))
                                {
                                    fromPath = assetFolder + "/" + fromPath;
                                }
                                // openFd throws IOException when the asset cannot be opened, which
                                // leads to the fallback below.
                                task.execute (new AssetFileDescriptor[] {getAssets ().openFd (fromPath)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace ();
                                currentTask = null;
                                // The state is cleared before the fallback runs so a saved state
                                // holds no stale pending fetch.
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post (createShowBasicTrackInfoRunnable (finalPendingItem));
                                }
                            }
                        }
                        else
                        {
                            StreamMetadataTask task = new StreamMetadataTask (listener);
                            currentTask = task;
                            task.execute (new String[] {finalPendingItem.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    // The progress dialog was prepared without an item, e.g. after a restore that
                    // lost it, so the error runnable runs instead.
                    handler.post (createTrackInfoErrorRunnable ());
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shows a section of the track info dialog with its value, or hides its heading, line and
     * text when the value is empty.
     * @return true if the section is shown
     */
    private boolean showTrackInfoSection (int headingId, int lineId, int textId, String value)
    {
        // Null and empty values are treated the same and hide the whole section.
        boolean shown = value != null && value.length () > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById (headingId).setVisibility (visibility);
        trackInfoView.findViewById (lineId).setVisibility (visibility);
        TextView textView = (TextView) trackInfoView.findViewById (textId);
        textView.setText (value);
        textView.setVisibility (visibility);
        return shown;
    }

    /**
     * Saves the pending item and the track info fields with their scroll position so onCreate can
     * rebuild the dialogs.
     */
    @Override
    public void onSaveInstanceState (Bundle state)
    {
        super.onSaveInstanceState (state);

        // Skipped when null so onCreate reads back null and does not restart a fetch.
        if (pendingItem != null)
        {
            state.putParcelable (GETTING_TRACK_INFO_KEY, pendingItem);
        }

        state.putString (LAST_BAD_HTML_KEY, lastBadHtml);
        state.putBoolean (SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById (R.id.scrollview);
            if (scrollView != null)
            {
                // Read from the live view so the restored dialog reopens at the same position.
                trackInfoScrollY = scrollView.getScrollY ();
                state.putInt (TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        state.putString (TRACK_INFO_TITLE_KEY, trackInfoTitle);
        state.putString (TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        state.putString (TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        state.putString (TRACK_INFO_YEAR_KEY, trackInfoYear);
        state.putString (TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        state.putString (TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
    }

    /**
     * Binds to the audio service and registers the local receivers; onStop undoes each step. The
     * null checks keep each receiver from being registered twice.
     */
    @Override
    protected void onStart ()
    {
        super.onStart ();

        // Bind to the service so we get its state while we're on screen.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // Bound only once per start: the flag stays set until onStop unbinds, and a bind made
            // by playTrack also counts.
            Intent startIntent = new Intent ("com.mivorio.dev62321.app247539.audio.action.START", null,
                this, AudioService.class);
            // The player type extra must match what AudioService expects on START.
            startIntent.putExtra ("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
            bindService (startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The receivers are registered on every start and set back to null in onStop, so each
        // start registers exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter ("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver ();
            broadcastManager.registerReceiver (
                audioServiceReceiver,
                filter);
        }

        if (playlistReceiver == null)
        {
            // The filter must list the same three actions that PlaylistManagerReceiver compares,
            // built from the same prefix.
            IntentFilter filter = new IntentFilter (getActionPrefix () + "broadcast.PLAYLIST_LOADED");
            filter.addAction (getActionPrefix () + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction (getActionPrefix () + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver ();
            broadcastManager.registerReceiver (
                playlistReceiver,
                filter);
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, unbinds and
     * unregisters the receivers.
     */
    @Override
    protected void onStop ()
    {
        super.onStop ();
        // When the manager is already saving or expanding, no save is queued; expansion saves on
        // its own after it finishes.
        if (!isSavingOrExpanding ())
        {
            // Save track info.
            savePlaylist ();
        }
        if (serviceBound)
        {
            unbindService (audioConnection);
            serviceBound = false;
            // Both flags are cleared together so the next onStart binds again.
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver (
                audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver (
                playlistReceiver);
            playlistReceiver = null;
        }
    }

    /**
     * The playlist goes to the manager through its static current playlist, which must be set
     * before the SAVE intent is handled.
     */
    private void savePlaylist ()
    {
        // Save the track info for the playlist we're managing.
        Intent intent = new Intent (getActionPrefix () + "action.SAVE", null,
            this, getPlaylistManagerClass ());
        intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", getPlaylistFileName ());
        // The manager takes the playlist from its static slot, so it has to be set before the SAVE
        // intent goes out.
        setManagerPlaylist (playlist);
        startService (intent);
    }

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString (getTitleResId ());
    }

    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
        // The screen's parent activity class names come from this string array resource.
        return getResources ().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity ()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable ()
    {
        return activityHelper.isReachable (this, "material");
    }

    @Override
    protected boolean isToolbarEnabled ()
    {
        return true;
    }

    @Override
    protected void setContentView ()
    {
        setContentView (R.layout.audio_main);
    }
}
