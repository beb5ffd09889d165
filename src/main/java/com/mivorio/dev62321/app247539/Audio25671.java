/*
 * Shows a list of audio tracks and plays them through a bound AudioService, with a seek bar,
 * play/pause, previous/next, shuffle and repeat controls. When the list cannot be expanded it is
 * built at once from resource arrays. Otherwise Audio25671_PlaylistManager loads or expands it,
 * leaves the result in a static holding slot and announces it with a local broadcast that
 * PlaylistManagerReceiver picks up. onStart sets up the service bindings and four broadcast
 * receivers, onStop tears them down, and the connection callbacks reconcile this screen's playlist
 * with whatever playlist the service already holds. Per-track context menu entries set ringtones
 * through a permission round trip, share text, manage cached downloads through AudioCacheService
 * and fetch track info into managed dialogs, while CacheSyncTask keeps cache flags in step with
 * the files on disk.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * One instance serves as the click listener for the control buttons and as the row click and
 * context menu listener for PlaylistAdapter, so taps on rows end in playTrack and long presses end
 * in onCreateItemContextMenu.
 */
public class Audio25671 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one checker; only isParentReachable consults
     * it.
     */
    private static MivorioActivity.ActivityChecker activityChecker
            = new MivorioActivity.ActivityChecker();

    /**
     * -1 means not resolved yet; onCreate fills it once from AppColors.getAppNameResId, and the
     * share actions later pass it to AppColors.getAppName for their fallback text.
     */
    int themeColor = -1;

    /**
     * Feature switches read when the context menu is built and again when an entry is chosen; the
     * ringtone entry also needs telephony before it is shown.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created while the activity is constructed, so it posts to the main thread; the track info
     * code uses it to move dialog work back onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    /**
     * serviceBound becomes true only inside the connection callback; bindRequested is set before
     * bindService so a second onStart cannot bind again while a connection is still pending.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 meaning none.
     * Whichever of onServiceConnected or refreshPlaylistView first has both a playlist and the
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null until playlistConnection delivers the service and again after onDestroy, so every use
     * checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * The list shown in the recycler. PlaylistManager broadcasts replace it, and on connection it
     * can be swapped for the service's own matching instance so both sides share one track index.
     */
    private Playlist currentPlaylist;

    /**
     * True when the list comes from the playlist manager instead of being built in place; it
     * decides whether onStop saves the list and whether onRestart reloads or re-expands it. It
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks the first point that has both playlist and service to play track 0; onCreate sets it
     * false, and autoPlayTrack takes precedence over it.
     */
    private boolean autoPlayFirst;
    private PlaylistLoadTask playlistLoadTask;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until onCreateOptionsMenu runs or when the menu drops it.
     * showProgressWhenReady stores a refresh animation requested before the item existed, and
     * needRefreshAction decides whether the item stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean showProgressWhenReady;
    private boolean needRefreshAction;

    // UI Controls
    private String statusText;
    /**
     * Views found lazily with findViewById; onStop clears seekBar and titleView, so the next use
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Colours set by applyAccentColor and onToolbarSwatchReady; primaryColor tints active controls
     * and secondaryColor tints shuffle and repeat when they are off.
     */
    private int toolbarColor;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sound type (a context menu group id) and track index waiting for a permission answer. -1
     * means nothing is pending, and each refusal, cancel or completion resets both so a later
     * answer cannot act on a stale track.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;

    private CacheSyncTask cacheSyncTask;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * resuming a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialog API: the track info dialog and the progress dialog shown while
     * its data loads.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Context menu group ids. The group id picks the action and the item id carries the track
     * position; onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6 itself and passes the menu to
     * PlaylistAdapter.addCacheItems for cache entries.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP_ID = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int CONTEXT_MENU_PLAY_FILE_GROUP_ID = 14;
    private static final int CONTEXT_MENU_PLAY_STREAM_GROUP_ID = 15;
    /**
     * These three ids also serve as permission request codes in setSoundType and
     * onRequestPermissionsResult, so their values must stay distinct from other request codes this
     * activity uses.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_GROUP_ID = 2;
    private static final int CONTEXT_MENU_SET_ALARM_GROUP_ID = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
    private static final int CONTEXT_MENU_PAUSE_GROUP_ID = 16;
    private static final int CONTEXT_MENU_STOP_GROUP_ID = 17;
    private static final int CONTEXT_MENU_SEEK_TO_START_GROUP_ID = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD_GROUP_ID = 19;

    /**
     * Polls the service once a second while it plays: each run updates the bar and the time label
     * and reposts itself only if the service is still playing, so the loop ends by itself on pause
     * or stop. It also ends when seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // The service reports -1 when it has no position, and then the label shows "0:00"
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True only for a non-null url that differs from lastBadHtml; a null url gives false. For
     * example, with lastBadHtml null and url "a" the result is true. onPrepareDialog uses a false
     * result to skip the metadata request for a live stream.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * On connection the order is: store the service, refresh the controls, resume blinking if this
     * playlist is paused, reconcile playlists, run any pending auto-play, then redraw the mode
     * icons. The playlist must be handed over before playTrack, which sends a play intent for an
     * index in it.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the audio service; get its instance
            ServiceBinder binder = (ServiceBinder)service;
            // The reference's get() may yield null; the code below checks audioService again, but
            // serviceBound is set true in either case.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Refresh the audio controls.
            refreshPlayerUi();

            // A paused track of this playlist shows a blinking time label, the same cue the Paused
            // broadcast gives.
            if (audioService != null) {
                if (isPlayingThisPlaylist()
                        && audioService.getState()
                        == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // We can't expect the service to retain the playlist
            if ((currentPlaylist != null) && (audioService != null)) {
                // An empty or missing service playlist gets ours with auto-start off, so nothing
                // plays yet. A matching one replaces ours, so the adapter shows the service's
                // current track. A different playlist is left in the service untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null)
                        || (servicePlaylist.size() == 0)) {
                    // Service has no playlist. Set it to ours.
                    audioService.setPlaylist(currentPlaylist);
                    // Each time a playlist is handed to the service here, startIndex is reset to 0
                    // and auto-start is turned off, the same pattern used elsewhere in this class.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false); // Don't do anything now
                }
                else {
                    // The service has a playlist.
                    // If it's one we wanted, use it.
                    if (currentPlaylist.matches(servicePlaylist)) {
                        // Sharing the service's instance means index changes the service makes
                        // while playing show up directly in the rows.
                        currentPlaylist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false); // Don't do anything now
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A specific track from the intent wins over autoPlayFirst; both are cleared so a
                // later reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Set shuffle and repeat modes
            showShuffleMode(getShuffleMode());
            showRepeatMode(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes: audioService keeps its old reference and bindRequested stays
            // set until onStop clears it.
            serviceBound = false;
        }
    };

    /**
     * On connection it selects the shared cache file, folds this screen's older cache file into
     * it, and then syncs cache flags with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the cache service; get its instance
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio25671_cache.dat");
            // syncCache runs only when a playlist is already present; if the playlist arrives
            // later, the PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers call it again.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Lower-cases the fixed word and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Records the pending request first, then checks storage write permission. When it is missing,
     * the request is made either directly or after a rationale dialog, and the method returns;
     * onRequestPermissionsResult finishes the work keyed by type. When permission is held, the
     * group id maps to a RingtoneManager type, for example type 3 with track 5 becomes
     * startSetRingtone(5, TYPE_ALARM).
     */
    private void setSoundType(int type, int track) {

        permissionRequest = type;
        permissionTrack = track;

        // Write settings permission has already been checked by the caller; this adds the storage
        // permission the ringtone service needs to write the file.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The request code is permissionRequest, the same group id passed as type, so the
                // answer arrives in the matching case of onRequestPermissionsResult.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Permission has not been granted and must be
                                        // requested.

                                        ActivityCompat.requestPermissions(
                                                Audio25671.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining clears the pending request so
                                        // onRequestPermissionsResult and onActivityResult cannot
                                        // act on it later.
                                        permissionRequest = -1;
                                        permissionTrack = -1;
                                        // Don't set the ringtone
                                        break;
                                    default:
                                        permissionRequest = -1;
                                        permissionTrack = -1;
                                        // Treat unknown answers as "no"
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionTrack = -1;
                            }
                        });
                // Returns before the switch, so no sound is set until the permission answer comes
                // back.
                return;
            }
            else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                return;
            }
        }
        // Unknown type values fall through without action but still clear the pending request
        // below.
        switch (type) {
            case CONTEXT_MENU_SET_RINGTONE_GROUP_ID:
                startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_GROUP_ID:
                startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_SET_ALARM_GROUP_ID:
                startSetRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequest = -1;
        permissionTrack = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony when the type is ringtone. Each failure shows a toast and returns.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type, and its
     * outcome comes back as SetRingtoneReceiver broadcasts.
     */
    private void startSetRingtone(int index, int type) {
        // getSoundTypeName throws on unknown types, so type must be one of the three
        // RingtoneManager constants.
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (currentPlaylist.isValidIndex(index)) {
            item = currentPlaylist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // A live stream has no fixed file to copy into a ringtone, so it is refused before the
        // service is started.
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Devices without a phone radio can still take notification and alarm sounds, only the
        // ringtone type is refused.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_FOLDER",
                currentPlaylist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    /**
     * Builds "Title (album, artist, year)" from the non-empty parts, in that order and joined by
     * ", ", then appends the uri for remote items. For example, title "Song", empty album, artist
     * "Band" and year "1999" give "Song (Band, 1999)". The result is wrapped in the listening_to
     * string in every case, even when the description is empty.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if ((item != null)
                && (item.title != null)
                && (item.title.length() > 0)) {
            // A track is described as:
            // Title (album, artist, year)
            // There may also be a URL that we will append.
            // If there are no parts in the parentheses, they will not be included.
            String part1;
            part1 = item.title;
            String part2;
            part2 = item.album;
            String part3;
            part3 = item.artist;
            String part4;
            part4 = item.year;
            boolean hasPart2;
            hasPart2 = ((part2 != null) && (part2.length() > 0));
            boolean hasPart3;
            hasPart3 = ((part3 != null) && (part3.length() > 0));
            boolean hasPart4;
            hasPart4 = ((part4 != null) && (part4.length() > 0));
            // The parentheses appear only when at least one of album, artist or year is non-empty;
            // the first present part opens the list and the rest are prefixed with ", ".
            if (hasPart2 || hasPart3 || hasPart4) {
                // We have at least one part to display.
                part1 += " (";
                if (hasPart2) {
                    part1 += part2;
                    if (hasPart3) {
                        part1 += ", " + part3;
                    }
                    if (hasPart4) {
                        part1 += ", " + part4;
                    }
                }
                else if (hasPart3) {
                    part1 += part3;
                    if (hasPart4) {
                        part1 += ", " + part4;
                    }
                }
                else if (hasPart4) {
                    part1 += part4;
                }
                part1 += ")";
            }
            // part1 already holds a non-empty title here, so the space separator is added before
            // the uri.
            if (item.isRemote()) {
                if (part1.length() > 0) {
                    part1 += " ";
                }
                part1 += item.uri;
            }
            desc = part1;
        }
        else if ((item != null)
                && (item.uri != null)
                && (item.uri.length() > 0)) {
            // Without a title, only the uri is used, and album, artist and year are ignored.
            desc = item.uri;
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Mirrors AudioService broadcasts onto the controls, but only while the service plays this
     * screen's playlist, so playback started elsewhere does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                // The STATE extra must hold an exact PlaybackState name; a missing or unknown name
                // makes valueOf throw.
                state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.mivorio.dev62321.app247539.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);

                // Preparing resets the position and shows the pause button, Playing rebuilds the
                // controls from the service, Paused starts blinking, and Stopped resets the bar,
                // time and title. After any state the rows are redrawn so their play indicators
                // follow.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        showPlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        showPlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        showPlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so the Stopped case looks it up again before
                        // resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        showPlayPauseButtons(false);
                        stopBlinking();
                        // A title other than the no_track label is cleared, leaving a stopped
                        // player with an empty title line.
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The recycler is looked up in onCreate, which runs before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar takes the broadcast position and the label shows it formatted; both are
                // skipped when the seek bar is not found.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev62321.app247539.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev62321.app247539.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track label. Non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track, matching
                // what the Stopped case leaves.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null)
                            && (audioService.getState() ==
                            AudioService.PlaybackState.Stopped)
                            && (statusText != null)) {
                        if (! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do; the state change refreshes the list.
            }
            else if ("com.mivorio.dev62321.app247539.broadcast.ERROR".equals(action)) {
                // A null message is ignored, so the previous title stays.
                String message = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.ERROR_MESSAGE");
                if ((message != null)) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Re-runs the cache sync when the cache service reports that its data has loaded.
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
     * Registered so these broadcasts have a receiver; both branches leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to report
            }
            else if ("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to report
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED take the list from the manager's
     * static slot and reapply current modes, then hand it to the service and refresh the views;
     * only LOADED saves it back. NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev62321.app247539.Audio25671.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The playlist has already been loaded into the holding
                // tank. We just take it.

                boolean playing = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(currentPlaylist));
                // The modes, and whether the service should follow, are read before
                // currentPlaylist is replaced, so the incoming list inherits the modes in effect
                // now and "playing" compares against the old list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist incomingPlaylist;
                incomingPlaylist = Audio25671_PlaylistManager.getCurrentPlaylist();
                // A null slot leaves the current list and views unchanged.
                if (incomingPlaylist != null) {
                    // Start with the modes we had.

                    currentPlaylist = incomingPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playbackOrder = playbackOrder;

                    // adoptServicePlaylist moves the service's current track into the new list
                    // when the service holds a matching playlist, so the highlighted row survives
                    // the swap.
                    adoptServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    syncCache();
                    showShuffleMode(getShuffleMode());
                    showRepeatMode(getRepeatMode());
                    // Writes the list back with the modes just applied; the manager answers with
                    // PLAYLIST_SAVED or an ERROR carrying ERROR_SAVING.
                    savePlaylist();

                    // Points the service at the new instance when it held no playlist or one
                    // matching the previous list, keeping later track changes visible to the
                    // adapter.
                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()
                                && audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev62321.app247539.Audio25671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist could not be loaded.
                // Request expansion.
                expandPlaylist();
                // The manager had nothing to load, so the list is rebuilt from resources; the
                // answer returns as PLAYLIST_EXPANDED or an ERROR carrying ERROR_EXPANDING.
                return;
            }
            else if ("com.mivorio.dev62321.app247539.Audio25671.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded case, except that expandPlaylist already asked the
                // manager to save after expanding, so no save is started here.
                boolean playing = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                Playlist incomingPlaylist;
                incomingPlaylist = Audio25671_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null) {
                    // Start with the modes we had.

                    currentPlaylist = incomingPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playbackOrder = playbackOrder;

                    adoptServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    syncCache();
                    showShuffleMode(getShuffleMode());
                    showRepeatMode(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the slot was empty, so the refresh spinner stops after every
                // expansion result.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev62321.app247539.Audio25671.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev62321.app247539.Audio25671.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString;
                statusString = intent.getStringExtra(
                        "com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status;
                    // The STATUS extra must hold an exact PlaylistStatus name, or valueOf throws.
                    status = PlaylistStatus.valueOf(statusString);

                    // Load and save errors change nothing visible here; only a failed expansion
                    // needs the spinner stopped.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Expanding the playlist failed.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Makes the service use the given playlist, keeping the service's current track
    // if the service was playing the same playlist.
    private void adoptServicePlaylist(Playlist playlist) {
        // Without a service or a playlist nothing changes, and the service keeps its playlist.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a different object with matching contents, its current
                // track is located in the new list. Its own index is used if it still points at
                // the service's current item, otherwise the item is searched for, then its uri.
                // For example, service index 4 pointing elsewhere while the item sits at 2 in the
                // new list gives 2.
                if (! servicePlaylist.isSameObject(currentPlaylist)) {
                    // Returns before setPlaylist, so a service holding an unrelated playlist keeps
                    // it despite the comment below.
                    if (! servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // -1 means the service list has no current index.
                    int track = servicePlaylist.getCurrentIndex();
                    if ((track == -1)
                            || ! AudioItem.areSame(servicePlaylist.getItem(track),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            track = playlist.indexOf(serviceItem);
                            if (track == -1) {
                                // Fall back to a match on the location
                                track = playlist.indexOf(serviceItem.uri);
                            }
                        }
                        else {
                            track = -1;
                        }
                    }
                    // An index of -1 or outside the list leaves the playlist's own current index
                    // in place.
                    if (playlist.isValidIndex(track)) {
                        playlist.setCurrentIndex(track);
                    }
                }
                // Copies the service state so savePlaylistState can store it under "playerState".
                playlist.playerState = audioService.getState();
            }

            // No matter which playlist is used, make audioService use it
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Saves the first fully visible row, the player state and the current track in the activity's
     * own preferences, separate from the mode settings in getPrefs. Called from onPause and before
     * a manual refresh, and refreshPlaylistView reads "listIndex" back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItem;
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, which is -1, appears when no row is fully visible, for instance on an
            // empty list or a row taller than the screen.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                // Didn't find one? Show the top item.
                firstVisibleItem = 0;
            }

            // Nothing is written when layoutManager is still null, which is the case before
            // onCreate sets it.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (currentPlaylist != null) {
                        edit.putString("playerState", currentPlaylist.playerState.name());
                        edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Compares by Playlist.matches, not identity, so a service copy of the same playlist counts as
     * this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null)
                && (currentPlaylist != null)
                && currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * The stored name must be a RepeatMode constant, or valueOf throws; the default is "OFF". The
     * fallback to the playlist, then the service, then OFF only runs when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist
                    .RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (null != currentPlaylist) {
                mode = currentPlaylist.repeatMode;
            }
            else if (null != audioService) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, under key "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaybackOrder shuffle = null;

        if (prefs != null) {
            shuffle = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (null != currentPlaylist) {
                shuffle = currentPlaylist.playbackOrder;
            }
            else if (null != audioService) {
                shuffle = audioService.getPlaybackOrder();
            }
            else {
                shuffle = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from getPreferences,
     * which holds the list scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev62321.app247539.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Installs or updates the adapter, restores the saved scroll row, then serves a pending
     * auto-play. Playback starts only when the service is stopped, or paused on a different
     * playlist, so a list that is already playing is not interrupted; the pending request is
     * cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its click and context menu
        // listener; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio25671));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // The row saved by savePlaylistState is restored, or row 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem;
            firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // Without both playlist and service the pending request stays set, and onServiceConnected
        // handles it later.
        if (currentPlaylist != null
                && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());

                // For example, with the service playing another screen's list it is neither
                // stopped nor paused, so nothing starts, yet autoPlayTrack is still reset to -1.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing pending: the method ends here and leaves autoPlayFirst as it is.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON into its holding slot, passing
     * maxAgeMillisecs through unchanged. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Start a service to load the playlist into a holding tank.
        // It will post a broadcast when done.
        Intent playlistLoad = new Intent("com.mivorio.dev62321.app247539.Audio25671.PlaylistManager.action.LOAD",
                null, this, Audio25671_PlaylistManager.class);

        playlistLoad.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME",
                "Audio25671_playlist.json");
        playlistLoad.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(playlistLoad);
    }

    /**
     * Inflated by onCreateDialog and filled by onPrepareDialog; onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open; saved and restored so onPrepareDialog refills it
     * after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description, restored by onPrepareDialog and captured by
     * onSaveInstanceState; a new track resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * From API 23 the app needs the user's grant to change system sound settings; older versions
     * allow it without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request, explains it, then opens the system screen where the user grants
     * write settings for this package. The answer comes through onActivityResult with
     * REQUEST_WRITE_SETTINGS, which then continues into setSoundType.
     */
    private void requestWriteSettings(int type, int track) {

        permissionRequest = type;
        permissionTrack = track;

        // Show an explanation first.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is targeted at this app through a "package:"
                                // uri naming its package.
                                intent.setData(Uri.parse("package:com.mivorio.dev62321.app247539"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequest = -1;
                                permissionTrack = -1;
                                // Don't request
                                break;
                            default:
                                permissionRequest = -1;
                                permissionTrack = -1;
                                // Treat unknown answers as "no"
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
    }

    /**
     * Reports false only when a TelephonyManager exists and says PHONE_TYPE_NONE; a missing
     * manager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return null == manager
                || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows the spinner; if the menu is not built yet,
     * the request is stored and onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            showProgressWhenReady = false;
        }
        else {
            showProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu created later does not start a spinner for
     * finished work.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        showProgressWhenReady = false;
    }

    /**
     * The view is looked up once and kept; setTotalTime and setTrackTitle below follow the same
     * lazy pattern.
     */
    private void setCurrentTime(String when) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(when);
        }
    }

    private void setTotalTime(String when) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(when);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and later no_track
     * comparisons still see the title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * When the service plays this playlist, the bar is enabled, given the track duration as its
     * maximum, and set to the current position; the title, times and seek listener are set, and
     * polling starts if playing. Otherwise the controls are reset to an idle, disabled state and
     * the rows redrawn.
     */
    private void refreshPlayerUi() {
        // Looked up on each call, because onStop clears the field and the controls are inflated
        // from a stub.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (null != seekBar) {
            if ((audioService != null)
                    && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The service title replaces the shown one only when none is set or it is the
                    // no_track label, so an error message from a broadcast stays visible.
                    if ((null == titleView)
                            || (null == statusText)
                            || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    // The service returns -1 for an unknown position or duration, and both labels
                    // then show "0:00".
                    String time = "0:00";
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        time = TimeFormatter.format(seekPos);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);

                    time = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTime(time);
                    // Starts the progressUpdater loop; each call here queues another run while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is in the service; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean
                            fromUser) {
                        // Programmatic setProgress calls from the updater arrive with fromUser
                        // false and are ignored, so they do not feed back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                showPlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Idle state: nothing of this playlist is loaded in the service, so seeking is
                // disabled and labels are reset.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                showPlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause. A true argument is downgraded unless the service plays
     * this playlist; for example, while another screen's list plays, the play button is shown
     * here.
     */
    private void showPlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }

        // Buttons found once and reused; onCreate looks them up too when wiring listeners.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Puts currentPlaylist into the manager's static slot before starting it, so the manager reads
     * this list when it handles SAVE.
     */
    private void savePlaylist() {
        // Save the playlist; the manager posts a broadcast when done.
        Intent playlistSave = new Intent("com.mivorio.dev62321.app247539.Audio25671.PlaylistManager.action.SAVE",
                null, this, Audio25671_PlaylistManager.class);
        playlistSave.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME",
                "Audio25671_playlist.json");
        Audio25671_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(playlistSave);
    }

    /**
     * Each tick flips the time label between visible and invisible, so a paused track blinks;
     * ticking has no effect until currentTimeView has been found.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The label takes the old value and the flag then flips, so the label alternates on
            // successive ticks.
            boolean visible = blinkOn;

            if (currentTimeView != null) {
                currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                blinkOn = ! blinkOn;
            }
        }
    });

    /**
     * Toggled by the blinker run on each tick; starts false, so the first tick hides the label.
     */
    private boolean blinkOn = false;

    /**
     * Restores the label to visible so a stop does not leave it hidden mid-blink; skipped while
     * currentTimeView is still null.
     */
    private void stopBlinking() {
        if ((blinker != null)
                && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Track whose info is being fetched, null when no lookup is pending. Saved as
     * "GettingTrackInfo" so a recreated activity can restart the lookup.
     */
    AudioItem pendingTrackItem;

    /**
     * Volatile so that a value written on another thread is seen here; restored from and saved
     * under "LastBad7Html" and compared with stream uris by differsFromLastBad.
     */
    volatile String lastBadHtml;

    /**
     * Creates the managed dialogs once per id. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog to fill. The loading dialog is an indeterminate spinner whose cancel stops
     * the lookup.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progDialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Both OK and cancel clear showingTrackInfo, so a recreated activity does not
                // reopen a dialog the user dismissed.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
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
                break;
            // Cancelling removes the dialog instead of only dismissing it, so the next showDialog
            // creates it anew and onPrepareDialog starts a fresh lookup.
            case DIALOG_TRACK_INFO_LOADING:
                progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, for example after clearTrackInfo, cancelling only
                        // dismisses the dialog and keeps the pending item.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                dialog = progDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Clears the task and pending item on the calling thread, then posts to the main thread. There
     * it removes the loading dialog, builds the title and stream status text, stores them in the
     * trackInfo fields, resets the scroll and shows the info dialog, which onPrepareDialog fills.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Done first, so a cancel arriving before the posted runnable runs finds no task to stop.
        clearTrackInfo(this);
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    String title = null;
                    String shoutcastInfo = "";
                    String artistStr = "";
                    String albumStr = "";
                    String yearStr = "";

                    // TrackInfo2.empty() is compared by reference, so only that exact object means
                    // "no data".
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String nl = System.getProperty("line.separator");

                        // For example, item title "Radio One" with song "Tune" gives "Radio One",
                        // two line separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + nl + nl + info.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }
                        // A non-zero status selects the online label; the listener counts, peak,
                        // maximum and bitrate follow on separate lines.
                        if (info.status != 0) {
                            shoutcastInfo = getString(R.string.metadata_status_online);
                        }
                        else {
                            shoutcastInfo = getString(R.string.metadata_status_offline);
                        }
                        shoutcastInfo += nl;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + nl;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                nl;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) +
                                nl;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        title = item.title;
                    }
                    // Artist, album and year are empty strings here, so onPrepareDialog hides
                    // those three sections of the dialog.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = artistStr;
                    trackInfoAlbum = albumStr;
                    trackInfoYear = yearStr;
                    trackInfoDescription = item.description;
                    updateTrackInfoViews(Audio25671.this);
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    // The track info helpers (Audio25671$16 to $18) are classes of their own and reach the
    // activity through these.
    static void showTrackInfo(Audio25671 activity, AudioItem item, TrackInfo2 info) {
        // Delegates to the instance method above.
        activity.showTrackInfo(item, info);
    }

    static void clearTrackInfo(Audio25671 activity) {
        // Clearing both means a later dialog cancel finds no task and onSaveInstanceState stores
        // no pending item.
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
    }

    // A new track's info opens scrolled to the top.
    static void updateTrackInfoViews(Audio25671 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void refreshTrackInfoMenu(Audio25671 activity) {
        // Makes the system rebuild the options menu through onCreateOptionsMenu.
        activity.invalidateOptionsMenu();
    }

    /**
     * The running lookup; cancelled when the loading dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills five sections,
     * each a heading, rule and text, showing all three when its text is non-empty and hiding all
     * three otherwise. For the loading dialog it starts the lookup for pendingTrackItem.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped while showingTrackInfo is false, leaving the views as last filled.
                if (showingTrackInfo
                        && (trackInfoView != null)) {
                    TextView textView;
                    View headingView;
                    View lineView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        // An empty or null title shows the track_has_no_title text instead.
                        if ((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        }
                        else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, status and description sections repeat this
                    // show-or-hide pattern for their own views.
                    if ((trackInfoArtist != null)
                            && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                            && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null)
                            && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView;
                            scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout has measured the new
                                // text; scrolling earlier would be clamped against the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Each showing of the loading dialog starts a new lookup, including after recreation,
            // when onCreate restored pendingTrackItem and the managed dialog reappears.
            case DIALOG_TRACK_INFO_LOADING:
                final AudioItem item = pendingTrackItem;
                // With no pending item, for example after a cancel or a failed asset open, the
                // work goes to the $19 runnable on the handler.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio25671$19(this));
                    }
                }
                else if (item.type.isLiveStream()) {
                    // A stream uri equal to lastBadHtml, or a null uri, gets empty info at once
                    // instead of a metadata request.
                    if (! differsFromLastBad(item.uri)) {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                    else {
                        pendingTrackItem = item;
                        MetadataTask.Callback callback;
                        callback = new Audio25671$16(this, item);
                        MetadataTask task;
                        task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                else {
                    // Set again because the dialog flow may re-enter this branch with the same
                    // item after recreation.
                    pendingTrackItem = item;
                    TrackInfoCallback callback;
                    callback = new Audio25671$17(this, item);
                    // Assets are read through a file descriptor from the app's asset manager;
                    // other uris go to the stream metadata task.
                    if (item.isAsset()) {
                        AssetInfoTask task;
                        task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            // The playlist folder prefixes the asset path; for example folder
                            // "sounds" and uri "a.mp3" give "sounds/a.mp3", while a null or empty
                            // folder leaves the uri alone.
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if ((folder != null)
                                    && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            // On a failed open, the task and pending item are cleared before
                            // posting $18, so no stale lookup remains.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio25671$18(this, item));
                            }
                        }
                    }
                    else {
                        // Non-asset, non-live items, such as remote files, take this branch.
                        StreamMetadataTask task;
                        task = new StreamMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * Builds the controls and list, restores dialog and refresh state from savedInstanceState,
     * reads the auto-play extra, then picks where the playlist comes from. If the manager is idle,
     * an expandable list is loaded and any other list is built here; if it is busy, its broadcast
     * will bring the list. Volume, ads, rotation and colours are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio25671_activity_title);

        // The controls bar is inflated from a stub; a missing stub leaves the screen without
        // controls, and the later lookups then find nothing.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it a new one.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is wired to this activity's onClick; missing buttons are skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton playNextButton = (ImageButton)findViewById(R.id.next);
        if (playNextButton != null) {
            playNextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton;
        shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton;
        repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used unchecked from here on, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not change the recycler's own size, so it can skip remeasuring on
        // updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; themeColor keeps this value for later share actions.
        if (themeColor == -1) {
            themeColor = AppColors.getAppNameResId(this);
        }

        // Keys here mirror those written in onSaveInstanceState; a restored status text is put
        // back on the title at once.
        if (savedInstanceState != null) {
            showingTrackInfo    = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml         = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY
                    = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit AutoPlayTrack extra starts playback when the screen opens.
        autoPlayFirst = false;

        // While the manager is loading or expanding, no new request is made; its broadcast
        // delivers the list, and the spinner is shown if it is expanding.
        if (! Audio25671_PlaylistManager.isLoadingOrExpanding(this)) {
            // Find out whether the playlist can be expanded
            playlistExpandable
                    = Playlist.isExpandable(this, R.array.Audio25671_track_types, R.array
                    .Audio25671_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (! showingTrackInfo
                        && (pendingTrackItem == null)) {
                    // 24*60*60*1000 is 86,400,000 ms; 0 is passed instead when a track info dialog
                    // is open or its lookup pending.
                    loadPlaylist(/* refresh in background once a day */ 24*60*60*1000);
                }
                else {
                    loadPlaylist(0);
                }
            }
            else {
                // Not expandable: the list is built synchronously from four resource arrays with
                // the modes the player uses, so no broadcast is needed.
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio25671/playlist_247539_62321_25671";
                expander = expander.addTracks(this, R.array.Audio25671_track_files,
                        R.array.Audio25671_track_titles,
                        R.array.Audio25671_track_descriptions,
                        R.array.Audio25671_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playbackOrder = getShuffleMode(); // same as player uses
                expander.repeatMode = getRepeatMode(); // same as player uses
                // The id is this class's name, the same id expandPlaylist gives its list.
                expander.id = getClass().getName();
                currentPlaylist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the flags are computed; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable
                        = Playlist.isExpandable(this, R.array.Audio25671_track_types, R.array
                        .Audio25671_track_files);
            }

            // Resumes the spinner for an expansion started before this instance existed.
            if (Audio25671_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream even while nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Recorded as displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme instead of a swatch.
        applyAccentColor(-1);
    }

    /**
     * Sets primaryColor from the toolbar theme when accentColor is -1, or from the accent
     * otherwise, then derives secondaryColor from the toolbar colour and primary. The transport
     * buttons, title and times are tinted primary and shuffle and repeat secondary.
     * showShuffleMode and showRepeatMode later retint those two by mode.
     */
    private void applyAccentColor(int accentColor) {
        // If the theme attribute resolves to 0, primaryColor keeps its previous value.
        if (accentColor == -1) {
            int effectTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (effectTheme != 0) {
                primaryColor = ThemeUtils.getThemeColor(this, effectTheme);
                primaryColor = ThemeUtils.getPrimaryColor(primaryColor);
            }
        }
        else {
            primaryColor = accentColor;
        }
        // Falls back to primary when the toolbar theme does not resolve.
        secondaryColor = primaryColor;

        // The toolbar colour and primary together give the secondary tint through
        // ThemeUtils.getSecondaryColor.
        int effectTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (effectTheme != 0) {
            int toolbarColor = ThemeUtils.getThemeColor(this, effectTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarColor, primaryColor);
        }

        // The views are cast to ImageView and TextView only to tint them; their identity does not
        // matter here.
        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView;
        titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        titleView = (TextView)findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // This base tint is overwritten by showShuffleMode and showRepeatMode once the modes are
        // known.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        titleView = (TextView)findViewById(R.id.time_total);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
    }

    /**
     * Called by the base class with colours taken from the toolbar image; -1 means a colour is
     * missing.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        // Paints the controls bar with the toolbar background so the two match.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        // An accent of -1 makes applyAccentColor derive colours from the theme again.
        applyAccentColor(accentColor);
    }

    /**
     * Loads the content ad again after the base class's delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Pause and stop send the service's own action intents. Play hands over the list with its
     * current index. Previous and next go through the service only when it plays this list,
     * otherwise they move the list's own index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Pause and stop go through startService with the action names the service supplies,
            // so the service handles them as commands.
            case R.id.pause:
                if (null != audioService) {
                    Intent controlIntent;
                    controlIntent
                            = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(controlIntent);
                }
                break;
            case R.id.stop:
                if (null != audioService) {
                    Intent controlIntent;
                    controlIntent
                            = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(controlIntent);
                }
                break;
            // The playlist is given to the service before the intent, so TRACK_INDEX refers to
            // this list; a null playlist sends index 0.
            case R.id.play:
                if (null != audioService) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent controlIntent;
                    controlIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int track;
                    track = (currentPlaylist    != null)
                            ? currentPlaylist.getCurrentIndex()
                            : 0;
                    controlIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX",
                            track);
                    controlIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                    startService(controlIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent controlIntent;
                    controlIntent
                            = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(controlIntent);
                }
                else if (currentPlaylist != null) {
                    // Nothing is playing from this list, so only the highlighted row moves and
                    // playback does not start.
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent controlIntent;
                    controlIntent
                            = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(controlIntent);
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Any order other than SEQUENTIAL counts as shuffle on, so the next tap turns it off.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            // For example, a tap in OFF switches to ONE_TRACK and shows the repeating_current_song
            // toast.
            case R.id.indicator_repeat:
                // Cycles through three modes: Off, One, All
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Puts an empty playlist shell with path, modes and id into the manager's static slot, then
     * asks the manager to fill it from the four resource arrays and save the result. Starts the
     * refresh spinner; the answer arrives as PLAYLIST_EXPANDED or an ERROR carrying
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Start a service to expand the playlist.
        Intent playlistExpand = new Intent("com.mivorio.dev62321.app247539.Audio25671.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio25671_PlaylistManager.class);

        // The shell carries the same path, modes and id as a list built in onCreate, so both kinds
        // of list match each other.
        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio25671/playlist_247539_62321_25671";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode(); // same as player uses
        expander.repeatMode = getRepeatMode(); // same as player uses
        expander.id = getClass().getName();
        Audio25671_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistExpand.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio25671_track_files);
        playlistExpand.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio25671_track_titles);
        playlistExpand.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio25671_track_descriptions);
        playlistExpand.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio25671_track_types);
        playlistExpand.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME",
                "Audio25671_playlist.json");
        // The manager saves the expanded list to the same JSON file loadPlaylist reads, so the
        // next start can load it.
        playlistExpand.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistExpand);
        // Started after the service request; if the menu is not built yet, the spinner is deferred
        // until onCreateOptionsMenu.
        startRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service unless bound or already requested, binds the cache service unless
     * bound, and registers the four receivers only when their fields are null. onStop nulls them,
     * so each start registers them once. It ends by refreshing the controls, which stay idle until
     * the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Connect to the service.

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops repeat binds while a connection is pending; onStop resets both
        // flags.
        if (serviceBound || bindRequested) {
            // Don't do this again until we've unbound
        }
        else {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev62321.app247539.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then delivers it.
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // Only cacheBound guards this bind, and it becomes true only once the connection arrives.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through the local broadcast manager, so they hear only broadcasts from this
        // app's process.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev62321.app247539.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(
                    "com.mivorio.dev62321.app247539.Audio25671.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev62321.app247539.Audio25671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev62321.app247539.Audio25671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev62321.app247539.Audio25671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev62321.app247539.Audio25671.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet, in which case this shows the idle controls until
        // onServiceConnected refreshes them.
        refreshPlayerUi();
    }

    /**
     * Adds entries only for a valid position, using the position as each item id so
     * onContextItemSelected can read the track index back. The ringtone entry also needs
     * telephony. The cache service passed to addCacheItems may still be null before binding.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position)) {
            AudioItem item;
            item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; the other entries are added
                // even if it is null.
                menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE_GROUP_ID, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_GROUP_ID, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_GROUP_ID, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_GROUP_ID, position, 0,
                        R.string.audio_context_menu_share);
            }

            // The position is given again so any entries added there carry the same track index.
            PlaylistAdapter.addCacheItems(menu, position, currentPlaylist.getItem(position), audioCacheService);
        }
    }

    /**
     * Maps a RingtoneManager type to its label, and throws IllegalArgumentException for any other
     * value.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * The item id holds the track position set when the menu was built, and -1 goes to the base
     * class. The group id picks the action, and unknown groups also go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // For example, a share entry on row 7 carries item id 7 and group
        // CONTEXT_MENU_SHARE_GROUP_ID.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_PLAY_FILE_GROUP_ID:
            case CONTEXT_MENU_PLAY_STREAM_GROUP_ID:
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE_GROUP_ID:
            {
                boolean ok;
                // Pause applies only when this playlist is in the service and the chosen row is
                // its current track.
                ok = audioService != null
                        && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(index);
                if (ok) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent controlIntent;
                    controlIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(controlIntent);
                }
            }
            break;
            case CONTEXT_MENU_STOP_GROUP_ID:
            {
                boolean ok;
                ok = audioService != null
                        && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(index);
                if (ok) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent controlIntent;
                    controlIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(controlIntent);
                }
            }
            break;
            case CONTEXT_MENU_SEEK_TO_START_GROUP_ID:
            {
                // For the service's current track, the playback position is set to 0 and the saved
                // progress reset; for any other row only the saved progress in the cache service
                // is reset. The rows are redrawn when either happens.
                if ((audioService != null) && (currentPlaylist != null)) {
                    boolean changed = false;
                    if (currentPlaylist.matches(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(currentPlaylist.getItemUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        // Other rows just get their saved progress reset, so they start from 0
                        // when played.
                        audioCacheService.setItemProgress(currentPlaylist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        // Put the play/pause button into the correct state.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case CONTEXT_MENU_DELETE_DOWNLOAD_GROUP_ID:
            {
                // A bound cache service deletes directly; otherwise a DELETE intent starts the
                // cache service to do it.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else {
                            Intent intent
                                    = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            case CONTEXT_MENU_SET_RINGTONE_GROUP_ID:
                // Write settings permission is checked first, then setSoundType checks storage
                // permission; each missing grant interrupts the flow and resumes it from its
                // result callback.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundType(CONTEXT_MENU_SET_RINGTONE_GROUP_ID, index);
                    }
                    else {
                        requestWriteSettings(CONTEXT_MENU_SET_RINGTONE_GROUP_ID, index);
                    }
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_GROUP_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundType(CONTEXT_MENU_SET_NOTIFICATION_GROUP_ID, index);
                    }
                    else {
                        requestWriteSettings(CONTEXT_MENU_SET_NOTIFICATION_GROUP_ID, index);
                    }
                }
                break;
            case CONTEXT_MENU_SET_ALARM_GROUP_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundType(CONTEXT_MENU_SET_ALARM_GROUP_ID, index);
                    }
                    else {
                        requestWriteSettings(CONTEXT_MENU_SET_ALARM_GROUP_ID, index);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE_GROUP_ID:
                if (!shareEnabled) {
                    break;
                }

                // Errors and the send intent are collected first, so either a toast or the share
                // sheet appears, never both.
                int errorMessage = 0;
                Intent sendIntent = null;
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        String text = describeTrack(audioItem);
                        // describeTrack wraps its text in the listening_to string, so this
                        // fallback only covers an empty result from that format.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    AppColors.getAppName(this, themeColor));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        errorMessage = R.string.error_could_not_get_selected_item;
                    }
                }
                else {
                    errorMessage = R.string.error_no_playlist;
                }
                if (errorMessage != 0) {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;
            case CONTEXT_MENU_TRACK_INFO_GROUP_ID:
            {
                // The item is stored before showDialog, because onPrepareDialog for the loading
                // dialog reads pendingTrackItem to start the lookup.
                if (currentPlaylist != null) {
                    AudioItem audioItem;
                    audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
            }
            break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID:
            {
                if (currentPlaylist != null) {
                    AudioItem audioItem;
                    audioItem = currentPlaylist.getItem(index);
                    // Only cacheable, non-live items can be downloaded and played.
                    if ((audioItem != null)
                            && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        int id;
                        // A fresh request code per PendingIntent keeps distinct intents from being
                        // matched to an existing PendingIntent, since extras do not count when
                        // PendingIntents are compared.
                        id =  IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String name = audioItem.title;
                        Intent directIntent;
                        // The play intent names the track index, the playlist id and the manager's
                        // action prefix, so the service can act on this playlist when the download
                        // finishes.
                        directIntent = new Intent("com.mivorio.dev62321.app247539.audio.action.PLAY",
                                null, this, AudioService.class);
                        directIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX",
                                index);
                        directIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            directIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        directIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio25671_PlaylistManager.getActionPrefix());
                        if (name != null
                                && ! name.isEmpty()) {
                            directIntent.putExtra("com.mivorio.dev62321.app247539.extra.TITLE", name);
                        }

                        Intent playlistLoadIntent;
                        // The load intent travels inside the play intent as its own PendingIntent,
                        // with its own request code.
                        playlistLoadIntent = Audio25671_PlaylistManager.createLoadIntent(this,
                                "Audio25671_playlist.json");
                        directIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent audioIntent = PendingIntent.getService(this,
                                id, directIntent, 0);

                        if (audioIntent != null) {
                            // A bound cache service starts the download directly with auto-play;
                            // otherwise the same request goes as a DOWNLOAD intent with the
                            // PendingIntent in its extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        audioItem.uri,
                                        false,
                                        true, /* autoPlay */
                                        audioIntent);
                            }
                            else {
                                Intent intent
                                        = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY_INTENT",
                                        audioIntent);
                                startService(intent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string
                                            .error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case CONTEXT_MENU_DOWNLOAD_GROUP_ID:
            {
                // Plain download without auto-play, under the same cacheable, non-live rule.
                if (currentPlaylist != null) {
                    AudioItem audioItem;
                    audioItem = currentPlaylist.getItem(index);
                    if ((audioItem != null)
                            && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent
                                    = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:
            {
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if ((currentPlaylist != null) && (audioCacheService != null)) {
                    AudioItem audioItem;
                    audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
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
     * Row taps play the tapped track; negative positions such as NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int which) {
        if (which < 0) {
            return;
        }
        playTrack(which);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the list's current index, then checks the row's item exists through the adapter. With
     * the service present it hands over the list, sends a play intent for that index and refreshes
     * the controls. If the service is not bound it binds with the same intent and leaves the
     * refresh to the connection callback.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            // Moved even when nothing plays afterwards, so the highlighted row follows the tap.
            currentPlaylist.setCurrentIndex(index);
        }
        AudioItem item = null;

        // The current index identifies our target track
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // No adapter or no item at that index means nothing is played.
        if (null != adapter) {
            item = (AudioItem)adapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent controlIntent;
            controlIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            controlIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", index);
            startService(controlIntent);
            // Cleared so the next title update looks the view up again.
            titleView = null;
            // Playing can race ahead of the binding; binding here lets onServiceConnected refresh
            // the controls once it arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(controlIntent, playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Initial play may be delayed. So reset UI now.
            refreshPlayerUi();
        }
    }

    /**
     * Forces the share item into the action bar with its icon, or removes it. Keeps the refresh
     * item only when needRefreshAction is set, starting any deferred spinner now that the item
     * exists, and otherwise removes it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Inflation replaces any earlier refreshItem reference with the new menu's item below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // A list that cannot be expanded has nothing to refresh, so the item is removed and
        // refreshItem set to null.
        if (this.needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the scroll state before expanding. Repeat entries need a playlist. Share
     * builds text from the service's now-playing item, or else from the list's current item. Items
     * left unhandled, including the shuffle entries, go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        boolean handled = false;
        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saved first so refreshPlaylistView can restore the scroll row after the expanded
                // list arrives.
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder order;
                order = Playlist.PlaybackOrder.SHUFFLE;
                // No toast is passed; handled stays false, so the base class also sees this item.
                setPlaybackOrder(order, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder order;
                order = Playlist.PlaybackOrder.SEQUENTIAL;
                setPlaybackOrder(order, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Without a playlist the item is not handled here and goes to the base class.
                if (null != currentPlaylist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (null != currentPlaylist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (null != currentPlaylist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent controlIntent;
                    controlIntent
                            = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(controlIntent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                // A track in the service wins over the list's current item, even if that track
                // belongs to another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null && playingTitle.length() > 0 &&
                            !playingTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, playingTitle);
                    }
                    // Remote items add their uri; for example "Song" playing from a remote uri
                    // gives the listening_to text, a space, then the uri.
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote())
                    {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + playingItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // The list's current item is described with album, artist and year through
                    // describeTrack.
                    AudioItem currentItem = currentPlaylist.getCurrentItem();
                    text = describeTrack(currentItem);
                }
                // Falls back to the app name when nothing gave text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppColors.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the order on this list, shuffling it if needed, and on the service's list. Saves the
     * order under "PLAYLIST_MODE" and shows a toast when text is given.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder shuffle, String notifyUser) {
        Playlist serviceList;
        serviceList = null;
        // Shuffling happens at once, so the list order changes as soon as the mode is switched on.
        if (null != currentPlaylist) {
            currentPlaylist.playbackOrder = shuffle;
            /* If it becomes random, shuffle now */
            if (shuffle == Playlist.PlaybackOrder.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        if (null != audioService) {
            serviceList = audioService.getPlaylist();
        }
        // The service list gets the same mode even when it belongs to another playlist.
        if (null != serviceList) {
            serviceList.playbackOrder = shuffle;
            /* If it becomes random, shuffle the service's list */
            if (shuffle == Playlist.PlaybackOrder.SHUFFLE) {
                boolean ok;
                // Reshuffling is skipped when hasSameOrder reports the service list already has
                // the local list's order, as with a shared instance shuffled just above.
                ok = currentPlaylist == null
                        || ! serviceList.hasSameOrder(currentPlaylist);
                if (ok) {
                    serviceList.shuffle();
                }
            }
        }

        // Show the new state
        showShuffleMode(shuffle);

        SharedPreferences prefs;
        // commit writes synchronously, so getShuffleMode reads the new value at once.
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if ((notifyUser != null)
                && (notifyUser.length() > 0)) {
            showToast(notifyUser);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other value set
     * the shuffle icon and tint it secondary.
     */
    private void showShuffleMode(Playlist.PlaybackOrder shuffle) {
        ImageButton button;
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The drawable is not replaced in this case, so it stays the shuffle icon set
                // earlier or by the layout.
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the list and the icon, saves it under "REPEAT_MODE", and
     * shows a toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String notifyUser) {
        // The service receives the mode even when it plays another playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (null != currentPlaylist) {
            currentPlaylist.repeatMode = repeat;
        }
        showRepeatMode(repeat);

        SharedPreferences prefs;
        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((notifyUser != null)
                && (notifyUser.length() > 0)) {
            showToast(notifyUser);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon, and the other modes the plain repeat icon. ALL_TRACKS
     * and ONE_TRACK are tinted primary, OFF and unknown modes secondary.
     */
    private void showRepeatMode(Playlist.RepeatMode repeat) {
        ImageView view;
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeat) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    // This call sets the filter again with SRC_IN, so the primaryColor tint is the
                    // one that remains.
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so quick mode changes update the shown text instead of queueing separate
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText == null) {
            return;
        }
        if (toastText.length() > 0) {
            // The initial empty text is replaced before the toast is shown.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Saves the scroll row and current track whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int which;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any order other than SEQUENTIAL checks the "on" entry.
                which = getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = subMenu.findItem(which);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Repeat OFF and unknown modes check the off entry.
                which = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        which = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        which = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(which);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves what onCreate restores under the same keys; the pending item is saved only when
     * present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read into a local first, so the null check and the put use the same value.
        final AudioItem getting = pendingTrackItem;
        if (getting != null) {
            outState.putParcelable("GettingTrackInfo", getting);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise the key is
        // not written and onCreate reads 0.
        if (showingTrackInfo
                && (trackInfoView != null)) {
            View scrollView;
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returning from the write-settings screen: if the grant now holds and a request is pending,
     * setSoundType continues, checking storage permission next. Otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Checks the permission again instead of the result code, because that screen does
                // not report the grant through its result.
                if (canWriteSettings()) {
                    if ((permissionRequest != -1)
                            && (permissionTrack != -1)) {
                        setSoundType(permissionRequest, permissionTrack);
                    }
                }
                else {
                    // Clears the pending request so a later callback cannot act on it.
                    permissionRequest = -1;
                    permissionTrack = -1;
                }
                break;
        }
        // Every request code, including REQUEST_WRITE_SETTINGS, also reaches the base class.
        super.onActivityResult(requestCode, result, data);
    }

    /**
     * The request code is the group id passed by setSoundType, so each case maps to its
     * RingtoneManager type and uses the stored track. For example, code 3 granted with
     * permissionTrack 5 calls startSetRingtone(5, TYPE_ALARM).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE_GROUP_ID: {
                // An empty grantResults, as when the request is interrupted, counts as a refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_SET_NOTIFICATION_GROUP_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_SET_ALARM_GROUP_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every outcome, including codes handled by the base class.
        permissionRequest = -1;
        permissionTrack = -1;
    }

    /**
     * Marks that a configuration change is recreating the activity; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any lookup, stops blinking and drops the service reference before the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {
        // Cancelling with true may interrupt the task's background thread.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Stopped so the blinker does not keep running after the activity is gone.
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * For an expandable list: refreshes the ads, then re-expands when the manager's status is
     * EXPANDED or reloads with a one-day limit (86,400,000 ms) when it is SAVED. Other statuses
     * leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status;
            status = Audio25671_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(/* refresh in background once a day */ 24*60*60*1000);
            }
        }
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] activityClassesArray = getResources().getStringArray(R.array.activity_000_classes);
        return activityClassesArray;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the key "material".
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio25671_activity_title);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. Then it cancels
     * the cache sync, unbinds both services, unregisters the four receivers, drops cached views
     * and collapses the spinner, undoing what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is busy, so a save does not overlap its own save or expansion.
        if (playlistExpandable) {
            if (! Audio25671_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling stops the loop after its current item, since it checks isCancelled each pass.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing bindRequested lets the next onStart bind the audio service again.
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
            // Note that we bind anew when we start
        }
        // The next onStart binds the cache service again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver field is set to null so onStart registers a new one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on next use.
        titleView = null;
        seekBar = null;
        // Also clears a deferred spinner request.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Walks the playlist on a background thread, reconciling each cached item's flags and state
     * with files on disk and with the service's playback state. The activity field must be set
     * before execute, as syncCache does. onPostExecute redraws the rows on the main thread if
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; the loop reads its fields
         * directly from the background thread.
         */
        Audio25671 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache entry is changed, so onPostExecute redraws only when needed.
            boolean modified = false;
            if ((activity.currentPlaylist != null)
                    && (activity.audioCacheService != null)) {
                // Both policies are read once per pass, so all items in a pass use the same
                // settings.
                boolean cachingOn;
                cachingOn = CachePolicy.isCachingEnabled();
                boolean cacheQueueOn;
                cacheQueueOn = CachePolicy.isAutoDownloadEnabled();

                // With the service present, playback states are reconciled too; without it, only
                // the file checks run.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist;
                    playingThisPlaylist = activity.currentPlaylist.matches(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another playlist, AudioItem.empty() stands in, so no
                    // row counts as the current one.
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    int i;
                    int count = activity.currentPlaylist.size();

                    // isCancelled is checked before each item, so onStop can end a long walk
                    // early.
                    for (i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item;
                        item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        boolean ourItem;
                        // Marks the row that is the service's current track, used below to keep or
                        // reset its playing state.
                        ourItem = item.matches(currentItem);

                        // Only items the cache service reports as downloaded are checked.
                        if (activity.audioCacheService.isItemDownloaded(filename)) {
                            CacheItem cacheItem;
                            cacheItem = activity.audioCacheService.getCacheItem(filename);
                            // A cached flag stays only when caching is on, the entry has a file
                            // name and the file exists; otherwise the flag is cleared.
                            if (cacheItem.cached) {
                                // Optional cached item
                                boolean ok;
                                ok = cachingOn
                                        && (activity.audioCacheService != null)
                                        && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
                                        && (new File(activity.audioCacheService.getItemPath
                                        (filename)).exists());
                                if (!ok) {
                                    activity.audioCacheService.setItemFlag(filename, false);
                                    modified = true;
                                }
                            }
                            else {
                                // A downloaded item without the flag gets it when the file is
                                // present and caching is on; otherwise it is reset to NONE so it
                                // can be requested again.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok;
                                    ok = cachingOn
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getItemPath
                                            (filename)).exists());
                                    if (ok) {
                                        // caching is on and the file is there
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    }
                                    else {
                                        // Reset the item so it can be requested again
                                        activity.audioCacheService.setItemStatus(filename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }

                            // Start queued downloads
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items start downloading; cacheable,
                            // non-live items only.
                            if (cacheQueueOn
                                    && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable()
                                        && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (
                                    (state == CacheItem.CacheState.PLAYING)
                                    ||
                                            (state == CacheItem.CacheState.STREAMING)) {
                                // Items marked as playing that are not the current track are stopped.
                                boolean ok;
                                // Only the current track of this playlist may keep a PLAYING or
                                // STREAMING state; any other is set to STOPPED.
                                ok = playingThisPlaylist && ourItem;
                                if (!ok) {
                                    activity.audioCacheService.setItemStatus(filename,
                                            CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The current track gets STREAMING or PLAYING while the service plays, or
                        // PAUSED while paused, and nothing otherwise. Each pass during playback
                        // counts as a change, so the rows redraw.
                        if (playingThisPlaylist
                                && ourItem) {
                            CacheItem.CacheState status;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                                activity.audioCacheService.setItemStatus(filename, status);
                                modified = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                                activity.audioCacheService.setItemStatus(filename, status);
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only check the cached files
                    int i;
                    // The same file checks as the branch above, without the queued-download and
                    // playback-state steps.
                    int count = activity.currentPlaylist.size();
                    for (i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item;
                        item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        if (activity.audioCacheService.isItemDownloaded(filename)) {
                            CacheItem cacheItem;
                            cacheItem = activity.audioCacheService.getCacheItem(filename);
                            if (cacheItem.cached) {
                                // Optional cached item
                                boolean ok = cachingOn
                                        && (activity.audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(activity.audioCacheService.getItemPath(
                                        filename)).exists());
                                if (!ok) {
                                    activity.audioCacheService.setItemFlag(filename, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean ok = cachingOn
                                        && (activity.audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(activity.audioCacheService.getItemPath(
                                        filename)).exists());
                                if (ok) {
                                    // caching is on and the file is there
                                    activity.audioCacheService.setItemFlag(filename, true);
                                }
                                else {
                                    // Reset the item so it can be requested again
                                    activity.audioCacheService.setItemStatus(filename,
                                            CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so it fits the raw AsyncTask's Object result.
            return new Boolean(modified);
        }

        /**
         * Nothing to undo on cancel: cache changes already made stay, and the rows are not
         * redrawn.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground returns.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean modified = (Boolean)result;
            // Skipped after a cancel, for instance when onStop ran while the walk finished.
            if (!isCancelled()) {
                if (modified
                        && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter;
                    adapter = activity.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // The cache's flags follow the files on disk once the screen holds both its playlist and its
    // cache service.
    private void syncCache() {
        // Needs both a playlist and the cache service; the connection and playlist broadcasts each
        // call it, so whichever arrives second starts the sync.
        if ((currentPlaylist != null) && (audioCacheService != null)) {
            // A new task each call; the field refers to the newest task, which onStop cancels.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
}
