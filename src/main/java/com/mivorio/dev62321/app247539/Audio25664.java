/*
 * Runs an audio playlist screen: the playlist is built from resource arrays, or loaded, expanded
 * and saved by a playlist manager service whose local broadcasts hand it back, and a RecyclerView
 * of it drives playback, ringtones, sharing, track info and caching. onStart binds AudioService
 * and AudioCacheService and registers four local receivers, and onStop undoes both, so service
 * code here checks for null first. On connecting, the activity's playlist is reconciled with the
 * service's before any pending autoplay runs. Shuffle and repeat persist as enum names in shared
 * preferences, and the seek bar, title and buttons follow service broadcasts plus a one-second
 * poller.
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
 * Acts as its own click listener for the control bar and as the adapter's row-click and
 * context-menu listener; PlaylistAdapter rows call onItemClick and onCreateItemContextMenu, and
 * the chosen entry comes back through onContextItemSelected.
 */
public class Audio25664 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds -1 until onCreate resolves it through AppColors.getAppNameResId; both share paths pass
     * it to AppColors.getAppName when no track text is available, so the shared text falls back to
     * the app's name.
     */
    int appColor = -1;
    /**
     * Root of the inflated track info layout, set in onCreateDialog; onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll view, so neither does anything with it until
     * that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's description; saved while the dialog shows,
     * restored in onCreate, applied by a posted scrollTo in onPrepareDialog, and set back to 0
     * whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the track info dialog displays; showTrackInfo writes the title,
     * the listener-stats text and the description and blanks artist, album and year, and
     * onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set by context action 6 before the progress dialog opens,
     * read by onPrepareDialog to start the fetch, cleared when a result or failure arrives, and
     * saved as a Parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch task, one of MetadataTask, AssetInfoTask or StreamMetadataTask; cancelling the
     * progress dialog or destroying the activity cancels it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared in isNewHtml: a live stream whose uri equals it skips the metadata fetch and
     * shows empty info at once. It survives recreation through KEY_LAST_BAD_HTML and is volatile,
     * so a write made on another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing;
     * refreshPlaybackUi and the service receiver compare it with the no_track string to decide
     * whether the shown title may be replaced or cleared, and it is restored after recreation.
     */
    private String statusText;
    /**
     * True when the track resource arrays need the playlist manager to expand them; it selects
     * manager loading over the direct build in onCreate, and gates the reload in onRestart and the
     * file save in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to play track 0 once both the playlist and the service exist; whichever of
     * refreshAdapter or onServiceConnected first sees both acts on it and clears it, and a pending
     * autoPlayTrack takes precedence over it.
     */
    private boolean startPending;
    private boolean retainingInstance;
    /**
     * Found in onCreate and used without null checks by playTrack, refreshPlaybackUi and the
     * receivers, so those paths depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view serves as the progress indicator while the
     * playlist manager expands; null before the options menu is built and when needRefreshAction
     * removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the progress indicator was requested before refreshItem existed;
     * onCreateOptionsMenu applies it, hideRefreshItem clears it, and it is saved so a rotation
     * during expansion keeps the indicator.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable, and
     * saved so the menu matches after recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; set by showTrackInfo, cleared by
     * its OK button or cancel, and saved so onPrepareDialog refills the restored dialog.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows and plays. It is replaced by the service's own instance when that
     * one matches, and by the manager's playlist on load or expansion, so code must not hold on to
     * an older instance.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * Ringtone request kept across a permission prompt or the system settings screen: type 1, 2 or
     * 3 selects ringtone, notification or alarm, as the switch in setRingtoneWithPermission maps
     * it, and -1 in both fields means nothing is pending. The type also serves as the storage
     * permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast
     * instead of creating another; toasts made directly with makeText elsewhere are separate.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls and active modes; applyColors overwrites it and inactiveColor from
     * the theme or toolbar swatch, and until then both hold the same initial value.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True between onServiceConnected and onStop or a disconnect; onStop only unbinds when it is
     * set.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not issue a
     * second bind while the first is still connecting.
     */
    private boolean serviceBinding = false;
    /**
     * These four switches decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share item stays in the options menu and shows as an action.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink toggle: the blinker's runnable shows the time when it is true, hides it
     * when false, and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there;
     * showTrackInfo and onPrepareDialog use it to reach the UI from fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    private static boolean enabled = true;
    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static MivorioActivity.ActivityChecker activityChecker = new MivorioActivity.ActivityChecker();
    /**
     * Most recent cache sync, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set while AudioCacheService is connected; onStart binds only when it is false and onStop
     * unbinds when it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache service connects; the download and delete context actions fall back to
     * sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Taken from the binder on connection and cleared only in onDestroy; playback paths check it
     * for null and then do nothing or fall back to the local playlist.
     */
    private AudioService audioService;
    /**
     * Looked up lazily and dropped in onStop; refreshPlaybackUi finds it again on every call.
     */
    private SeekBar seekBar;
    /**
     * These cached views are filled by their setters' lookups; trackTitleView is nulled in
     * playTrack and onStop so the next title update finds it again and refreshPlaybackUi treats
     * the title as stale.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Play and pause are shown alternately by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The four receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a null field means that receiver is not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained in onCreate; receivers registered through it get only broadcasts sent through
     * LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; refreshAdapter
     * or onServiceConnected plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private PlaylistLoadTask playlistLoadTask;
    /**
     * Reconciles this screen with AudioService when binding completes; binding starts in onStart,
     * or in playTrack after a disconnect.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the null checks below cover a
            // reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar and buttons first reflect
            // whatever the service is already playing.
            refreshPlaybackUi();
            // A paused service playing this playlist makes the current time blink, just as the
            // Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases: the service holds a matching non-empty playlist, which replaces the
            // activity's so both share one instance and its current index; the service holds none
            // or an empty one, which the activity's replaces; or it holds a different one, which
            // is left alone so that playback is not disturbed.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    if (playlist.matches(existingPlaylist)) {
                        playlist = existingPlaylist;
                        // Adopting the service's instance still applies the same startIndex and
                        // auto start settings as handing the activity's playlist over below.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    // Each setPlaylist call in this file is followed by startIndex = 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A launch-requested track wins over startPending; both are cleared so the request
                // plays once, and neither runs while playlist is still null, leaving it to
                // refreshAdapter after loading.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPending = false;
                } else if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }
            // Mode icons come from preferences, not from the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Connects the cache service and immediately runs a cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected first and this screen's own file is then passed to
            // mergeAndDeleteCache, and only after both does syncCache read the cache states.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio25664_cache.dat");
            // If the playlist is still loading, syncCache does nothing; the PLAYLIST_LOADED and
            // PLAYLIST_EXPANDED handlers call it again once the playlist arrives.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Clears the load task reference together with the bound flag.
            playlistLoadTask = null;
        }
    };
    // Toggles the current-time label to make it blink while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Until the time view has been looked up the toggle does nothing and keeps its phase.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service for the position once a second while it plays. It re-posts itself only
     * when isPlaying is true, so the loop ends at the first tick after playback stops, and it does
     * nothing once audioService or seekBar is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so it runs on the main thread through that view.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Keys in the named preferences file from getPrefs, each holding an enum constant's name that
     * getShuffleMode and getRepeatMode parse back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code of the system write-settings screen, matched in onActivityResult; the storage
     * permission uses the ringtone type 1 to 3 as its request code instead.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * File for the shuffle and repeat modes; the list position goes to getPreferences, a separate
     * per-activity file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev62321.app247539" + ".AudioActivity";
    /**
     * Keys written by savePreferences; of these only KEY_LIST_TOP is read back here, by
     * refreshAdapter.
     */
    private static final String KEY_LIST_TOP = "listIndex";
    private static final String KEY_PLAYLIST_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys for onSaveInstanceState and onCreate; their string values only need to stay the
     * same between save and restore.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Builds the share text for one item: the title with any album, artist and year in
     * parentheses, joined by commas in that order, then the uri after a space for a remote item.
     * Title Song, album A and year 1999 with no artist give Song (A, 1999). A missing title uses
     * the uri alone, and a null item passes an empty string to the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                // Only remote items carry their uri; the title is non-empty on this path, so a
                // space separates the two.
                if (item.isRemote()) {
                    result = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    result = title;
                }
            } else {
                // Without a title only the uri is used, for local and remote items alike.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // The single return wraps every path in the listening_to format string.
        return getString(com.mivorio.dev62321.app247539.R.string.listening_to, result);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev62321.app247539.R.string.Audio25664_activity_title);
    }

    /**
     * Carries out a ringtone request once write-settings access is settled. Without storage
     * permission it requests it, showing an explanation dialog first when the system asks for one,
     * and returns; onRequestPermissionsResult then finishes the job. With permission it maps the
     * type to a RingtoneManager type and clears the pending request.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingRingtoneIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.mivorio.dev62321.app247539.R.string
                                .file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener; only BUTTON_POSITIVE proceeds,
                                // using the type saved in the field, while Cancel clears the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio25664.this,
                                                new String[]{Manifest
                                                        .permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingRingtoneIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                            }
                        });
                return;
            }
            // The type doubles as the request code, so onRequestPermissionsResult knows which
            // sound to set.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Types outside 1 to 3 do nothing but still clear the pending request.
        switch (type) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing it
     * maxAgeMilliseconds; the outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR at
     * PlaylistManagerReceiver, and NOT_LOADED leads on to expandPlaylist. Callers pass 86400000
     * ms, which is 24 hours, or 0.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent actionIntent = new Intent("com.mivorio.dev62321.app247539.Audio25664.PlaylistManager.action.LOAD",
                null, this, Audio25664_PlaylistManager.class);
        actionIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME",
                "Audio25664_playlist.json");
        actionIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(actionIntent);
    }

    /**
     * Takes a fetch result and shows it. The task fields are cleared at once, while the dialog
     * work is posted to handler so it runs on the main thread whichever thread calls this. The
     * progress dialog is removed before the info dialog opens.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DLG_TRACK_INFO_PROGRESS);
                    // info is compared by reference with TrackInfo2.empty(), the value passed when
                    // a live stream's uri matches lastBadHtml; that case and null both show just
                    // the item's title with no stats section.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a song title in the metadata, the item title and song title are
                        // separated by a blank line built from the platform line separator.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title +
                                newLine + newLine + info.getSongTitle() : item.title;
                        // Five lines: online or offline by whether status is non-zero, current and
                        // unique listeners, peak, maximum and bitrate, each formatted from a
                        // string resource.
                        trackInfoShoutcast = getString(info.status != 0
                                ? com.mivorio.dev62321.app247539.R.string.metadata_status_online
                                : com.mivorio.dev62321.app247539.R.string.metadata_status_offline)
                                + newLine +
                                getString(com.mivorio.dev62321.app247539.R.string
                                        .metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                newLine +
                                getString(com.mivorio.dev62321.app247539.R.string.metadata_peak_listeners,
                                        info.peakListeners) + newLine +
                                getString(com.mivorio.dev62321.app247539.R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                newLine +
                                getString(com.mivorio.dev62321.app247539.R.string
                                        .metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every result shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The track info helpers (Audio25664_ResultListener, _InfoCallback, _InfoRunnable) are classes
    // of their own and reach the activity through these.
    static void applyItemResult(Audio25664 activity, AudioItem item, TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Clears the fetch state the way showTrackInfo does, but shows nothing.
     */
    static void resetInfoDialog(Audio25664 activity) {
        activity.trackInfoTask = null;
        activity.gettingTrackInfo = null;
    }

    // A new track's info opens scrolled to the top.
    static void updateInfoDialog(Audio25664 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Rebuilds the options menu, which runs onPrepareOptionsMenu again.
     */
    static void prepareInfoDialog(Audio25664 activity) {
        activity.invalidateOptionsMenu();
    }

    /**
     * Returns audio_event, the lowercased type word plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Tints the shuffle indicator: SHUFFLE only switches the tint to activeColor and keeps the
     * current drawable, while SEQUENTIAL and any other value reset the shuffle drawable and use
     * inactiveColor.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder playheadOrder) {
        final ImageButton button = (ImageButton) findViewById(com.mivorio.dev62321.app247539.R.id.indicator_shuffle);
        if (button != null) {
            switch (playheadOrder) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev62321.app247539.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev62321.app247539.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a playback order to the activity's playlist, the service's playlist, the icon and
     * the preferences, then toasts any non-empty message. Choosing SHUFFLE shuffles the activity's
     * list; the service's list is shuffled too only when there is no activity list or hasSameOrder
     * reports a different order from it.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playheadOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = playheadOrder;
            if (playheadOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playheadOrder;
            if (playheadOrder == Playlist.PlaybackOrder.SHUFFLE && (playlist == null || !servicePlaylist
                    .hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playheadOrder);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, playheadOrder.name());
                // commit writes synchronously, so the new mode is stored before the toast shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one
     * icon in activeColor, and ALL_TRACKS the plain icon in activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(com.mivorio.dev62321.app247539.R
                .id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev62321.app247539.R
                            .drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev62321.app247539.R
                            .drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev62321.app247539.R
                            .drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev62321.app247539.R.attr
                            .colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(com.mivorio.dev62321.app247539.R
                            .drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service, on the activity's playlist, on the icon and in
     * preferences; a null or empty message shows no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows an OK/Cancel dialog; one listener serves both buttons and tells them apart by the
     * which argument, and back or an outside tap reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener
            buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when asked to and the service is playing this screen's playlist; otherwise
     * play shows, so a service busy with another list leaves the play button here. Both buttons
     * are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        final boolean isPlayingThisPlaylist = showPause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev62321.app247539.R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev62321.app247539.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the cache service is bound, the uri is non-empty and a file exists at the path the
     * service gives for it. CacheSyncTask calls this from its background thread, so the disk check
     * happens off the main thread.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getItemPath(filePath)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml. With lastBadHtml null any non-null uri
     * counts as new; once lastBadHtml holds a stream's uri, that stream gets empty info without a
     * fetch.
     */
    private boolean isNewHtml(String html) {
        return !(html == null || html.equals(lastBadHtml));
    }

    /**
     * Stores the request and offers to open the system screen that grants write-settings access to
     * this package; the result returns to onActivityResult with
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE. Cancel, back or an outside tap clears the pending
     * request.
     */
    private void requestWriteSettings(int type, int member) {
        pendingRingtoneType = type;
        pendingRingtoneIndex = member;
        showConfirmDialog(getString(com.mivorio.dev62321.app247539.R.string
                .write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings
                                .ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev62321.app247539"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        });
    }

    // Keeps the service's playlist position when the activity's playlist is replaced
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping the track it is on. When the
        // service holds the activity's current instance the index is left alone; when it holds
        // another list that does not match the new one, the method returns and the service keeps
        // its list. Otherwise the service's current item is located in the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isSameObject((Object) playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when the item there is the service's current
                    // item; otherwise that item is searched in the new list, first as an item and
                    // then by its uri. Example: index 3 holding a different item from the one
                    // playing leads to a search, and an index that isValidIndex rejects is not
                    // applied.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service has a list.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service held no list, so a first load is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages; the Toast is created once with empty text and then reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the control colors. A color of -1 takes the primary color of the toolbar theme, or
     * leaves activeColor unchanged when that theme attribute resolves to 0; any other value is
     * used directly. inactiveColor is the theme's secondary color for that active color, or equals
     * it without a theme. Playback controls, title and times get activeColor, the two mode
     * indicators inactiveColor.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, com.mivorio.dev62321.app247539.R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColor(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, com.mivorio.dev62321.app247539.R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, themeId), activeColor);
        }
        final ImageView playButton = (ImageView) findViewById(com.mivorio.dev62321.app247539.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(com.mivorio.dev62321.app247539.R
                .id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) findViewById(com.mivorio.dev62321.app247539.R
                .id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        final TextView timeCurrentView = (TextView) findViewById(com.mivorio.dev62321.app247539.R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        final ImageView prevButton = (ImageView) findViewById(com.mivorio.dev62321.app247539.R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(com.mivorio.dev62321.app247539.R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicatorButton = (ImageView) findViewById(com.mivorio.dev62321
                .app247539.R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicatorButton = (ImageView) findViewById(com.mivorio.dev62321
                .app247539.R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalView = (TextView) findViewById(com.mivorio.dev62321.app247539.R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * Sends one track to SetRingtoneService as the given RingtoneManager type, with the item and
     * the playlist folder as extras. It is refused with a toast when external storage is not
     * mounted, when there is no playlist or no item at trackIndex, for live streams, and for the
     * ringtone type on a device without a phone. The outcome arrives as a broadcast for
     * SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.mivorio.dev62321.app247539.R
                                        .string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are still allowed without a phone.
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, com.mivorio.dev62321.app247539.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev62321.app247539.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev62321.app247539.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.mivorio.dev62321.app247539.R.string
                            .unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String disp) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(com.mivorio.dev62321.app247539.R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(disp);
        }
    }

    /**
     * Plays one row: the activity's playlist moves to position, the service receives that playlist
     * with auto start off, and the play action is sent with TRACK_INDEX. Nothing is sent when the
     * adapter has no item there or audioService is null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent actionIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            actionIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", position);
            startService(actionIntent);
            // Dropping the cached title view makes refreshPlaybackUi treat the shown title as
            // stale and replace it with the service's now-playing text.
            trackTitleView = null;
            // After a disconnect the service is bound again and onServiceConnected refreshes the
            // UI; while bound the UI is refreshed directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(actionIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String disp) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.mivorio.dev62321.app247539.R.id
                    .time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(disp);
        }
    }

    /**
     * Names the three RingtoneManager types; any other value throws IllegalArgumentException, so
     * setRingtone receives RingtoneManager constants, which the switches convert from the 1 to 3
     * codes.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = com.mivorio.dev62321.app247539.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = com.mivorio.dev62321.app247539.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = com.mivorio.dev62321.app247539.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Records the text in statusText before touching the view, so the text reaches saved state
     * even before the view is found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev62321.app247539.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Starts a full rebuild: a playlist built with path, modes and this class's name as id but no
     * tracks is placed in the manager, which receives the resource array ids for files, titles,
     * descriptions and types and is asked to save the result. PLAYLIST_EXPANDED then delivers the
     * new list to PlaylistManagerReceiver, and the refresh item shows progress meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio25664.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio25664_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio25664/playlist_247539_62321_25664";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio25664_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev62321.app247539.R.array.Audio25664_track_files);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev62321.app247539.R.array.Audio25664_track_titles);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev62321.app247539.R.array.Audio25664_track_descriptions);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev62321.app247539.R.array.Audio25664_track_types);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME",
                "Audio25664_playlist.json");
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Puts the playlist into the list, creating the adapter on first use, scrolls to the row saved
     * by savePreferences and then settles any pending autoplay. Returns at once while recyclerView
     * is null.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int cardResourceId = com.mivorio.dev62321.app247539.R.layout.audio_list_row_audio25664;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cardResourceId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_TOP, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Pending autoplay waits while the playlist or service is missing; onServiceConnected
        // covers the other order of arrival.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or paused on another
                // playlist. A service paused on this list or playing anything keeps its playback,
                // yet the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without startPending there is nothing left to do.
                if (!startPending) {
                    return;
                }
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);
                }
            }
            startPending = false;
        }
    }

    /**
     * Named file for the mode preferences; getPreferences used elsewhere is a different,
     * per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The playlist, service and
     * OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode for the playback order, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playbackOrder = Playlist.PlaybackOrder.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaybackOrder
                    .SEQUENTIAL.name()));
        }
        if (playbackOrder == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playbackOrder;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * player state and current index; called from onPause and before a manual refresh. Nothing is
     * saved before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_TOP, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYLIST_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev62321.app247539.R.array
                .activity_000_classes);
    }

    /**
     * Compares with matches rather than identity, so a reloaded copy of the same list still
     * counts; the playback UI and the service receiver are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) write-settings access comes with the install, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE counts
     * as none, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context
                .TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as the progress indicator, or remembers the request
     * in progressWhenReady when the menu has not been built yet.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Resets the progress to zero and the time label to 0:00, looking the seek bar up if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev62321.app247539.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the indicator and drops any remembered request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the playback controls from the service. With no service or a different playlist
     * playing, the controls are disabled and zeroed and the title reads no_track. Otherwise the
     * seek bar gets the track's duration and position, the poller starts while playing and a seek
     * listener is installed.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)
                findViewById(com.mivorio.dev62321.app247539.R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.mivorio.dev62321.app247539.R.string.no_track));
                stopBlinking();
                // Rows redraw from the adapter's current data.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is unknown or shows no_track, so a title
                    // set by a broadcast is kept.
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(getString(com.mivorio.dev62321.app247539.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String disp;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        disp = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        disp = "0:00";
                    }
                    setCurrentTime(disp);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // This method is called from several places, and each call while playing posts
                    // another poller run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act: they seek the service while it still plays this list, and
                // update the time label either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean
                            fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar view) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar view) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Places the activity's playlist in the manager and asks it to save; PLAYLIST_SAVED gets no
     * handling in the receiver, and an ERROR broadcast with ERROR_SAVING does nothing further.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio25664.PlaylistManager.action.SAVE", null, this,
                Audio25664_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME",
                "Audio25664_playlist.json");
        Audio25664_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blink toggle on the current time; see the blinker field.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops blinking and forces the time visible, since the toggle may have left it hidden; this
     * needs the time view to have been found.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the preferences, which setShuffleMode and setRepeatMode keep current.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; other rows play
        // through playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected decodes: 1 ringtone, 2 notification, 3 alarm,
     * 4 share and 6 track info, with cache entries added by PlaylistAdapter.addCacheItems. A null
     * item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item == null) {
                menu.setHeaderTitle(com.mivorio.dev62321.app247539.R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.mivorio.dev62321.app247539.R.string.audio_context_menu_track_info);
            }
            // The ringtone entry needs both its switch and a phone, matching the check in
            // setRingtone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, com.mivorio.dev62321.app247539.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, com.mivorio.dev62321.app247539.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, com.mivorio.dev62321.app247539.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, com.mivorio.dev62321.app247539.R.string.audio_context_menu_share);
            }
            PlaylistAdapter.addCacheItems(menu, position, playlist.getItem(position), audioCacheService);
        }
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is still pending
     * it restarts through setRingtoneWithPermission, which may still ask for storage permission;
     * if not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop need audioService and do nothing without it.
     * Previous and next go through the service while it plays this list, else only move the local
     * playlist's cursor and redraw. The shuffle indicator toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View ctl) {
        if (ctl != null) {
            int id = ctl.getId();
            if (id == com.mivorio.dev62321.app247539.R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's list to the service and starts at its current
                    // index, 0 when there is no playlist, with PLAYER_TYPE 0 as onStart and the
                    // download-and-play action also send.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent actionIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    actionIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", index);
                    actionIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                    startService(actionIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.mivorio.dev62321.app247539.R.id.pause) {
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(actionIntent);
                }
            } else if (id == com.mivorio.dev62321.app247539.R.id.stop) {
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(actionIntent);
                }
            } else if (id == com.mivorio.dev62321.app247539.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent actionIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(actionIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev62321.app247539.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev62321.app247539.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent actionIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(actionIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev62321.app247539.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev62321.app247539.R.id.indicator_shuffle) {
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
                    playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
                    setShuffleMode(playbackOrder, getString(com.mivorio.dev62321.app247539.R.string.audio_shuffle_is_on));
                } else {
                    playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                    setShuffleMode(playbackOrder, getString(com.mivorio.dev62321.app247539.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev62321.app247539.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(com.mivorio.dev62321.app247539.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(com.mivorio.dev62321.app247539.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(com.mivorio.dev62321.app247539.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Carries out a context menu choice. A known group returns true even when its preconditions
     * fail and nothing happens; only unknown group ids and items without a position go to the
     * superclass. Ringtone types first need write-settings access, then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id holds the row position and the group id holds the action, as set in
        // onCreateItemContextMenu.
        int position = item.getItemId();
        if (position != -1) {
            boolean logEvent = false;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Without write-settings access the system screen is offered first, and
                        // onActivityResult resumes the request.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Shares the row's text as text/plain with ACTION_SEND, using the app-name
                        // text when the built text is empty.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(com.mivorio.dev62321.app247539.R.string.listening_to,
                                            AppColors.getAppName(this, appColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, com.mivorio.dev62321.app247539.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev62321.app247539.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Only records the item and opens the progress dialog; the fetch itself starts
                    // in onPrepareDialog.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            gettingTrackInfo = trackItem;
                            showDialog(DLG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        // Download then play, allowed for cacheable items that are not live
                        // streams.
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // matching an earlier one, whose extras would be reused, since extras
                            // are not part of PendingIntent matching.
                            int id = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item2.title;
                            Intent playIntent = new Intent("com.mivorio.dev62321.app247539.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio25664_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev62321.app247539.extra.TITLE", title);
                            }
                            // The playlist load intent travels along as its own PendingIntent with
                            // another fresh request code.
                            Intent loadIntent = Audio25664_PlaylistManager.createLoadIntent(this,
                                    "Audio25664_playlist.json");
                            playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent
                                    .getService(this, id, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent with autoplay starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item2.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                                logEvent = true;
                                break;
                            }
                            // Reached only when PendingIntent creation returned null.
                            Toast.makeText(this, com.mivorio.dev62321.app247539.R
                                            .string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // Download only, through the bound service or, without it, a DOWNLOAD
                            // intent with autoplay off.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri);
                                return true;
                            }
                            Intent downloadIntent = new
                                    Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound service; there is no intent fallback
                    // here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item4 = playlist.getItem(position);
                        if (item4 != null) {
                            audioCacheService.cancelDownload(item4.uri);
                            return true;
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(position);
                    logEvent = true;
                    break;
                case 16:
                    // Pause and stop act only on the row the service is currently on within this
                    // playlist.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                // Restart: the current row is sought to 0 and its stored progress reset; any other
                // row only has its stored progress reset, which needs the cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached file, through the bound service or a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item5 = playlist.getItem(position);
                        if (item5 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item5.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev62321.app247539.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent
                                    .putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", item5.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            if (logEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons and the list, restores
     * dialog and menu state, reads any autoplay request and then gets the playlist, directly from
     * resources or through the playlist manager. Colors are applied last with -1, meaning theme
     * colors until the toolbar swatch arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev62321.app247539.R.string.Audio25664_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(com.mivorio.dev62321.app247539.R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(com.mivorio.dev62321.app247539.R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id; onToolbarSwatchReady later
            // looks up music_controls as a LinearLayout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev62321.app247539.R
                    .id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev62321.app247539.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = (ImageButton) findViewById(com.mivorio.dev62321.app247539.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.mivorio.dev62321.app247539.R
                .id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.mivorio.dev62321.app247539
                .R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.mivorio.dev62321.app247539.R
                .id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // recyclerView is used unchecked from here on, so the layout must contain the recycler id.
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev62321.app247539.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appColor == -1) {
            appColor = AppColors.getAppNameResId(this);
        }
        final Bundle args = savedInstanceState;
        boolean trackInfoPending;
        if (args != null) {
            trackInfoPending = args.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = args.getString(KEY_LAST_BAD_HTML);
            gettingTrackInfo = (AudioItem) args.getParcelable(KEY_GETTING_TRACK_INFO);
            // A pending fetch counts as pending track info, so the playlist load below uses a max
            // age of 0.
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = args.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = args.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = args.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = args.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = args.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = args.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = args.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = args.getString(KEY_STATUS_TEXT);
            // The restored title is shown at once; refreshPlaybackUi may replace it later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = args.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = args.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistIsExpandable = args.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra that is missing or -1 means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPending = false;
        // When the manager is not already busy, an expandable playlist is loaded with a 24-hour
        // max age, or 0 while track info is showing or pending; a non-expandable one is built
        // synchronously from the four resource arrays and listed at once.
        if (!Audio25664_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, com.mivorio.dev62321.app247539.R.array.Audio25664_track_types, com.mivorio.dev62321.app247539.R.array.Audio25664_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio25664/playlist_247539_62321_25664";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        com.mivorio.dev62321.app247539.R.array.Audio25664_track_files,
                        com.mivorio.dev62321.app247539.R.array.Audio25664_track_titles,
                        com.mivorio.dev62321.app247539.R.array.Audio25664_track_descriptions,
                        com.mivorio.dev62321.app247539.R.array.Audio25664_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.playbackOrder = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, the expandable flags are computed only on a fresh start,
            // since a restore already brought them back, and progress shows if it is expanding.
            if (args == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev62321.app247539.R.array.Audio25664_track_types,
                        com.mivorio.dev62321.app247539.R.array.Audio25664_track_files);
            }
            if (Audio25664_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev62321.app247539.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog, and its OK button and cancel both clear showingTrackInfo. The progress
     * dialog's cancel stops a running fetch and removes the dialog, so the next request creates a
     * new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DLG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev62321.app247539.R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev62321.app247539.R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int w) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DLG_TRACK_INFO_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.mivorio.dev62321.app247539.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DLG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * The share item shows as an action when enabled and is removed otherwise; the refresh item is
     * kept only when needRefreshAction is set, and a progress request made earlier is applied now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev62321.app247539.R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev62321.app247539.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev62321.app247539.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev62321.app247539.R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(com.mivorio.dev62321.app247539.R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.mivorio.dev62321.app247539.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad into the same layout again when the base class reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev62321.app247539.R.id.contentAdLayout));
    }

    /**
     * Stops the fetch and the blinker and drops the service reference; unbinding is done in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Share builds its text from the service's now-playing text, plus
     * the uri of a remote current item, and otherwise from the playlist's current item, falling
     * back to the app name. The shuffle items leave handled false, so they also reach the
     * superclass; the repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case com.mivorio.dev62321.app247539.R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A no_track title is not shared; for a remote item the uri alone is then
                    // used.
                    if (title != null && title.length() > 0 && !title.equals(getString(
                            com.mivorio.dev62321.app247539.R.string.no_track))) {
                        nowPlayingText = getString(com.mivorio.dev62321.app247539.R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.mivorio.dev62321.app247539.R.string.listening_to,
                            AppColors.getAppName(this, appColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            case com.mivorio.dev62321.app247539.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case com.mivorio.dev62321.app247539.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case com.mivorio.dev62321.app247539.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev62321.app247539.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev62321.app247539.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.mivorio.dev62321.app247539.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev62321.app247539.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position first, then rebuilds through expandPlaylist.
            case com.mivorio.dev62321.app247539.R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.mivorio.dev62321.app247539.R.id.stop:
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(actionIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and playback state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog, or starts the fetch behind the progress dialog. Each info section,
     * with its heading and divider, is shown only when its string is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitleTextView = (TextView) trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.title_text);
                if (trackTitleTextView != null) {
                    // An empty title shows track_has_no_title.
                    trackTitleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(
                            com.mivorio.dev62321.app247539.R.string.track_has_no_title));
                }
                View artistHeaderView = trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeaderView = trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeaderView != null) {
                        albumHeaderView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeaderView = trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeaderView != null) {
                        yearHeaderView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeaderView = trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeaderView != null) {
                        shoutcastHeaderView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeaderView = trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeaderView != null) {
                        descriptionHeaderView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_TRACK_INFO_PROGRESS) {
            // The fetch depends on the item: a live stream gets MetadataTask unless its uri
            // matches lastBadHtml, an asset gets AssetInfoTask on a descriptor opened under the
            // playlist folder, and anything else gets StreamMetadataTask. Results return through
            // the listener and callback classes, which reach the activity through the static
            // helpers above.
            final AudioItem trackItem = gettingTrackInfo;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        gettingTrackInfo = trackItem;
                        MetadataTask.Callback callback = new Audio25664_ResultListener(this, trackItem);
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, TrackInfo2.empty());
                    return;
                }
                gettingTrackInfo = trackItem;
                TrackInfoCallback callback = new Audio25664_InfoCallback(this, trackItem);
                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String uri = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A null or empty folder uses the uri as the asset path; folder music with
                        // uri a.mp3 gives music/a.mp3.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // A missing asset clears the fetch state and posts Audio25664_InfoRunnable
                        // for this item.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Audio25664_InfoRunnable(this, trackItem));
                        }
                        return;
                    }
                }
                StreamMetadataTask task = new StreamMetadataTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item the progress dialog is removed and the user is told.
            if (handler != null) {
                handler.post(new Audio25664_ToastRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; OFF and any other
     * repeat value check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle_item = menu.findItem(com.mivorio.dev62321.app247539.R.id.shuffle_mode);
        if (shuffle_item != null) {
            SubMenu shuffle_menu = shuffle_item.getSubMenu();
            if (shuffle_menu != null) {
                Playlist.PlaybackOrder playheadMode = getShuffleMode();
                int found_id = playheadMode == Playlist.PlaybackOrder.SEQUENTIAL ? com.mivorio.dev62321.app247539.R.id.shuffle_mode_off : com.mivorio.dev62321.app247539.R.id.shuffle_mode_on;
                MenuItem item = shuffle_menu.findItem(found_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat_item = menu.findItem(com.mivorio.dev62321.app247539.R.id.repeat_mode);
        if (repeat_item != null) {
            SubMenu repeat_menu = repeat_item.getSubMenu();
            if (repeat_menu != null) {
                Playlist.RepeatMode playheadMode = getRepeatMode();
                int found_id = com.mivorio.dev62321.app247539.R.id.repeat_mode_off;
                switch (playheadMode) {
                    case ONE_TRACK:
                        found_id = com.mivorio.dev62321.app247539.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        found_id = com.mivorio.dev62321.app247539.R
                                .id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeat_menu.findItem(found_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types passed as request codes; a grant sets the
        // matching sound for the pending row. Denial, an empty result and other codes all end with
        // the pending request cleared.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Runs when the screen returns from being stopped. For expandable playlists it refreshes ads
     * and reacts to the manager's status: EXPANDED starts another expansion, SAVED reloads with a
     * 24-hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio25664_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    /**
     * Marks that a configuration change is retaining the instance; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state. The scroll position is read from the live view only while the info
     * dialog shows; otherwise it is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewView = trackInfoView.findViewById(com.mivorio.dev62321.app247539.R.id.scrollview);
            if (scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with a START action unless bound or binding, binds the cache
     * service, registers the four local receivers that are not already registered and then redraws
     * the controls from whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent actionIntent = new Intent("com.mivorio.dev62321.app247539.audio.action.START", null,
                    this, AudioService.class);
            actionIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
            bindService(actionIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev62321.app247539.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev62321.app247539.Audio25664.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev62321.app247539.Audio25664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev62321.app247539.Audio25664.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev62321.app247539.Audio25664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev62321.app247539.Audio25664.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views so the
     * next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable &&
                !Audio25664_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int x, int fixedX) {
        // An x of -1 leaves the control bar background alone; fixedX goes to applyColors, where -1
        // means theme colors.
        if (x != -1) {
            toolbarColor = x;
            LinearLayout musicControls = (LinearLayout) findViewById(com.mivorio.dev62321.app247539.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(fixedX);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegated to the shared checker with the material key.
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev62321.app247539.R.layout.audio_main);
    }

    /**
     * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions.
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
     * Adopts playlists delivered by the playlist manager. LOADED and EXPANDED take the manager's
     * current playlist, apply the stored modes, sync it with the service, list it and resync the
     * cache; LOADED also hands it back for saving and redraws playback. NOT_LOADED starts an
     * expansion, and an ERROR whose status is ERROR_EXPANDING hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev62321.app247539.Audio25664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when a service
                // exists and holds no list or a matching one. Example: a service holding another
                // screen's list gives false, so the direct hand-over below is skipped.
                boolean reset = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist savedPlaylist = Audio25664_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // The stored modes override whatever the loaded list carries.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    syncCache();
                    updateModeIndicators();
                    // The loaded list goes back for saving with the modes just applied.
                    savePlaylistFile();
                    // reset is only true with a non-null audioService, so this dereference is
                    // covered.
                    if (reset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev62321.app247539.Audio25664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev62321.app247539.Audio25664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reset = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();
                Playlist savedPlaylist = Audio25664_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    syncCache();
                    updateModeIndicators();
                    if (reset) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Expansion has finished, so the progress indicator goes.
                hideRefreshItem();
                return;
            }
            // PLAYLIST_SAVED falls through with nothing to do; for ERROR only an ERROR_EXPANDING
            // status has an effect, and valueOf throws for a status name outside PlaylistStatus.
            if (!"com.mivorio.dev62321.app247539.Audio25664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev62321.app247539.Audio25664.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A LOADED broadcast from the cache service triggers another sync of the list's cache
            // states.
            if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) {
                syncCache();
            }
        }
    }

    /**
     * Follows AudioService broadcasts, ignoring all of them while the service is not playing this
     * screen's playlist. State changes update buttons, blinking and title and redraw the rows;
     * position changes move the seek bar; text changes set the title; errors show their message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.STATE");
                intent.getIntExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so it must be a PlaybackState constant's
                // name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause and resets the time before any position
                        // arrives.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping clears a real title to an empty string but leaves no_track in
                        // place.
                        if (statusText != null &&
                                !statusText.equals(getString(com.mivorio.dev62321.app247539.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev62321.app247539.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // While the service is stopped and a title other than no_track is shown, new
                    // text becomes an empty string; empty or missing text becomes no_track.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(com.mivorio.dev62321.app247539.R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(com.mivorio.dev62321.app247539.R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is received, but only ERROR changes anything here: its message
            // replaces the title.
            if (!"com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev62321.app247539.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by syncCache before execute; doInBackground reads the activity's playlist and
         * services from the worker thread.
         */
        Audio25664 activity;

        /**
         * Reconciles each downloaded item's cached flag with the file on disk under autoDelete: a
         * flagged item loses the flag when that setting is off or its file is gone, and a
         * DOWNLOADED unflagged item gains the flag or falls back to NONE. With the service
         * connected it also starts queued downloads and sets play states. Returns whether any
         * state was written.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean mutated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean autoDelete = CachePolicy.isCachingEnabled();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // isCurrent is only read together with playingThisPlaylist, so the comparison
                    // with AudioItem.empty() decides nothing.
                    final AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so onStop's cancel stops it
                    // between items.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String id = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.isItemDownloaded(id)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                                if (cacheItem.cached) {
                                    if (!(autoDelete && activity.isCachedFileAvailable(id))) {
                                        activity.audioCacheService.setItemFlag(id, false);
                                        mutated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoDelete && activity.isCachedFileAvailable(id)) {
                                        activity.audioCacheService.setItemFlag(id, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id,
                                                CacheItem.CacheState.NONE);
                                    }
                                    mutated = true;
                                }
                                // state is read from the CacheItem fetched above.
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with auto download on, and
                                // only when cacheable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                    mutated = true;
                                }
                            }
                            // The current row follows the service whether or not it was
                            // downloaded: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and untouched otherwise.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setItemStatus(id,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(id,
                                                        CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService
                                            .setItemStatus(id,
                                                    CacheItem.CacheState.PAUSED);
                                }
                                mutated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are reconciled, under the same rules
                    // as above.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String id = item.uri;
                            if (activity.audioCacheService.isItemDownloaded(id)) {
                                CacheItem status = activity.audioCacheService.getCacheItem(id);
                                if (status.cached) {
                                    if (autoDelete && activity.isCachedFileAvailable(id)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(id, false);
                                } else {
                                    if (status.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoDelete && activity.isCachedFileAvailable(id)) {
                                        activity.audioCacheService.setItemFlag(id, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                    }
                                }
                                mutated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(mutated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows on the main thread when the sync wrote something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // The cache's flags follow the files on disk once the screen holds both its playlist and its
    // cache service.
    private void syncCache() {
        // Starts a new task each time both the playlist and the cache service exist; the field
        // keeps only the latest for onStop to cancel.
        if (playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
}
