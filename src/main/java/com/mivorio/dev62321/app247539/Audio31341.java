/*
 * Drives a music-player screen that lists a playlist in a RecyclerView and plays it through a
 * bound audio service, with a second bound service that keeps downloaded copies of tracks. Taps on
 * the control buttons, context-menu picks on a row and options-menu picks become intents or direct
 * calls on those two services. Expandable playlists come from a playlist-manager service: onCreate
 * or onRestart asks it to load or expand, and its broadcasts replace the playlist field and hand
 * the new list to the player through syncWithServicePlaylist. Local broadcast receivers,
 * registered in onStart and unregistered in onStop, keep the seek bar, times, title and play/pause
 * buttons in step with the player's state, and CacheSyncTask makes the cache records match the
 * files on disk. The screen also shows a per-track info dialog, walks the permission steps needed
 * to set a track as a ringtone, notification or alarm sound, and keeps shuffle and repeat modes in
 * shared preferences.
 */
package com.mivorio.dev62321.app247539;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so a tap on a row arrives in onItemClick and a long press arrives in
 * onCreateItemContextMenu.
 */
public class Audio31341 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance of the screen; its only use is in isParentReachable, which passes
     * it this activity and the key "material".
     */
    private static MivorioActivity.ActivityChecker parentChecker = new MivorioActivity.ActivityChecker();
    /**
     * Written only when onToolbarSwatchReady gets a value other than -1; until then the music
     * controls keep the background from the layout.
     */
    private int toolbarColor;      // Background color of the music controls, taken from the toolbar swatch.
    /*package*/ int accentColor = -1; // -1 until the value has been looked up.
    /**
     * Request type of a ringtone action that is waiting on a permission step: 1 ringtone, 2
     * notification sound, 3 alarm sound, or -1 when nothing is waiting. The same number is used as
     * the runtime-permission request code.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist row the waiting request applies to, or -1. onActivityResult continues the request
     * only when this and pendingRequestType are both set.
     */
    private int pendingTrackIndex = -1;
    /**
     * The playlist shown on screen. It is replaced when the playlist manager broadcasts a loaded
     * or expanded list, and by the service's own instance when that instance matches on connect.
     */
    private Playlist playlist;
    private PlayerType podcastMode = PlayerType.STREAM;

    /**
     * Set from the service binder in playerConnection and cleared in onDestroy; most methods test
     * it for null, since the bind completes some time after onStart.
     */
    private AudioService audioService;
    /**
     * Like the other receivers here, created and registered in onStart only while the field is
     * null and unregistered and cleared in onStop, so it is registered at most once per visible
     * period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cache-service connect until onStop unbinds it or the service disconnects; onStart
     * binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Bound cache service; context-menu actions use it directly when present and otherwise start
     * the service with an intent that carries the same request.
     */
    private AudioCacheService audioCacheService;
    private CacheHelper cacheServiceRef;
    /**
     * Latest cache-sync task, kept so onStop can cancel the scan before the screen goes away.
     */
    private CacheSyncTask prefetchTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Looked up again by refreshPlayerUi and cleared in onStop; once it is null the progress
     * ticker stops posting itself and position broadcasts are ignored.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing and saved in the
     * instance state so the title survives recreation. Several branches compare it with the
     * no_track placeholder to decide whether to overwrite it.
     */
    private String statusText;

    private int primaryColor = -0x20000001;          // Color used for main (accented) icons
    private int iconColor = -0x20000001;             // Color used for secondary icons (e.g. shuffle and repeat)

    /**
     * Together with serviceBindRequested this stops onStart from binding a second time while a
     * bind is still pending; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    boolean showingTrackInfo;                   // True when dialog is displayed.
    int trackInfoScrollY;                       // Current track info dialog scroll position.
    private View trackInfoView;                 // View for track info dialog.
    String trackInfoTitle;                      // Track info shown in dialog.
    String trackInfoAlbum;                      // Track info shown in dialog.
    String trackInfoArtist;                     // Track info shown in dialog.
    String trackInfoYear;                       // Track info shown in dialog.
    String trackInfoShoutcast;                  // Track info shown in dialog.
    String trackInfoDescription;                // Track info shown in dialog.
    /**
     * Non-null from the moment the context menu asks for track info until the lookup finishes or
     * is cancelled; it is saved as a Parcelable, so a recreated screen starts the lookup again.
     */
    AudioItem gettingTrackInfo;                 // Item for which we're getting track info.
    TrackInfoTask trackInfoTask;                // Task currently getting track info, if any.
    volatile String lastBadHtml;                // Last stream URI for which no track info could be read.

    /**
     * These menu flags control which context-menu entries and which share action appear;
     * onContextItemSelected checks the matching flag again before it acts.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;         // Share menu item
    private boolean shareMenuItemEnabled = true;     // Share action item
    private boolean playlistExpandable;             // True if the playlist must be expanded by the playlist manager.
    /**
     * When set, track 0 is played once both the service and the playlist are ready; onCreate
     * always starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once on
     * service connect or on playlist refresh and then reset to -1, so it never plays twice.
     */
    private int autoPlayTrack = -1;
    /**
     * Visibility the next blink will apply; each run shows or hides the current-time label and
     * then flips this flag.
     */
    private boolean titleBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Blinks the current-time label while playback is paused. It is started from the Paused state
     * broadcast and on service connect, and stopTitleBlink stops it and leaves the label visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Updates the seek bar and the current-time label once a second. It posts itself again only
     * while the service reports that it is playing, so it stops by itself after pause or stop, and
     * refreshPlayerUi starts it again.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            // onDestroy clears the service reference, so a tick that is already queued ends here
            // without touching the views.
            if(audioService == null)
            {
                return;
            }

            // seekBar is cleared in onStop; a tick that finds it null neither updates nor posts
            // again.
            if(seekBar != null)
            {
                int pos = audioService.getCurrentPosition();
                // The service reports -1 when it has no position; the label then shows 0:00 rather
                // than formatting -1.
                if(pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    // A progress bar clamps a negative progress to its lower bound, so -1 leaves
                    // the bar at the start.
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if(audioService.isPlaying())
                {
                    // Posted on the seek bar, so the tick runs on the UI thread.
                    seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private boolean retainingConfig;                // Set while the activity is being recreated for a configuration change.
    private int rotation = -1;

    // Progress indicator
    private MenuItem refreshMenuItem;               // Reference to refresh action item, if active.
    private boolean refreshSpinning;                // Start the spinner once the refresh action item is available.
    private boolean needRefreshAction;              // False removes the refresh action from the menu.

    /**
     * The list scroll row and the current track are saved each time the screen leaves the
     * foreground, so refreshPlaylistView can scroll back to them later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();
        // onRetainCustomNonConfigurationInstance sets this flag for a recreation that is under
        // way; it is cleared here so it cannot carry over to a later pause.
        retainingConfig = false;
    }

    /**
     * Runs on a background thread over every playlist item and makes the cache records match the
     * files on disk and the player's current state, then redraws the list on the UI thread if any
     * record changed. The activity field must be set before execute, as syncCache does. Cancelling
     * stops the loop between two items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        Audio31341 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Set whenever a cache record is written, so onPostExecute redraws only when something
            // changed.
            boolean updateUi = false;
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                // With caching disabled, downloaded flags are cleared, since itemIsInCache below
                // starts out false and the file test is skipped.
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                // Queued items begin downloading only when automatic download is allowed.
                boolean canDownload = CachePolicy.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    // If the service plays another playlist, no item of this one counts as current.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With the current item chosen here, only one row can take the playing,
                    // streaming or paused state set further down.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int length = activity.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends a long scan
                    // early.
                    for(int i = 0; i < length && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null)
                        {
                            continue;
                        }

                        String itemUri = item.uri;

                        boolean itemIsCurrent = item.matches(current);

                        // Only items the cache service reports as downloaded have their records
                        // checked against disk; any item can still be corrected as the current
                        // item below.
                        if(activity.audioCacheService.isItemDownloaded(itemUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            // There are two cases. A record flagged as cached loses the flag when
                            // its file is gone or caching is off. A record in the DOWNLOADED state
                            // without the flag gains the flag if its file exists, or drops to NONE
                            // if not.
                            if(cacheItem.cached)
                            {
                                // Item is flagged as downloaded. Make sure it's still in the cache.
                                boolean itemIsInCache = cachingEnabled;
                                // The file counts as present only with a non-empty file name and
                                // an existing file at the service's path for the URI. For example,
                                // with caching on and the file deleted, itemIsInCache becomes
                                // false and the flag is cleared.
                                if(itemIsInCache && (activity.audioCacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !(new File(activity.audioCacheService.getItemPath(itemUri)).exists())))
                                {
                                    itemIsInCache = false;
                                }

                                if(!itemIsInCache)
                                {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    updateUi = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Item is marked as downloaded but not flagged as such. Make sure it's still in the cache.
                                boolean itemIsInCache = cachingEnabled;
                                if(itemIsInCache && (activity.audioCacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !(new File(activity.audioCacheService.getItemPath(itemUri)).exists())))
                                {
                                    itemIsInCache = false;
                                }

                                if(itemIsInCache)
                                {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                // Both branches above write the record, so the list always needs a
                                // redraw here.
                                updateUi = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are handed to the downloader only when they are
                            // cacheable and not live streams, the same test the download menu
                            // entries use.
                            if(canDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if(item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING record for an item the service is not
                                // playing is left over from earlier playback, so it is moved to
                                // STOPPED.
                                if(!samePlaylist || !itemIsCurrent)
                                {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }
                        }

                        // The current item's record is forced to match the service: STREAMING or
                        // PLAYING while it plays, PAUSED while paused. A stopped service leaves
                        // the record as it is.
                        if(samePlaylist && itemIsCurrent)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    // Make sure the currently playing item has the correct state
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    updateUi = true;
                                }
                                else
                                {
                                    // Make sure the currently playing item has the correct state
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    updateUi = true;
                                }
                            }
                            else if(activity.audioService.isPaused())
                            {
                                // Make sure the currently paused item has the correct state
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                updateUi = true;
                            }
                        }
                    }
                }
                else
                {
                    // The audio service is not running; only check the cached files.
                    int length = activity.playlist.size();
                    // Same disk check as above, but without a player there is no current item and
                    // no playing or streaming state to correct.
                    for(int i = 0; i < length && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null)
                        {
                            continue;
                        }

                        String itemUri = item.uri;
                        if(activity.audioCacheService.isItemDownloaded(itemUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if(cacheItem.cached)
                            {
                                // Item is flagged as downloaded. Make sure it's still in the cache.
                                boolean itemIsInCache = cachingEnabled;
                                if(itemIsInCache && (activity.audioCacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !(new File(activity.audioCacheService.getItemPath(itemUri)).exists())))
                                {
                                    itemIsInCache = false;
                                }

                                if(!itemIsInCache)
                                {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    updateUi = true;
                                }

                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Item is marked as downloaded but not flagged as such. Make sure it's still in the cache.
                                boolean itemIsInCache = cachingEnabled;
                                if(itemIsInCache && (activity.audioCacheService == null ||
                                        cacheItem.fileName == null ||
                                        cacheItem.fileName.length() == 0 ||
                                        !(new File(activity.audioCacheService.getItemPath(itemUri)).exists())))
                                {
                                    itemIsInCache = false;
                                }

                                if(itemIsInCache)
                                {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                updateUi = true;
                            }
                        }
                    }
                }

            }

            // The boxed flag is handed to onPostExecute on the UI thread.
            return new Boolean(updateUi);
        }

        /**
         * After a cancel, AsyncTask calls this method instead of onPostExecute, so a cancelled
         * scan leaves the list as drawn.
         */
        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean updateUi)
        {
            if(!isCancelled())
            {
                if(updateUi)
                {
                    if(activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            // Any number of rows may have changed, so the whole list is redrawn.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // The cache's flags follow the files on disk once the screen holds both its playlist and its
    // cache service.
    private void syncCache()
    {
        // Called when the cache service connects, when it broadcasts that its data is loaded, and
        // after a playlist is loaded or expanded. Nothing happens until both the playlist and the
        // service are present, so whichever arrives second starts the scan.
        if(playlist != null && audioCacheService != null)
        {
            // A new task is built each time, because an AsyncTask instance can be executed only
            // once.
            prefetchTask = new CacheSyncTask();
            prefetchTask.activity = this;
            prefetchTask.execute();
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION (-1) come from rows that are no
        // longer bound, and they are ignored.
        if(position < 0)
        {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry names the action and the item id carries the row position, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. onContextItemSelected also handles groups 11 to 19 for the cache and playback
     * entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row's item exists, because the lookup needs
                // the item itself.
                menu.add(6, position, 0, getString(R.string.audio_context_menu_track_info));
            }
            else
            {
                menu.setHeaderTitle(getString(R.string.audio_context_menu_title));
            }

            // The ringtone entry appears only on devices with a phone radio; setRingtoneOfType
            // checks this again for ringtones.
            if(ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, getString(R.string.audio_context_menu_ringtone));
            }

            if(notificationMenuEnabled)
            {
                menu.add(2, position, 0, getString(R.string.audio_context_menu_notification_sound));
            }

            if(alarmMenuEnabled)
            {
                String alarmCaption = getString(R.string.audio_context_menu_alarm_sound);
                menu.add(3, position, 0, alarmCaption);
            }

            if(shareMenuEnabled)
            {
                menu.add(4, position, 0, getString(R.string.audio_context_menu_share));
            }

            PlaylistAdapter.addCacheItems(menu, position, item, audioCacheService);
        }
    }

    /** Get a text description of the specified item suitable for display to the user.
     * @param item The item to describe.
     * @return Text description of item.
     */
    private String describeItem(AudioItem item)
    {
        // Builds "title (artist, album, year)" from whichever parts are present. For example,
        // title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)". A remote
        // item then gets a space and its URI added, and the result is wrapped in the listening_to
        // string.
        String trackDescription = "";
        if(item != null)
        {
            String title = item.title;
            String description = title;
            // With no title the artist, album and year are not used, and the text is the URI
            // alone, or empty when that is missing too.
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one extra part exists, and each later
                // part is preceded by ", " only when an earlier part was written.
                if(includeArtist || includeAlbum || includeYear)
                {
                    description = title + " (";
                    if(includeArtist)
                    {
                        description = description + artist;
                        if(includeAlbum)
                        {
                            description = description + ", " + album;
                        }
                        if(includeYear)
                        {
                            description = description + ", " + year;
                        }
                    }
                    else if(includeAlbum)
                    {
                        description = description + album;
                        if(includeYear)
                        {
                            description = description + ", " + year;
                        }
                    }
                    else if(includeYear)
                    {
                        description = description + year;
                    }
                    description = description + ")";
                }

                // Remote items get their URI added so the person receiving the share can open the
                // track.
                if(item.isRemote())
                {
                    if(description.length() > 0)
                    {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }

                trackDescription = description;
            }
            else
            {
                String url = item.uri;
                if(url != null && url.length() > 0)
                {
                    trackDescription = item.uri;
                }
            }
        }

        // Even an empty description is passed through listening_to, so the caller always gets the
        // formatted string.
        String broadcastInfo = getString(R.string.listening_to, trackDescription);
        return broadcastInfo;
    }

    /**
     * Saves the request first, because the rationale dialog's listener and
     * onRequestPermissionsResult run later and read it from the fields. The request type is also
     * used as the permission request code, so onRequestPermissionsResult can tell the tone types
     * apart.
     */
    private void requestPermissionAndSet(int requestType, int position)
    {
        int permissionCheck;
        String permission;

        pendingRequestType = requestType;
        pendingTrackIndex = position;
        permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, a confirm dialog explains why
            // first. OK requests the permission, and Cancel or back clears the waiting request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // Uses the field rather than the method argument, because this
                                // listener runs after the method has returned.
                                ActivityCompat.requestPermissions(Audio31341.this, new String[]{permission}, pendingRequestType);
                                break;
                            }

                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestType);
            }
        }
        else
        {
            // The permission is already granted, so the tone is set at once; request types outside
            // 1 to 3 do nothing.
            switch(requestType)
            {
                case 1:
                {
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Permission was granted and the action is done; the pending request is no longer needed.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen started by requestWriteSettingsPermission.
        // The result code is not used; instead the setting is checked again, and on success the
        // waiting request goes on to the storage-permission step.
        if(requestCode == 50)    // MANAGE_WRITE_SETTINGS
        {
            if(canWriteSettings())
            {
                if(pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    requestPermissionAndSet(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop reach the service through startService with its action names, so the
     * service keeps running after this screen unbinds.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
        {
            return;
        }

        int id = view.getId();
        // Gives the service this screen's playlist and starts at the playlist's current index, or
        // 0 when there is no playlist.
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev)
        {
            // When the service holds this playlist, the service is told to skip. Otherwise only
            // the screen's current index moves back and the list is redrawn, so the highlighted
            // row changes without any playback.
            boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
            if(isCurrentPlaylist)
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.next)
        {
            // Same split as previous: the service advances when it holds this playlist, and
            // otherwise only the local selection moves, marked as a manual advance.
            boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
            if(isCurrentPlaylist)
            {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Toggles between the two playback orders; setShuffleMode stores the choice and shows
            // the toast.
            if(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Cycles through the repeat modes OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and -1 marks an entry from
     * another menu, which goes to super. The group id picks the action, and unknown groups also go
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if(position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId())
        {
            // Setting a tone takes a chain of steps: write-settings access through
            // requestWriteSettingsPermission and onActivityResult, then storage permission through
            // requestPermissionAndSet and onRequestPermissionsResult, and finally
            // setRingtoneOfType.
            case 1:    // Ringtone
            {
                if(ringtoneMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestPermissionAndSet(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;
            }

            case 2:    // Notification
            {
                if(notificationMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestPermissionAndSet(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;
            }

            case 3:    // Alarm
            {
                if(alarmMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestPermissionAndSet(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;
            }

            // Shares the row's description as plain text through ACTION_SEND, with the app name as
            // a fallback when the description is empty.
            case 4:    // Share
            {
                if(shareMenuEnabled)
                {
                    String trackDescription = "";
                    Intent shareIntent = null;

                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if(audioItem != null)
                        {
                            // Item found; report title, artist and file name/URI
                            trackDescription = describeItem(audioItem);
                            if(trackDescription.length() == 0)
                            {
                                trackDescription = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            // Records the item and shows the progress dialog 3; the lookup itself is started in
            // onPrepareDialog, so it also starts again when the dialog is restored after
            // recreation.
            case 6: // Track info
            {
                if(playlist != null)
                {
                    AudioItem item1 = playlist.getItem(position);
                    if(item1 != null)
                    {
                        item1.type.isLiveStream();
                        gettingTrackInfo = item1;
                        showDialog(3);
                    }
                }

                break;
            }

            // Downloads the item and plays it afterwards. The PLAY intent for the service carries
            // the track, the playlist id, the manager prefix, the title if present and a
            // PendingIntent that reloads the saved playlist. It is wrapped in a PendingIntent that
            // the cache service fires when the download completes.
            case 11: // Download item and play it when done
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // A new request code for each PendingIntent keeps the system from giving
                        // back an earlier one with the same intent; with flags 0 that earlier one
                        // would keep its old extras.
                        int requestCode = IdGenerator.next();

                        Playlist pl = playlist;
                        String title = audioItem.title;

                        Intent classIntent = new Intent("com.mivorio.dev62321.app247539.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        classIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", position);
                        classIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                        if(pl != null)
                        {
                            classIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_ID", pl.id);
                        }
                        classIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_MANAGER_PREFIX", Audio31341_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                        {
                            classIntent.putExtra("com.mivorio.dev62321.app247539.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio31341_PlaylistManager.createLoadIntent(this, "Audio31341_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        classIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent downloadCompletePendingIntent = PendingIntent.getService(this, requestCode, classIntent, 0);
                        if(downloadCompletePendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The bound cache service is called directly when present; otherwise a
                        // DOWNLOAD intent with the same URI, autoplay flag and PendingIntent
                        // starts the service.
                        if(audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri,
                                    false,
                                    true,
                                    downloadCompletePendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY_INTENT", downloadCompletePendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }

            // Downloads without playing afterwards; live streams and items that cannot be cached
            // are skipped, as in the entry above.
            case 12:    // Download item in background
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;
            }

            // Cancelling needs the bound service; there is no intent fallback here.
            case 13:    // Cancel download
            {
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:   // Play
            case 15:
            {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only on the row the service is actually playing from this
            // playlist; for any other row the entry does nothing.
            case 16:   // Pause
            {
                if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17:    // Stop
            {
                if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Resets playback progress. For the service's current row the player also seeks to 0;
            // for any row the stored progress for the URI goes to 0 when the cache service is
            // bound. The list is redrawn only if something was reset.
            case 18:   // Reset
            {
                if(audioService != null && playlist != null)
                {
                    boolean resetSelected = false;
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        resetSelected = true;
                    }
                    else
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            resetSelected = true;
                        }
                    }

                    if(resetSelected)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy, through the bound service or through a DELETE intent when
            // the service is not bound.
            case 19:    // Delete item cache
            {
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every known group reports the item as handled, even when its guard let nothing happen.
        return true;
    }   // end onContextItemSelected()

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio31341_activity_title);

        // Inflates the music controls into the stub's place; setInflatedId(-1) leaves the inflated
        // root with the id from its layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if(inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayButtons switches their
        // visibility often.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if(ib != null)
        {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.next);
        if(ib != null)
        {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(ib != null)
        {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if(ib != null)
        {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor == -1)
        {
            accentColor = AppColors.getAppNameResId(this);
        }

        boolean trackInfoPending = false;
        // A saved in-progress lookup counts as pending, so the saved playlist is accepted whatever
        // its age and the dialog can be restored.
        if(savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The keys here must match those written in onSaveInstanceState exactly, or the values
            // come back null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackInfo != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restored so the refresh spinner starts again once onCreateOptionsMenu creates the
            // refresh item.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null)
        {
            // The fromNotification extra is read, but the value is not kept.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the playlist manager is not already loading, an expandable playlist is loaded from
        // its saved file and arrives by broadcast, while a fixed playlist is built at once from
        // the resource arrays and shown. If a load is already running, its broadcast will deliver
        // the playlist.
        if(!Audio31341_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio31341_track_types, R.array.Audio31341_track_files);
            if(playlistExpandable)
            {
                // Expandable playlists get the refresh action; the saved file is loaded with a
                // one-day limit (86400000 ms) unless the track info dialog is shown or pending, in
                // which case any saved file is accepted.
                needRefreshAction = true;

                // Accept any saved playlist while the track info dialog is shown or pending; otherwise only one up to a day old.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // The fixed playlist uses the same path, modes and id that expandPlaylist gives
                // the manager, so both kinds of playlist match the same service playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio31341/playlist_247539_62321_31341";
                expander = expander.addTracks(this,
                        R.array.Audio31341_track_files,
                        R.array.Audio31341_track_titles,
                        R.array.Audio31341_track_descriptions,
                        R.array.Audio31341_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playbackOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a first launch computes these flags; after recreation they came from the saved
            // state.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio31341_track_types, R.array.Audio31341_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion means the spinner was showing before recreation, so it is
            // started again.
            if(Audio31341_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Detect initial screen orientation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the colors from the toolbar theme until
        // onToolbarSwatchReady supplies the real ones.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows the track info and dialog 3 shows progress while it is fetched. Both are
        // filled in or started from onPrepareDialog.
        switch(id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill in the fields and
                // onSaveInstanceState can read the scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // asking to show the dialog again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running lookup and removes the
                        // dialog, so the next request builds a fresh one through onCreateDialog.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, m);

        // Share is always shown as an action with its own icon; when it is disabled the item is
        // taken out of the menu.
        if(shareMenuItemEnabled)
        {
            MenuItem item = m.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            m.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while the refresh action is wanted. A spinner request that
        // came before the menu existed is honoured now.
        if(needRefreshAction)
        {
            refreshMenuItem = m.findItem(R.id.refresh);
            if(refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            m.removeItem(R.id.refresh);
        }

        // Passes the inflater and the menu on to the base class's three-argument overload with
        // false.
        return super.onCreateOptionsMenu(inflater, m, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad into the same layout that onCreate uses.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running lookup and stops the blinker. Clearing the service reference makes a
        // queued progress tick stop on its next run.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        titleBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // The current-track item only shows a toast.
        if(item.getItemId() == R.id.goto_current_track)
        {
            handled = true;

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if(item.getItemId() == R.id.refresh)
        {
            // Saves the scroll position and then asks the manager to rebuild the playlist; the
            // result arrives as a PLAYLIST_EXPANDED broadcast.
            savePlaybackPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if(item.getItemId() == R.id.share)
        {
            String trackDescription = "";

            // Use the player's current title if it has a track; otherwise describe the playlist's current item.
            if(audioService != null && audioService.hasTrack())
            {
                String currentTitle = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                {
                    trackDescription = getString(R.string.listening_to, currentTitle);
                }

                AudioItem item1 = audioService.getCurrentItem();
                // A remote current item gets its URI added, as in describeItem.
                if(item1 != null && item1.isRemote())
                {
                    if(trackDescription.length() > 0)
                    {
                        trackDescription = trackDescription + " ";
                    }
                    trackDescription = trackDescription + item1.uri;
                }
            }
            else if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                trackDescription = describeItem(playlist.getCurrentItem());
            }

            if(trackDescription.length() == 0)
            {
                trackDescription = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
            startActivity(shareIntent);

            handled = true;
        }
        else if(item.getItemId() == R.id.stop)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }

            handled = true;
        }
        else if(item.getItemId() == R.id.shuffle_mode_off)
        {
            // The shuffle picks leave handled false, so the item also goes to
            // super.onOptionsItemSelected.
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
            handled = false;
        }
        else if(item.getItemId() == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
            handled = false;
        }
        else if(item.getItemId() == R.id.repeat_mode_off)
        {
            // Repeat modes change only when a playlist exists; otherwise the item goes on to
            // super.
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if(item.getItemId() == R.id.repeat_mode_single)
        {
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if(item.getItemId() == R.id.repeat_mode_all)
        {
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        if(handled)
        {
            return true;
        }

        if(super.onOptionsItemSelected(item))
        {
            return true;
        }
        return false;
    }

    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog)
    {
        super.onPrepareDialog(dialogID, dialog);
        switch(dialogID)
        {
            case 2:
            {
                // A dialog 2 that is not marked as showing, for example one the user dismissed, is
                // left as it was.
                if(!showingTrackInfo)
                {
                    return;
                }

                if(trackInfoView == null)
                {
                    return;
                }

                // Use saved track info for display.
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(tv != null)
                {
                    String title;
                    // An item without a title shows the track_has_no_title text.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        title = trackInfoTitle;
                    }
                    else
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    tv.setText(title);
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text together when its value is non-empty and hides all
                // three when it is empty.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null)
                        {
                            // The scroll is posted so it runs after layout; scrolling an
                            // unmeasured view would have no effect.
                            scroll.post(new Runnable()
                            {
                                @Override public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                return;
            }

            case 3:
            {
                final AudioItem infoItem = gettingTrackInfo;
                // With no item to look up, for example when the state was lost, Audio31341$19 is
                // posted and no lookup starts.
                if(infoItem == null)
                {
                    if(handler != null)
                    {
                        handler.post(new Audio31341$19(this));
                    }
                    return;
                }

                // For live streams, read the status info from the stream.
                if(infoItem.type.isLiveStream())
                {
                    // If this URI has already failed, don't refetch it.
                    if(isNewHtml(infoItem.uri))
                    {
                        // Live streams are asked for their status with MetadataTask, and the
                        // result comes back through Audio31341$16; the task is kept so a cancel
                        // can stop it.
                        gettingTrackInfo = infoItem;
                        MetadataTask.Callback callback = new Audio31341$16(this, infoItem);
                        MetadataTask fetcher = new MetadataTask(callback);
                        trackInfoTask = fetcher;
                        fetcher.execute(infoItem.uri);
                    }
                    else
                    {
                        // A URI that matches lastBadHtml is not fetched again; the dialog opens
                        // with empty stream info.
                        showTrackInfo(infoItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    gettingTrackInfo = infoItem;
                    // Other items are read for their tags, and the result comes back through
                    // Audio31341$17.
                    TrackInfoCallback callback = new Audio31341$17(this, infoItem);

                    // Local items are read from the assets.
                    if(infoItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String itemPath = infoItem.uri;
                            String parentPath = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when it is set:
                            // folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                            if(parentPath != null && !"".equals(parentPath))
                            {
                                itemPath = parentPath + "/" + infoItem.uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(itemPath);
                            assetTask.execute(afd);
                        }
                        catch(IOException e)
                        {
                            // When the asset cannot be opened, the lookup state is cleared and
                            // Audio31341$18 is posted, so no task stays recorded as running.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if(handler != null)
                            {
                                handler.post(new Audio31341$18(this, infoItem));
                            }
                        }
                    }
                    else
                    {
                        // Online items are read from their URI
                        StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(infoItem.uri);
                    }
                }

                return;
            }

            default:
            {
                return;
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored modes, so the radio items always show the
     * modes saved in the preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle mode
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if(shuffleMode != null)
        {
            SubMenu sm = shuffleMode.getSubMenu();
            if(sm != null)
            {
                Playlist.PlaybackOrder mode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if(mode == Playlist.PlaybackOrder.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }
                else
                {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem checked = sm.findItem(id);
                if(checked != null)
                {
                    checked.setChecked(true);
                }
            }
        }

        // Repeat mode
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if(repeatMode != null)
        {
            SubMenu sm = repeatMode.getSubMenu();
            if(sm != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(mode)
                {
                    case OFF:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem checked = sm.findItem(id);
                if(checked != null)
                {
                    checked.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the tone type chosen in requestPermissionAndSet, and the row comes
        // from pendingTrackIndex. A denied permission does nothing more.
        switch(requestCode)
        {
            case 1:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Whether or not permission was granted, the pending request is done.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists reload on restart. A manager status of EXPANDED expands again,
        // and SAVED loads the file if it is at most a day old (86400000 ms = 24 × 60 × 60 × 1000).
        if(playlistExpandable)
        {
            AdManager.refresh();

            // An expanded playlist is expanded again; a saved one is loaded.
            PlaylistStatus status = Audio31341_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the recreation as a configuration change; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing;
        // otherwise the last saved value is written.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if(scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read from the preferences each time the screen starts.
        podcastMode = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if(!serviceBound && !serviceBindRequested)
        {
            // The flag is set before bindService, so a second onStart before the connection
            // completes does not bind twice.
            serviceBindRequested = true;
            // The player is bound with its START action and player type 0; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev62321.app247539.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver listens for the player's state, now-playing text, position, track-change
        // and error broadcasts, which AudioServiceReceiver handles.
        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev62321.app247539.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if(audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if(audioCacheServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter;

            intentFilter = new IntentFilter("com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The service is usually not connected yet, so this shows the idle controls;
        // playerConnection refreshes them again on connect.
        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on every stop unless a save is already running.
        if(playlistExpandable && !Audio31341_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, so the scan stops
        // calling it.
        if(prefetchTask != null)
        {
            prefetchTask.cancel(true);
            prefetchTask = null;
        }

        if(serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered here so broadcasts do not reach views while the screen is
        // hidden; onStart registers new ones.
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the seek bar stops the progress ticker, and dropping the title view makes
        // setTrackTitle look it up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryTextColor)
    {
        // -1 means no swatch color; then only the text and icon colors are applied.
        if(toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio31341_activity_title);
     }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen counts as reachable when the shared checker accepts this activity with
        // the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds a reference to the service, which is read here.
            ServiceBinder fdBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)fdBinder.serviceReference.get();
            cacheBound = true;

            // Calls selectCache and then mergeAndDeleteCache with the two file names before the
            // first sync, so the scan runs against the selected cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio31341_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.serviceReference.get();
            serviceBound = true;

            // Refreshes the controls first, now that the service can report a position, duration
            // and state.
            refreshPlayerUi();

            // A paused player that holds this playlist starts the time label blinking, as a Paused
            // broadcast would.
            if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null)
            {
                titleBlinker.start();
            }

            // If playlist has changed or no playlist exists on the audio service, send current playlist
            if(playlist != null && audioService != null)
            {
                Playlist pl = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's playlist
                // without starting playback.
                if(pl == null || pl.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if(playlist.matches(pl))
                {
                    // If the service already holds a matching playlist, the screen takes over the
                    // service's instance, so both share one current index and state; the adapter
                    // is pointed at it too.
                    playlist = pl;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Make sure RecyclerView is updated with the new state
                    PlaylistAdapter newAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(newAdapter != null)
                    {
                        newAdapter.setPlaylist(pl);
                    }
                }

                // Play the requested track, if any.
                if(autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are drawn again from the stored modes now that the service is present.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private static String getEventName()
    {
        // The event name is built from the lowercased activity type, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int toneType)
    {
        int resId;
        // Maps the three RingtoneManager types to their display names for error toasts; any other
        // value throws IllegalArgumentException.
        switch(toneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + toneType);
            }
        }

        return getString(resId);
    }

    private void setTrackTitle(String title)
    {
        // The text is stored before the view lookup, so a title set while the view is missing is
        // still saved and restored.
        statusText = title;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatModeIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatModeIcon != null)
        {
            int color = iconColor;
            // OFF uses the secondary icon color. ONE_TRACK uses the repeat-one drawable in the
            // primary color, and ALL_TRACKS uses the plain repeat drawable in the primary color.
            switch(repeatMode)
            {
                case OFF:
                {
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                }

                case ONE_TRACK:
                {
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }

                default:
                {
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatModeIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void savePlaylist()
    {
        // The playlist goes to the manager through its static setCurrentPlaylist before the SAVE
        // intent is started, because the intent carries only the file name.
        Intent savePlaylistIntent = new Intent("com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.action.SAVE",
                null,
                this,
                Audio31341_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio31341_playlist.json");
        Audio31341_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    void stopTitleBlink()
    {
        // The label is made visible after stopping, so the blink never leaves it hidden.
        if(titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Playlist.PlaybackOrder getShuffleMode()
    {
        // The stored preference decides when the preferences are available, and a missing entry
        // reads as SEQUENTIAL. The playlist and service fallbacks are reached only when the
        // preferences are unavailable.
        Playlist.PlaybackOrder shuffleMode = null;
        SharedPreferences sp = getPlayerPreferences();
        if(sp != null)
        {
            shuffleMode = Playlist.PlaybackOrder.valueOf(sp.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.playbackOrder;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getPlaybackOrder();
            }
            else
            {
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same lookup order as getShuffleMode, with OFF as the stored default.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getPlayerPreferences();
        if(sp != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private SharedPreferences getPlayerPreferences()
    {
        // Mode 0 is Context.MODE_PRIVATE; this file holds the PLAYLIST_MODE and REPEAT_MODE keys.
        return getSharedPreferences("com.mivorio.dev62321.app247539.AudioActivity", 0);
    }

    private void refreshPlayerUi()
    {
        // Finds the seek bar again on each call because onStop clears the field; without a seek
        // bar the controls are not updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null)
        {
            return;
        }

        // If the service is missing or holds another playlist, the controls are reset to an idle
        // state: 0:00 times, the no_track title, no blinking, and a list redraw so no row shows as
        // playing.
        boolean playerActive = audioService != null && isCurrentPlaylistPlaying();
        if(playerActive)
        {
            seekBar.setEnabled(true);
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        if(audioService.hasTrack())
        {
            // The bar's maximum is set to the track's duration, so positions from the service map
            // straight onto progress.
            seekBar.setMax(audioService.getDuration());

            // The now-playing text replaces the title only when no real title is showing, which
            // keeps an error message or a newer title that is already shown.
            if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            if(position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if(duration != -1)
            {
                setTotalTimeText(TimeFormatter.format(duration));
            }
            else
            {
                setTotalTimeText("0:00");
            }

            if(audioService.isPlaying())
            {
                // Starts the one-second ticker while the track plays.
                seekBar.postDelayed(progressTicker, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags seek, so the ticker's own updates do not feed back into the
                // player. The time label follows the drag even when the service holds another
                // playlist.
                if(fromUser && audioService != null)
                {
                    if(isCurrentPlaylistPlaying())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        updatePlayButtons(audioService.isPlaying());
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True when the service holds a playlist matching this screen's, whatever its playback
        // state.
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private void startRefreshSpinner()
    {
        // Expands the refresh item's action view as a spinner. When the menu does not exist yet,
        // the request is kept in refreshSpinning for onCreateOptionsMenu.
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true; // Start this later, when menu item is ready - see onCreateOptionsMenu
        }
    }

    private void applyThemeColors(int primaryTextColor)
    {
        // -1 means the primary color is read from the toolbar theme; if the theme has no toolbar
        // theme, the previous primaryColor stays.
        if(primaryTextColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeResId != 0)
            {
                primaryTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColor(this, toolbarThemeResId));
                this.primaryColor = primaryTextColor;
            }
        }
        else
        {
            this.primaryColor = primaryTextColor;
        }

        // The secondary icon color is derived from the toolbar theme and the primary color, and it
        // falls back to the primary color.
        iconColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeResId != 0)
        {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, toolbarThemeResId), primaryColor);
        }

        // Play, pause, previous, next and the time and title texts use the primary color; the
        // shuffle and repeat indicators use the secondary one.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if(iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv =(ImageView)findViewById(R.id.pause);
        if(iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if(tv != null)
        {
            tv.setTextColor(primaryColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if(tv != null)
        {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if(iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if(iv != null)
        {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if(iv != null)
        {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if(iv != null)
        {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if(tv != null)
        {
            tv.setTextColor(primaryColor);
        }
    }

    private void expandPlaylist()
    {
        // The intent is built on the application context; the expansion result comes back as a
        // PLAYLIST_EXPANDED broadcast.
        final Intent expandPlaylistIntent = new Intent("com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio31341_PlaylistManager.class);

        // The expander gets the same path, modes and id as the fixed build in onCreate but no
        // tracks; the manager fills them in from the resource array ids below and saves the file
        // afterwards.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio31341/playlist_247539_62321_31341";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio31341_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID", R.array.Audio31341_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio31341_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio31341_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio31341_track_types);
        expandPlaylistIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio31341_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshSpinner();
    }

    private void loadPlaylist(long maxAge)
    {
        // Loads the saved playlist file with the given age limit; the manager answers with
        // PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an expansion.
        final Intent loadPlaylistIntent = new Intent("com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.action.LOAD",
                null,
                this,
                Audio31341_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio31341_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String toastMsg)
    {
        if(playlist != null)
        {
            // The screen's playlist is reshuffled on every switch to shuffle.
            playlist.playbackOrder = shuffleMode;
            if(shuffleMode == Playlist.PlaybackOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if(pl != null)
        {
            pl.playbackOrder = shuffleMode;
            if(shuffleMode == Playlist.PlaybackOrder.SHUFFLE)
            {
                // The service's playlist is reshuffled only when its order differs from the
                // screen's playlist, or when the screen has none.
                boolean mustShuffle = playlist != null ? !pl.hasSameOrder(playlist) : true;
                if(mustShuffle)
                {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if(prefsEdit != null)
            {
                // commit writes the preference synchronously, so getShuffleMode reads the new
                // value at once.
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEdit.commit();
            }
        }

        if(toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    private void updateShuffleIcon(Playlist.PlaybackOrder shuffleMode)
    {
        ImageButton shuffleModeIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleModeIcon != null)
        {
            int color = iconColor;
            // SEQUENTIAL draws the shuffle icon in the secondary color; SHUFFLE keeps the current
            // drawable and uses the primary color.
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                }

                case SHUFFLE:
                {
                    color = primaryColor;
                    break;
                }

                default:
                {
                    shuffleModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleModeIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        // The mode is set on the service, on the screen's playlist and in the preferences, so all
        // three agree whichever one is read later.
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if(prefsEdit != null)
            {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }

        if(toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    private void requestWriteSettingsPermission(final int requestType, final int position)
    {
        // Remember the request; it is carried out in onActivityResult once the setting is granted.
        pendingRequestType = requestType;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The package URI opens the write-settings page for this app; request code
                        // 50 is what onActivityResult looks for.
                        String packageName = "package:com.mivorio.dev62321.app247539";

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(packageName));
                        startActivityForResult(intent, 50); // MANAGE_WRITE_SETTINGS
                        break;
                    }

                    default:
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        boolean canShow = true;
        // Before Android 6.0 (API 23) the setting is granted at install time, so the method
        // returns true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return canShow;
    }

    private boolean hasTelephony()
    {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Only a telephony manager that reports PHONE_TYPE_NONE counts as no phone; a missing
        // manager counts as a phone.
        if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            hasPhone = false;
        }
        return hasPhone;
    }

    private void setRingtoneOfType(int position, int ringtoneType)
    {
        String externalStorageState = Environment.getExternalStorageState();
        // External storage must be mounted; each failed check shows its own toast instead of
        // starting the service.
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        if(mediaMounted)
        {
            AudioItem item = null;
            if(playlist != null)
            {
                if(playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if(item != null)
                {
                    if(!item.type.isLiveStream())
                    {
                        // Ringtones need a phone radio, but notification and alarm sounds do not.
                        if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The item, the playlist folder and the tone type go to
                            // SetRingtoneService, which reports back with RINGTONE_SET or ERROR
                            // broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else
                    {
                        String notSupported = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, notSupported, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String noExternalStorage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, noExternalStorage, Toast.LENGTH_LONG).show();
        }
    }

    private void playTrackAt(int trackIndex)
    {
        if(playlist != null)
        {
            // The current index is set before the item is read, so the list highlights the row
            // even when the service is not bound.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; if there is none, nothing plays.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if(item == null)
        {
            return;
        }

        // Without a bound service nothing plays; only the selection changed.
        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the view reference makes the next setTrackTitle look the view up again.
            trackTitleView = null;

            // If the service is not bound, it is bound with the play intent, and playerConnection
            // refreshes the controls on connect; otherwise they are refreshed now.
            if(!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    private void savePlaybackPosition()
    {
        int firstRow = 0;

        if(layoutManager != null)
        {
            // NO_POSITION, when no row is fully visible, is saved as row 0.
            firstRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstRow == RecyclerView.NO_POSITION)
            {
                firstRow = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if(prefs != null)
            {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if(prefsEdit != null)
                {
                    // Stored in the activity's own preferences: listIndex is read back by
                    // refreshPlaylistView, and playerState and currentTrack record the playlist's
                    // state.
                    prefsEdit.putInt("listIndex", firstRow);
                    if(playlist != null)
                    {
                        prefsEdit.putString("playerState", playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // an outside tap goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // Pause is shown only when the service is playing and holds this playlist; in every other
        // case play is shown.
        if(!isPlaying || !isCurrentPlaylistPlaying())
        {
            isPlaying = false;
        }

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String msg)
    {
        if(msg != null && msg.length() > 0)
        {
            // A single Toast is reused, so quick taps replace its text instead of queuing toasts.
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    private void stopRefreshSpinner()
    {
        if(refreshMenuItem != null)
        {
            // Collapses the spinner's action view, if the item exists, and clears any waiting
            // start request.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void refreshPlaylistView()
    {
        if(recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter;
        adapter = recyclerView.getAdapter();
        // The adapter is created once; later calls only give it the new playlist.
        if(adapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio31341);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter pa = (PlaylistAdapter)adapter;
            if(pa != null)
            {
                pa.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if(prefs != null)
        {
            // Scrolls back to the row saved by savePlaybackPosition, or the top when none was
            // saved.
            int firstRow = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(firstRow);
            }
        }

        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts when the service is stopped, or paused on another playlist; &&
                // binds before ||, so a stopped service plays even when it holds this playlist.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }

                // The requested track is cleared even when playback did not start, so it is tried
                // only once here.
                autoPlayTrack = -1;
            }
            else if(autoPlayPending)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // Returns early when nothing is pending, so autoPlayPending stays as it was.
                return;
            }

            autoPlayPending = false;
        }
    }

    /** Hands the new playlist to the audio service, keeping the service's current track selected in it. */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // If the service holds a different playlist object that matches the new one, its current
        // item is carried over: its index is used when the item at that index is the current item;
        // otherwise the item is searched for in the new playlist, first as an item and then by
        // URI. The player's state is copied and the new playlist goes to the service.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                if(!servicePlaylist.isSameObject(playlist))
                {
                    // A service playlist that does not match the new one belongs to another list;
                    // the method returns without handing anything over.
                    if(!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // For example, service index 4 holding the current item gives index 4; if the
                    // index is stale, the item is found by search instead, and -1 leaves the new
                    // playlist's index unchanged.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isNewHtml(String html)
    {
        // A null URI, or the last URI that failed, does not count as new.
        return html != null && !html.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        // Lookup state is cleared at once, and the dialog work is posted to the UI thread's
        // handler, because this method is called with a lookup's result.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just hidden, so the next lookup gets a
                    // fresh one.
                    removeDialog(3);

                    String cr = System.getProperty("line.separator");

                    String description;

                    // Without a result only the title is shown. With one, a song title is added
                    // after a blank line: "Radio" with song "Tune" gives "Radio", a blank line,
                    // then "Tune".
                    if(result == null || result == TrackInfo2.empty())
                    {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    else
                    {
                        // Append the stream's current song title, if any, to the item title.
                        if(result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + cr + cr + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Status 0 is shown as offline and any other value as online, followed by
                        // lines for current and unique listeners, peak, maximum and bitrate.
                        String statusString = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        description = statusString + cr + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + cr +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + cr +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + cr +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // The stream status text fills the shoutcast section, the tag sections are
                    // emptied, and the scroll starts at the top.
                    trackInfoShoutcast = description;

                    // Tags are empty since the stream status is shown instead.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }   // end showTrackInfo()

    /**
     * The track info helpers (Audio31341$16 to $18) reach these: the finished lookup is dropped,
     * and a new track's info opens scrolled to the top.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    void refreshTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Both ringtone results are received, and neither branch does anything yet.
            if("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // mustRefresh is computed before the playlist field is replaced, so it compares the
            // service with the playlist being replaced.
            if("com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Restore shuffle and repeat modes as well.
                boolean mustRefresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                // The manager hands over the loaded playlist through its static slot, and the
                // stored modes are put back on it, since the saved file may hold others.
                Playlist p = Audio31341_PlaylistManager.getCurrentPlaylist();
                if(p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    syncCache();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved back at once, which renews the saved file.
                    savePlaylist();

                    if(mustRefresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
                    // A paused player that holds this playlist starts the time label blinking, as
                    // on connect.
                    if(audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if("com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist, so it must be expanded first.
                expandPlaylist();
            }
            else if("com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as the loaded case, except nothing is saved, because the expand intent
                // already asked the manager to save, and the spinner is stopped even when no
                // playlist arrived.
                boolean mustRefresh = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist p = Audio31341_PlaylistManager.getCurrentPlaylist();
                if(p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    syncCache();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(mustRefresh)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if("com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus name; only expansion errors need action,
                // and that action is stopping the spinner.
                String status = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Broadcasts from a service that holds another playlist are ignored, so another
            // screen's playback does not change these controls.
            boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
            if(!isCurrentPlaylist)
            {
                // The service is playing another playlist.
                return;
            }

            if("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.STATE");
                intent.getIntExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                // The state extra holds the name of an AudioService.PlaybackState value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch(state)
                {
                    case Playing:
                    {
                        // Playing refreshes the controls, which also restarts the progress ticker.
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayButtons(false);
                        if(titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;
                    }

                    // While preparing, the play state shows early: pause is visible, the bar sits
                    // at 0 and the title is the new now-playing text.
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();

                        // On stop the title is cleared unless the no_track placeholder is already
                        // showing.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Each state change redraws the list so every row shows its current playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are ignored while the seek bar is not set, for example after
                // onStop.
                if(seekBar == null)
                {
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev62321.app247539.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else if("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows the no_track placeholder. While the player is
                // stopped, any other text is replaced with an empty title when a real title was
                // showing.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);

            }
            else if("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev62321.app247539.broadcast.ERROR".equals(action))
            {
                // Errors from the player replace the track title, and the next now-playing update
                // overwrites them.
                String error = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.ERROR_MESSAGE");
                if(error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The cache service sends this once its data is loaded, and syncCache then checks the
            // records against the disk.
            if(AudioCacheService.BROADCAST_LOADED.equals(intent.getAction()))
            {
                syncCache();
            }
        }
    }   // end audioCacheServiceReceiver

}
