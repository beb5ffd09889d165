/*
 * Shows a playlist of audio tracks and drives a bound AudioService that plays them, plus a bound
 * AudioCacheService that tracks downloads. The playlist is either built here from resource arrays
 * or passed through Audio27282_PlaylistManager, which loads, expands and saves it and answers with
 * local broadcasts that PlaylistManagerReceiver handles. onStart binds both services and registers
 * four receivers, and onStop undoes all of it, so the service fields may be null between those
 * calls and most methods check for that. The controls, seek bar and rows are redrawn from the
 * service's state through refreshPlayerControls and AudioServiceReceiver, while CacheSyncTask
 * reconciles cache entries in the background. Per-track context actions such as setting a ringtone
 * first pass through write-settings and storage permission steps.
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
import android.support.v4.content.ContextCompat;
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
 * Implements View.OnClickListener for its own control buttons and both PlaylistAdapter listener
 * interfaces. The adapter created in refreshPlaylistView receives this activity, so row taps and
 * long presses come back into onItemClick and onCreateItemContextMenu.
 */
public class Audio27282 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the legacy managed dialogs. showDialog creates each one once through onCreateDialog
     * and runs onPrepareDialog on every show, which is where the progress dialog starts the track
     * info lookup and the info dialog fills its fields.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_PROGRESS_ID = 3;

    /**
     * Request code for the system write-settings screen opened by handleSettingsPermission;
     * onActivityResult matches on it to resume the ringtone flow.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Group ids for context menu entries. Each entry's item id carries the track position, so
     * onContextItemSelected reads the action from getGroupId and the track from getItemId. The
     * numbers 1, 2 and 3 that are passed to the permission helpers as request codes equal the
     * three values here and select the same ringtone types.
     */
    private static final int MENUITEM_SET_RINGTONE = 1;
    private static final int MENUITEM_SET_NOTIFICATION = 2;
    private static final int MENUITEM_SET_ALARM = 3;
    private static final int MENUITEM_SHARE_TRACK = 4;
    private static final int MENUITEM_TRACK_INFO = 6;
    /**
     * onContextItemSelected handles groups 11 to 19, but onCreateItemContextMenu only adds groups
     * 1, 2, 3, 4 and 6 itself; any other entries come into the menu through
     * PlaylistAdapter.addCacheItems.
     */
    private static final int MENUITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENUITEM_DOWNLOAD = 12;
    private static final int MENUITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENUITEM_PLAY_TRACK = 14;
    private static final int MENUITEM_PLAY_TRACK2 = 15;
    private static final int MENUITEM_PAUSE_TRACK = 16;
    private static final int MENUITEM_STOP_TRACK = 17;
    private static final int MENUITEM_RESET_PROGRESS = 18;
    private static final int MENUITEM_DELETE = 19;

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static MivorioActivity.ActivityChecker themeChecker = new MivorioActivity.ActivityChecker();

    /**
     * Background colour for the music controls, taken from onToolbarSwatchReady whenever it
     * reports a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitleText, kept even when the title view is missing. It survives
     * recreation under the StatusText key and is compared with the no_track string to decide
     * whether the now-playing text may overwrite it.
     */
    private String statusText;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. It stays null until the
     * first bind completes, so nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Tracks whether cacheConnection is bound, so onStart binds only once and onStop unbinds only
     * what it bound.
     */
    private boolean cacheBound;
    private AudioCacheService audioCache;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Most recent background cache reconciliation. Each syncCache call replaces it, and onStop
     * cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View of the track info dialog. It is inflated in onCreateDialog, filled in onPrepareDialog
     * and read in onSaveInstanceState for its scroll position.
     */
    private View trackInfoView;
    /**
     * The track info fields are package-private, so code elsewhere in the package can read them.
     * Each one is written to and read back from the instance state bundle, so an open dialog shows
     * the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value means a lookup is under way.
     * onSaveInstanceState stores it, and onCreate reloads the playlist at once when it finds it.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task. It is cancelled and cleared when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares an item's uri with this value, so a live stream's metadata is fetched
     * only when its uri differs from it. It is volatile so that a write on one thread is seen by
     * the others, and it is saved and restored under the LastBad7Html key.
     */
    volatile String lastHtml;

    /**
     * True when the playlist goes through Audio27282_PlaylistManager's load, expand and save cycle
     * instead of being built directly from the resource arrays. onCreate, onRestart and onStop
     * branch on it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are present.
     * refreshPlaylistView and onServiceConnected each clear it after acting, and autoPlayTrack
     * takes precedence over it.
     */
    private boolean playOnLoad;
    private boolean resumed;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action in the options menu. It is null before onCreateOptionsMenu runs or when
     * refresh is not offered, and in that case the animation helpers defer the animation or do
     * nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when an expansion starts before the menu exists, so onCreateOptionsMenu can start the
     * animation later; it is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh action stays in the options menu; it is set only for expandable
     * playlists.
     */
    private boolean refreshAvailable;
    /**
     * True while the track info dialog is open. The dialog's OK button and its cancel listener
     * clear it, and it is saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;

    /**
     * The list shown on this screen. After playTrack or onServiceConnected hands it to the
     * service, or adopts the service's matching list, both sides may hold the same object.
     */
    private Playlist playlist;
    private CacheHelper playbackSession;

    /**
     * Views cached on first lookup. onStop nulls seekBar and trackTitleView, and playTrack nulls
     * trackTitleView, so the next setter finds the view again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * String resource id for the app name from AppColors. It is filled in onCreate and used for
     * the fallback share text.
     */
    int appIdentity = -1;
    /**
     * Remember which ringtone type (1 ringtone, 2 notification, 3 alarm) and which track position
     * a permission prompt is for while the user answers. A value of -1 in both means nothing is
     * pending, and every path that ends a prompt resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Initial tints, replaced by applyThemeColors at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Guard against binding twice. onStart and playTrack set serviceBinding before calling
     * bindService, the connection sets serviceBound, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gate the context menu entries and the share action; nothing in this class changes them after
     * initialisation.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled on each blink tick. The current-time view is shown when it is true and hidden when
     * it is false.
     */
    private boolean blinkState = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity, the main thread in normal use. showTrackInfo and onPrepareDialog post their
     * dialog work through it.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra. It is played once the
     * service and the playlist are both available, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Called when the audio service bind completes, whether it was started from onStart or from
     * playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the service from the binder's reference. The result may still be null, which
            // is why the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Redraw the controls first, so the seek bar and title reflect whatever the service is
            // already doing.
            refreshPlayerControls();

            // A service paused on this list restarts the blinking time display, which a freshly
            // created activity would otherwise not show.
            if (audioService != null
                    && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconcile the two lists. If the service holds a non-empty list with the same
            // content, the activity adopts the service's object; if the service holds nothing, the
            // activity pushes its own. A non-empty service list with different content is left
            // alone, so playback of another list is not replaced. For example, a service holding
            // the same five tracks makes playlist point at the service's list.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        // A different list of equal length and content.
                        // Make it the list of the current activity.
                        playlist = serviceList;
                        // startIndex 0 and autoStart false let the list change hands without
                        // starting playback.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The adapter switches to the adopted object, so its rows read the list
                        // the service now shares.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // With no service list, or an empty one, the activity's list becomes the
                    // service's.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // A track requested by the launching intent wins over playOnLoad. Both flags are
                // cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                }
                else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }

            // The icons come from the saved preferences, not from the list just reconciled.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same unwrapping as for the audio service; the cache binder's reference gives the
            // AudioCacheService.
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // selectCache runs first, so the merge of the per-screen cache file and the sync that
            // follow both work against that cache.
            audioCache.selectCache("audio_cache.dat");
            audioCache.mergeAndDeleteCache("Audio27282_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the flag lets the next onStart bind again.
            cacheBound = false;
            playbackSession = null;
        }
    };

    /**
     * Ticks while the service is paused on this list, blinking the current-time view; stopBlink
     * stops it and leaves the view visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState
                        ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and the time once a second while the service plays. It reposts itself
     * only when isPlaying is true, so it stops on its own at pause or stop, and
     * refreshPlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                String explainer;
                // A position of -1 shows 0:00 rather than a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    explainer = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(position);
                    explainer = "0:00";
                }
                setCurrentTimeText(explainer);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for one item. With a title, the artist, album and year are added in
     * brackets in that order and empty ones are skipped: title Song, artist A, no album, year 1999
     * gives Song (A, 1999). Without a title the uri alone is used. The result is always wrapped in
     * the listening_to string, so even a null item yields that string around an empty line.
     */
    private String describeTrack(AudioItem item) {
        String line = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                line = title;
                // Only remote items add a space and their uri after the bracketed details.
                if (item.isRemote()) {
                    if (line.length() > 0) {
                        line += " ";
                    }
                    line += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    line = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, line);
    }

    /**
     * Storage step of setting a ringtone: which (1, 2 or 3) picks the type and trackIndex picks
     * the track. Without the storage permission it asks for it, showing a rationale dialog first
     * when the platform says one is due, and the answer arrives in onRequestPermissionsResult with
     * which as its request code. With the permission it sets the sound at once and clears the
     * pending state.
     */
    private void handleStoragePermission(int which, int trackIndex) {
        permissionRequestCode = which;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored permissionRequestCode as request code,
                                        // which equals which from the enclosing call.
                                        ActivityCompat.requestPermissions(Audio27282.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else {
                // No rationale is needed, so the request goes out directly and the pending fields
                // stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, which);
            }
        }
        else {
            switch (which) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks Audio27282_PlaylistManager to load the saved playlist file, passing the maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the second makes the activity expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio27282.PlaylistManager.action.LOAD", null, this,
                Audio27282_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio27282_playlist.json");
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    // Fills the track info fields for an item whose info came from the stream's status.
    private void fillStreamTrackInfo(AudioItem item, TrackInfo2 result) {
        String shoutcast;
        // The result is compared by reference with TrackInfo2.empty(), so only a real lookup
        // result fills in the listener statistics; an empty or null result leaves just the item
        // title.
        if (result != null && result != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // The item title and the song are separated by two line separators, so the song
            // appears after a blank line. An empty song title leaves the item title alone.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Stream info has no artist, album or year, so these are emptied and onPrepareDialog hides
        // their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the info dialog for item and result. The task and pending item are cleared right away
     * on the calling thread. The dialog work is posted to mainHandler, which removes the progress
     * dialog, fills the fields, resets the scroll position and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        clearTrackInfo(this);

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the "getting info" progress dialog.
                    removeDialog(DIALOG_PROGRESS_ID);

                    fillStreamTrackInfo(item, result);
                    updateTrackInfoViews(Audio27282.this);
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The track info helpers (Audio27282$17 and $18) are classes of their own and reach the
    // activity through these.
    static void clearTrackInfo(Audio27282 activity) {
        // Marks the lookup as finished, so a cancel of the progress dialog or onDestroy has
        // nothing left to cancel and onSaveInstanceState stops saving the item.
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    // A new track's info opens scrolled to the top.
    static void updateTrackInfoViews(Audio27282 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void refreshTrackInfoMenu(Audio27282 activity) {
        // invalidateOptionsMenu makes the framework call onCreateOptionsMenu and
        // onPrepareOptionsMenu again, which refreshes the checked shuffle and repeat items.
        activity.invalidateOptionsMenu();
    }

    /**
     * Tints the shuffle button. Sequential gets the shuffle icon in iconColor, shuffle keeps the
     * current drawable tinted with accentColor, and any other value falls back to the sequential
     * look.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder shuffleMode) {
        ImageButton actionView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (actionView != null) {
            int colorId;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    actionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = iconColor;
                    break;

                case SHUFFLE:
                    colorId = accentColor;
                    break;

                default:
                    actionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    actionView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            actionView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a playback order to the activity's list and to the service's list. It then updates
     * the icon, stores the mode under PLAYLIST_MODE and toasts the explanation if one is given.
     */
    private void applyShuffleMode(Playlist.PlaybackOrder shuffleMode, String explanation) {
        Playlist serviceList;
        if (playlist != null) {
            playlist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.playbackOrder = shuffleMode;
            // The service list is reshuffled only when hasSameOrder reports an order different
            // from the activity's list, or when there is no activity list. When both fields hold
            // the same object and hasSameOrder holds for it, the list is not shuffled a second
            // time.
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the preference synchronously, and getShuffleMode reads the mode
                // back from this store.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (explanation != null && explanation.length() > 0) {
            showToast(explanation);
        }
    }

    /**
     * Repeat off shows the plain icon in iconColor. One track shows the repeat-one icon and all
     * tracks shows the plain icon, both tinted with accentColor by the call after the switch.
     * Unknown values fall back to the off look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int colorId;
        ImageView actionView = (ImageView) findViewById(R.id.indicator_repeat);
        if (actionView != null) {
            switch (repeatMode) {
                case OFF:
                    actionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = iconColor;
                    break;

                case ONE_TRACK:
                    actionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = accentColor;
                    break;

                case ALL_TRACKS:
                    actionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    actionView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = accentColor;
                    break;

                default:
                    actionView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    actionView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            actionView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, redraws the icon, stores the
     * mode under REPEAT_MODE and toasts the explanation when one is given. Unlike shuffle, the
     * service gets the mode through its own setter rather than through its list.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String explanation) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (explanation != null && explanation.length() > 0) {
            showToast(explanation);
        }
    }

    /**
     * OK/Cancel dialog. Both buttons share onClickListener, which tells them apart by its which
     * argument, while back or a tap outside goes to onCancelListener.
     */
    private void showChoiceDialog(String explainer,
                                  DialogInterface.OnClickListener onClickListener,
                                  DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(explainer).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. A playing flag is ignored unless the service is on this
     * screen's list, so playback of another list still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service reports for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCache != null && fileName != null && fileName.length() > 0
                && new File(audioCache.getItemPath(fileName)).exists();
    }

    /**
     * True when html is non-null and differs from lastHtml, including when lastHtml is still null;
     * a null html gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * First step of setting a ringtone on devices where canWriteSettings is false. It stores the
     * request, and OK opens the system write-settings screen for this package; onActivityResult
     * then picks up the stored request under REQUEST_CODE_WRITE_SETTINGS. Cancel, the negative
     * button or dismissing the dialog clears the request.
     */
    private void handleSettingsPermission(int which, int trackIndex) {
        permissionRequestCode = which;
        permissionTrackIndex = trackIndex;

        showChoiceDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev62321.app247539"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track.
    private void syncWithServicePlaylist(Playlist newList) {
        // Does nothing until the service is bound and a list is given.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();

                // When the service already holds the activity's current list object, the index
                // search is skipped and only the player state is copied.
                if (!serviceList.isSameObject((Object) playlist)) {
                    // A service list with different content belongs to other playback, so the
                    // method returns without replacing it.
                    if (!serviceList.matches(newList)) {
                        return;
                    }

                    // Both playlists have the same content and length.
                    // Check if their current item matches.
                    int index = serviceList.getCurrentIndex();
                    // The service list's current index is trusted only when it points at the
                    // service's current item. Otherwise the item is looked up in the new list,
                    // first as an item and then by uri. For example, if the service plays item X
                    // but its list says index 2, and X is at 4 in newList, then 4 becomes the new
                    // current index.
                    if (index == -1 ||
                            !AudioItem.areSame(serviceList.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOf(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newList's current index unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // Copies the service's state so the new list reports playback correctly before
                // setPlaylist hands it over.
                newList.playerState = audioService.getState();
            }

            // Also reached when the service has no list, in which case newList goes to it
            // directly.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text. The Toast is created once with empty text and then reused.
     */
    private void showToast(String explainer) {
        if (explainer != null && explainer.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(explainer);
                toast.show();
            }
        }
    }

    /**
     * Computes accentColor and iconColor and tints the player controls. A swatch of -1 means the
     * accent is derived from the toolbar theme attribute, and if that attribute resolves to 0 the
     * accent stays unchanged. iconColor starts equal to the accent and becomes the theme's
     * secondary colour when the theme attribute exists.
     */
    private void applyThemeColors(int swatchColor) {
        int color;
        ImageView actionView;

        if (swatchColor == -1) {
            color = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (color != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColor(this, color));
                accentColor = swatchColor;
            }
        }
        else {
            accentColor = swatchColor;
        }

        iconColor = accentColor;
        color = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (color != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, color), accentColor);
        }

        // Play, pause, previous, next, both time labels and the title use the accent. Shuffle and
        // repeat use iconColor, which updateShuffleIcon and updateRepeatIcon later set per mode.
        actionView = (ImageView) findViewById(R.id.play);
        if (actionView != null) {
            actionView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        actionView = (ImageView) findViewById(R.id.pause);
        if (actionView != null) {
            actionView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        actionView = (ImageView) findViewById(R.id.prev);
        if (actionView != null) {
            actionView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        actionView = (ImageView) findViewById(R.id.next);
        if (actionView != null) {
            actionView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        actionView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (actionView != null) {
            actionView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        actionView = (ImageView) findViewById(R.id.indicator_repeat);
        if (actionView != null) {
            actionView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Final step of setting a ringtone, reached once the permissions are settled. It needs mounted
     * external storage, a list, a valid track position and a track that is not a live stream, and
     * on a device without telephony only the ringtone type is refused. Otherwise
     * SetRingtoneService receives the item, the list's folder and the type, and
     * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String typeString;
        String explainer;

        // Need actual storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams can't be used as ringtones.
                        typeString = getRingtoneTypeName(ringtoneType);
                        explainer = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, explainer, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // hasTelephony counts a missing TelephonyManager as telephony, so only a
                        // device reporting no phone type reaches the Wi-Fi toast for ringtones.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(serviceIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    explainer = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, explainer, Toast.LENGTH_LONG).show();
                }
            } else {
                explainer = getString(R.string.error_no_playlist);
                Toast.makeText(this, explainer, Toast.LENGTH_LONG).show();
            }
        }
        else {
            typeString = getRingtoneTypeName(ringtoneType);
            explainer = getString(R.string.unable_to_set_no_external_storage, typeString);

            Toast.makeText(this, explainer, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the label lazily; if the view is missing, the text is dropped.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Starts the track at position. The activity's list moves its current index first, the item is
     * fetched through the adapter, and nothing is sent unless both the item and the service exist.
     * The list is handed to the service, then a play intent carrying the index goes out through
     * startService. If the service is not bound yet, the same intent binds it and
     * onServiceConnected refreshes the controls; otherwise they are refreshed here.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        Intent intent;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", position);
            startService(intent);

            // The metadata will be different now, so null it out.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // Binds with the play intent; serviceBinding keeps onStart from binding a second
                // time while this bind is pending.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerControls();
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for a RingtoneManager type; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the title survives in the saved
     * state.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays. A list built with the path, the saved modes
     * and the class name as id is placed in the manager's shared slot, and the manager is then
     * told to expand it from the file, title, description and type arrays and save it to the json
     * file. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio27282.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio27282_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio27282/playlist_247539_62321_27282";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio27282_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio27282_track_files);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio27282_track_titles);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio27282_track_descriptions);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio27282_track_types);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio27282_playlist.json");
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current list. The adapter is created on first use and is later only given the new
     * list, and the view scrolls to the listIndex saved by savePlaybackState. Then, with both the
     * list and the service present, a pending autoplay request plays only when the service is
     * stopped or paused on a different list. For example, autoPlayTrack 3 with the service paused
     * on a matching list clears the request without playing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio27282));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // getPreferences is this activity's private store, separate from the shared file that
        // getPrefs opens for the modes.
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);

        int index;

        // Start the list at the saved position.
        if (sharedPrefs != null) {
            index = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        boolean same;
        if (autoPlayTrack >= 0) {
            same = playlist.matches(audioService.getPlaylist());
            // Precedence reads as stopped, or paused and not the same list, so a service that is
            // playing is never interrupted.
            if (audioService.isStopped()
                    || audioService.isPaused() && !same) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            playOnLoad = false;
        }
        else if (playOnLoad) {
            same = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped()
                    || audioService.isPaused() && !same) {
                playTrack(0);
            }
            playOnLoad = false;
        }
    }

    /**
     * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev62321.app247539.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, or OFF when nothing is stored. Enum.valueOf throws
     * IllegalArgumentException for a stored name that matches no constant. The fallbacks to the
     * playlist, then the service, then OFF run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, for the playback order, with SEQUENTIAL as the default.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffle = Playlist.PlaybackOrder.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.playbackOrder;
            }
            else if (audioService != null) {
                shuffle = audioService.getPlaybackOrder();
            }
            else {
                shuffle = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Stores the first fully visible row as listIndex, saving -1 (an empty list or no fully
     * visible row) as 0, plus the list's player state and current index. onPause and the refresh
     * action call it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            // Save the list position and player state.
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor sharedEditor = sharedPrefs.edit();
                if (sharedEditor != null) {
                    sharedEditor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        // playerState.name() needs a non-null state on the list.
                        sharedEditor.putString("playerState", playlist.playerState.name());
                        sharedEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    sharedEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list has the same content as this screen's list, so a separate but
     * equal list counts; false when either side is missing.
     */
    private boolean isServicePlayingPlaylist() {
        boolean isSame = audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
        return isSame;
    }

    /**
     * Settings.System.canWrite exists from API 23, and earlier versions report true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; a null TelephonyManager
     * counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view to animate it. Without the menu, the request is kept in
     * refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean animate;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            animate = false;
        }
        else {
            // The menu isn't available. Animate later, in onCreateOptionsMenu().
            animate = true;
        }
        refreshAnimating = animate;
    }

    /**
     * Collapses the action view if there is one and always clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause from the service, finding the seek bar
     * again on every call because onStop nulls it. With no service, or another list playing,
     * everything resets to 0:00 and no_track and the rows are redrawn. Otherwise the bar gets the
     * duration and position, the updater starts if the service is playing, and a new seek listener
     * is attached.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlink();

                // Rows are redrawn to match the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                // When hasTrack is false the bar stays enabled at 0 and the time labels keep their
                // text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when none is set yet
                    // or it still reads no_track, so a blank or error title set by the receiver
                    // stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String explainer;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        explainer = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        explainer = "0:00";
                    }
                    setCurrentTimeText(explainer);

                    int duration = audioService.getDuration();
                    explainer = "0:00";
                    // A duration of -1 leaves the total at 0:00.
                    if (duration != -1) {
                        explainer = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(explainer);

                    if (audioService.isPlaying()) {
                        // Start the updater
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. A seek is sent only when the service is on this
                        // list, but the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Puts the current list object in the manager's shared slot, then asks the manager to save it
     * to the json file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio27282.PlaylistManager.action.SAVE", null, this,
                Audio27282_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio27282_playlist.json");
        Audio27282_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and leaves the time visible, so a blink that stopped on its hidden phase does
     * not leave the time hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. Every entry uses the track position as its item id so
     * onContextItemSelected can find the track, and the group id names the action. Track info
     * needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENUITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENUITEM_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENUITEM_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENUITEM_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENUITEM_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
            // The cache entries depend on the item and on the cache service, which may still be
            // null here.
            PlaylistAdapter.addCacheItems(menu, position, item, audioCache);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio27282_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] array = getResources().getStringArray(R.array.activity_000_classes);
        return array;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If the grant now holds and a request is
     * pending, the flow continues with the storage permission step; otherwise the pending request
     * is dropped. super always runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    // Try again.
                    handleStoragePermission(permissionRequestCode,
                            permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the list to the service and sends a play intent with
     * the list's current index (0 without a list) and player type 0, while pause and stop go to
     * the service as intents. Previous and next move the service when it plays this list;
     * otherwise only the list's own current index moves and the rows are redrawn. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else {
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // Without the service on this list, previous and next only move the highlighted
                // track, and nothing starts playing.
                if (isServicePlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffle on, so a click switches it off.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    applyShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        applyRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        applyRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        applyRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Runs a track's context action. The item id is the track position, and -1 goes to super; the
     * group id picks the action. Each handled group returns true, even when a guard skipped the
     * work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        String explainer;

        int id = item.getItemId();
        if (id == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId) {
            // Track info only records the item and opens the progress dialog; onPrepareDialog
            // starts the lookup when that dialog is shown.
            case MENUITEM_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS_ID);
                    }
                }
                break;

            // The ringtone flows start with the write-settings step when that grant is missing,
            // then the storage permission, then setAsRingtone. The codes 1, 2 and 3 mark ringtone,
            // notification and alarm throughout.
            case MENUITEM_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, id);
                    } else {
                        handleSettingsPermission(1, id);
                    }
                }
                break;

            case MENUITEM_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, id);
                    } else {
                        handleSettingsPermission(2, id);
                    }
                }
                break;

            case MENUITEM_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, id);
                    } else {
                        handleSettingsPermission(3, id);
                    }
                }
                break;

            // Shares describeTrack's text as plain text through the system chooser intent.
            case MENUITEM_SHARE_TRACK:
                intent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            explainer = describeTrack(audioItem);
                            if (explainer.length() == 0) {
                                explainer = getString(R.string.listening_to,
                                        AppColors.getAppName(this, appIdentity));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, explainer);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download, then play. A PendingIntent that plays this position on AudioService,
            // carrying the list id, the manager's action prefix, the title and a nested
            // PendingIntent that reloads the playlist file, is handed to the download request as
            // its autoplay action.
            case MENUITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        // IdGenerator supplies fresh request codes because
                        // PendingIntent.getService with flags 0 returns an existing PendingIntent
                        // whose intent matches, with extras ignored in the match, unless the
                        // request code differs; a repeated code would reuse an older track's
                        // extras.
                        int requestCode = IdGenerator.next();

                        Playlist list = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev62321.app247539.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);

                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_ID",
                                    list.id);
                        }

                        playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio27282_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev62321.app247539.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio27282_PlaylistManager
                                .createLoadIntent(this, "Audio27282_playlist.json");

                        // The reload PendingIntent gets its own fresh request code for the same
                        // reason.
                        playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playAction = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (playAction != null) {
                            // With the cache service bound, the download starts directly;
                            // otherwise a DOWNLOAD intent with the same autoplay action starts the
                            // service.
                            if (audioCache != null) {
                                audioCache.startDownload(audioItem.uri,
                                        false, true, playAction);
                            } else {
                                intent = new Intent(
                                        "com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY_INTENT",
                                        playAction);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download, with the same choice between the bound service and an intent, and no
            // autoplay.
            case MENUITEM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCache != null) {
                            audioCache.download(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENUITEM_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent path.
                if (playlist != null && audioCache != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both play groups start the track through playTrack.
            case MENUITEM_PLAY_TRACK:
            case MENUITEM_PLAY_TRACK2:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case MENUITEM_PAUSE_TRACK:
                // Pause and stop act only on the track that the service is playing from this list.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENUITEM_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resetting the progress of the track the service is playing also seeks it to 0. Any
            // other track only has its stored progress set to 0, which needs the cache service.
            // The rows are redrawn when something changed.
            case MENUITEM_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean dirty = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setItemProgress(playlist.getItemUri(id), 0);
                        }
                        dirty = true;
                    }
                    else if (audioCache != null) {
                        audioCache.setItemProgress(playlist.getItemUri(id), 0);
                        dirty = true;
                    }
                    if (dirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete goes to the bound cache service or, when it is unbound, through a DELETE
            // intent.
            case MENUITEM_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCache != null) {
                            audioCache.deleteCached(audioItem.uri);
                        }
                        else {
                            intent = new Intent(
                                    "com.mivorio.dev62321.app247539.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen. It inflates the music controls, wires the buttons, prepares the list
     * view, restores saved state, reads the autoplay extra, and starts loading or builds the
     * playlist. It then sets the volume stream, the ad, the rotation and the theme colours.
     * Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio27282_activity_title);

        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the ids from the music_controls layout.
            musicStub.setInflatedId(View.NO_ID);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // does not lay itself out again for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIdentity == -1) {
            appIdentity = AppColors.getAppNameResId(this);
        }

        boolean showTrackInfo;
        // Restores the dialog, lookup, title and refresh state. A saved pendingItem means a lookup
        // was running, which forces showTrackInfo so the playlist is reloaded without waiting for
        // the age limit.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is applied at once, before any service connection can replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Restores the pending animation, the refresh action's presence and the expandable
            // flag, so the rebuilt menu and onStop behave as before recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay request; refreshPlaylistView or onServiceConnected plays the
            // position once ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnLoad = false;

        // When the manager is not busy, an expandable playlist is loaded through it, while any
        // other playlist is built right here from the resource arrays and shown at once.
        if (!Audio27282_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio27282_track_types, R.array.Audio27282_track_files);

            if (playlistExpandable) {
                refreshAvailable = true;

                // Reload from the network right away while track info is being shown,
                // otherwise only when the cached copy is more than a day old.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the saved modes and the class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio27282/playlist_247539_62321_27282";

                Playlist.PlaylistExpander resourceExpander = expander
                        .addTracks(this, R.array.Audio27282_track_files, R.array.Audio27282_track_titles,
                                R.array.Audio27282_track_descriptions, R.array.Audio27282_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.playbackOrder = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else {
            // A restored state already carries playlistExpandable and refreshAvailable, so only a
            // fresh start reads them from the resources.
            if (savedInstanceState == null) {
                // The playlist is loading. Read the playlist type from the resources.
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio27282_track_types, R.array.Audio27282_track_files);
            }

            // An expansion that is still running keeps its refresh animation.
            if (Audio27282_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. showDialog calls this once per id until removeDialog drops the
     * kept dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Inflated with a null parent and kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // Indeterminate progress shown while a lookup runs. Cancelling it cancels the task,
            // clears the pending item and calls removeDialog, so the next showDialog builds a
            // fresh dialog; with no task running, nothing is reset.
            case DIALOG_PROGRESS_ID:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu. Share becomes an always-shown action when enabled and is removed
     * otherwise. Refresh is kept only for expandable playlists, and an animation requested before
     * the menu existed starts now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // MivorioActivity's three-argument overload finishes menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A delayed ad load also fills the content ad layout again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup, stops blinking and drops the service reference; unbinding has
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Go-to-current-track only shows a toast, and refresh saves the list
     * position and then expands the playlist. The repeat items need a list, otherwise super gets
     * them. Share prefers the service's now-playing text plus a remote item's uri, then
     * describeTrack of the list's current item, then the app name. Both shuffle items apply the
     * mode and still pass the item to super, since handled is set false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String explainer;
        Playlist.PlaybackOrder shuffleMode;
        Playlist.RepeatMode repeatMode;

        Intent intent;
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.share:
                explainer = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track text is never shared as a title.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        explainer = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (explainer.length() > 0) {
                            explainer += " ";
                        }
                        explainer += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    explainer = describeTrack(playlist.getCurrentItem());
                }
                if (explainer.length() == 0) {
                    explainer = getString(R.string.listening_to,
                            AppColors.getAppName(this, appIdentity));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, explainer);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
                applyShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaybackOrder.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to super, and its result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        resumed = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section, and for the progress
     * dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            // There is nothing to fill before the dialog is flagged open and its view exists.
            if (!showingTrackInfo || trackInfoView == null) return;

            String title = getString(R.string.track_has_no_title);
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                title = trackInfoTitle;
            }
            TextView textTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textTitle != null) {
                textTitle.setText(title);
            }

            View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each section (artist, album, year, listener statistics, description) shows its
            // heading, rule and text only when its value is non-empty, and hides all three
            // otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeaderView != null) artistHeaderView.setVisibility(View.VISIBLE);
                if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeaderView != null) artistHeaderView.setVisibility(View.GONE);
                if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                if (artistTextView != null) artistTextView.setVisibility(View.GONE);
            }

            View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeaderView != null) albumHeaderView.setVisibility(View.VISIBLE);
                if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeaderView != null) albumHeaderView.setVisibility(View.GONE);
                if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                if (albumTextView != null) albumTextView.setVisibility(View.GONE);
            }

            View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeaderView != null) yearHeaderView.setVisibility(View.VISIBLE);
                if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeaderView != null) yearHeaderView.setVisibility(View.GONE);
                if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                if (yearTextView != null) yearTextView.setVisibility(View.GONE);
            }

            View headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headerView != null) headerView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) headerView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headerView != null) headerView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a posted runnable, so it runs after
                    // the new text is laid out; only a non-empty description restores it.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headerView != null) headerView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_PROGRESS_ID) {
            // A progress dialog without a pending item posts the Audio27282$19 helper instead of
            // starting a lookup.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Audio27282$19(this));
                }
            }
            else {
                // A live stream is queried with MetadataTask only when isNewHtml finds its uri
                // new; otherwise the info dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        MetadataTask task = new MetadataTask(new Audio27282$16(this, item));
                        infoTask = task;
                        // infoTask is set before execute, so cancelling the progress dialog
                        // reaches the task.
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    // For other items, bundled assets are read through an AssetInfoTask on an
                    // asset file descriptor, and everything else through StreamMetadataTask on the
                    // uri; both report to the same Audio27282$17 listener.
                    pendingItem = item;

                    TrackInfoCallback listener = new Audio27282$17(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String filePath = item.uri;
                            // The list's folder prefixes the asset path: folder music and uri
                            // a.mp3 give music/a.mp3. An empty or missing folder leaves the uri
                            // alone.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Audio27282$18(this, item));
                            }
                        }
                    }
                    else {
                        StreamMetadataTask metaTask = new StreamMetadataTask(listener);
                        infoTask = metaTask;
                        metaTask.execute(new String[] { item.uri });
                    }
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks repeat off.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to a storage permission request whose request code is the ringtone type. Only a grant
     * sets the sound, using the track position stored when the request began. The pending fields
     * are cleared afterwards whatever the outcome, and other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // Notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * When the activity comes back from stopped, an expandable playlist is refreshed according to
     * the manager's saved status. EXPANDED expands it again, and SAVED loads it with the same
     * 86,400,000 ms (24-hour) maximum age that onCreate uses; any other status does nothing. The
     * ad is refreshed in either case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio27282_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, lookup, title and refresh state. pendingItem is written only when a lookup
     * is running, and the scroll offset only while the info dialog is open, so otherwise onCreate
     * reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // lastHtml is saved even when null, and getString then gives null back in onCreate.
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                // While the dialog is open, the live scroll offset overrides the remembered one.
                trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service with a START intent and the cache service
     * unless each is already bound, registers the four local receivers and redraws the controls.
     * The controls show the idle state until onServiceConnected runs.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service, starting it if necessary.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart or a playTrack does
            // not bind again while this bind is pending.
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev62321.app247539.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop unregisters and nulls each one, so
        // every start registers each receiver exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev62321.app247539.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev62321.app247539.Audio27282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev62321.app247539.Audio27282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev62321.app247539.Audio27282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev62321.app247539.Audio27282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev62321.app247539.Audio27282.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerControls();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving, the cache
     * sync is cancelled, both services are unbound and the receivers unregistered; then the cached
     * views are dropped and the refresh animation stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio27282_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound) {
            // unbindService does not call onServiceDisconnected, so the flags are reset here.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The seek bar and title view are found again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A color1 of -1 leaves the controls' background unchanged. color2 goes to applyThemeColors,
     * where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color1, int color2) {
        if (color1 != -1) {
            toolbarColor = color1;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(color2);
    }

    /**
     * Empty override, so the superclass's onUserLeaveHint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout as this screen's content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev62321.app247539.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts while the activity is started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev62321.app247539.Audio27282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service counts as playing this screen's
                // list when it has no list or when its list matches the old one.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // Keep the shuffle and repeat modes of the current playlist.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaybackOrder oldShuffleMode = getShuffleMode();

                // Reads the list from the manager's shared static slot; a null slot leaves the
                // current list in place.
                Playlist newList = Audio27282_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playbackOrder = oldShuffleMode;

                    // The service is reconciled before the view is redrawn, so the autoplay check
                    // in refreshPlaylistView sees the service's current list; the loaded list is
                    // then saved back to the json file.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    syncCache();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // wasPlaying implies audioService was non-null, so the service gets the new
                    // list object even when syncWithServicePlaylist returned early because the
                    // content differed.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();

                    // A service paused on this list restarts the blinking time.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev62321.app247539.Audio27282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev62321.app247539.Audio27282.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The expanded list is adopted the same way, but it is not saved here because the
                // expand request already asked for a save, and the controls are not redrawn.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // Keep the shuffle and repeat modes of the current playlist.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaybackOrder oldShuffleMode = getShuffleMode();

                Playlist newList = Audio27282_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playbackOrder = oldShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    syncCache();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no list came back.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev62321.app247539.Audio27282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev62321.app247539.Audio27282.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect, stopping the refresh animation.
                String name = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS");
                if (name != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop the animation if it was running.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs the cache sync again whenever the cache service broadcasts that it has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) {
                syncCache();
            }
        }
    }

    /**
     * Follows the audio service's broadcasts, ignoring all of them while the service plays another
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // for a missing or unknown name.
                String stateString = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.STATE");
                intent.getIntExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button and a reset position before playback
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop clears it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A title other than no_track is blanked, and a no_track title stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Show the blank string.
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        // Playing runs a full refresh, which also restarts the progress updater.
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and blinks the time until playback resumes
                        // or stops.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED".equals(action)) {
                // Applies a position pushed by the service, using 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev62321.app247539.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped, a new text is
                // blanked unless no_track is showing, matching the Stopped case above.
                String playingText = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.NOW_PLAYING_TEXT");
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Show the blank string.
                    playingText = "";
                }
                setTrackTitleText(playingText);
            }
            else if (!"com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev62321.app247539.broadcast.ERROR".equals(action)) {
                // An error replaces the title with its message; a null message leaves the title as
                // it is.
                String message = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    // The cache's flags follow the files on disk once the screen holds both its playlist and its
    // cache service.
    private void syncCache() {
        // Needs both a list and the bound cache service. Each call starts a new task and stores it
        // in cacheSyncTask, which onStop cancels.
        if (playlist != null && audioCache != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles each track's cache entry with the files on disk and with what the service plays,
     * off the main thread, and reports whether anything changed. It reads the activity's fields
     * directly through its activity field, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio27282 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            int count;
            int i;
            AudioItem item;
            CacheItem.CacheState state;
            String uri;
            boolean dirty = false;
            CacheItem cacheItem;

            Playlist list = activity.playlist;
            if (list != null && activity.audioCache != null) {
                // The caching policy is read once per run: keepDownloaded decides whether a
                // downloaded file may stay flagged as cached, and autoDownload whether queued
                // items are fetched.
                boolean keepDownloaded = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistPlaying =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, an empty item takes the place of the service's
                    // item, and the playlistPlaying checks below keep it from affecting any
                    // status.
                    AudioItem serviceItem = playlistPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();
                    // isCancelled is checked before every item, so a cancel from onStop ends the
                    // loop between items.
                    for (i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isSameItem = item.matches(serviceItem);
                            // Only items that the cache service reports as downloaded are
                            // reconciled.
                            if (activity.audioCache.isItemDownloaded(uri)) {
                                cacheItem = activity.audioCache.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag stays only when caching is on and the file
                                    // exists; a missing file or caching switched off clears it.
                                    // For example, a flagged item whose file was deleted has its
                                    // flag cleared and sets dirty.
                                    if (!(keepDownloaded && activity.cachedFileExists(uri))) {
                                        activity.audioCache.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An item that is downloaded but unflagged is flagged when
                                    // caching is on and the file exists, and reset to NONE
                                    // otherwise.
                                    if (keepDownloaded && activity.cachedFileExists(uri)) {
                                        activity.audioCache.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                // state comes from cacheItem as it was fetched at the top of this
                                // iteration.
                                state = cacheItem.state;

                                // Queued items are downloaded only with auto-download on, and only
                                // when they are cacheable and not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCache.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isSameItem)) {
                                    // The item was playing or streaming, but it isn't anymore.
                                    activity.audioCache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The service's current item on this list is marked STREAMING or
                            // PLAYING while it plays and PAUSED while it is paused; a stopped
                            // service leaves it alone.
                            if (playlistPlaying && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCache.setItemStatus(uri, state);
                                    dirty = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the cached flags are reconciled and the play
                    // states are left alone.
                    count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCache.isItemDownloaded(uri)) {
                                cacheItem = activity.audioCache.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(keepDownloaded && activity.cachedFileExists(uri))) {
                                        activity.audioCache.setItemFlag(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloaded && activity.cachedFileExists(uri)) {
                                        activity.audioCache.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCache;
            }

            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean dirty = (Boolean) o;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
