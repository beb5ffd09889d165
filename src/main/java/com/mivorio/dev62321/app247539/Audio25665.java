/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloaded copies of each track. The playlist is either built at
 * once from resource arrays in onCreate or requested from Audio25665_PlaylistManager, which
 * answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist, a service
 * hand-over and a cache sync. onStart binds both services and registers four local receivers, and
 * onStop saves, cancels the sync task, unbinds and unregisters, so broadcasts only update the
 * screen between those two calls. Most UI updates first check isPlayingCurrentPlaylist, so
 * playback of another screen's list leaves these controls idle. Context menu actions lead to track
 * info dialogs, cache downloads, and a permission chain (write settings, then storage) that ends
 * in setRingtone.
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
 * The main activity for showing a list of Audio files and allowing playback
 */
public class Audio25665 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugLogging = true;

    // Pending permission request (1 ringtone, 2 notification, 3 alarm) and the track it is for
    private int permissionRequestType = -1;
    /**
     * Both fields go back to -1 once a request finishes, is declined or is cancelled.
     * onActivityResult only resumes the chain while both differ from -1, so -1 is the "nothing
     * pending" marker.
     */
    private int permissionRequestTrack = -1;

    /**
     * Receives the player's local broadcasts (registered in onStart) and mirrors them onto the
     * seek bar, time texts, title and play/pause buttons. Every broadcast is dropped unless the
     * service is playing this screen's playlist, so another list's playback cannot overwrite these
     * controls. Before the service connects, isPlayingCurrentPlaylist is false and nothing is
     * applied.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Early exit also covers an unbound service, because isPlayingCurrentPlaylist returns
            // false while audioService is null.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.STATE");
                intent.getIntExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);

                // The state extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        // onStop clears seekBar, so a Stopped broadcast after a restart has to
                        // look the view up again before resetting it to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked after a stop, unless it already shows the no-track
                        // string, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused track makes the current time flash; Playing, Preparing and
                        // Stopped all stop the flashing again.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi reads the duration, position and title from the
                        // service again and reposts progressUpdater, so the seek bar starts moving
                        // once playback begins.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Preparing:
                        // While preparing, the play/pause buttons already show the playing layout
                        // and the progress is reset, so the previous track's position does not
                        // linger until the first position update.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so each row can show the new playing or
                // paused state; recyclerView is assumed to be set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts only move the seek bar when it is already known; unlike the
                // Stopped case, no lookup is done here.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev62321.app247539.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. If the player is stopped and
                // the title shows something other than no-track, the new text is replaced by an
                // empty string, matching the blank title left by the Stopped case; for example a
                // late text broadcast after a stop keeps the line blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                // Set the text
                setTrackTitle(text);
            } else if ("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev62321.app247539.broadcast.ERROR".equals(action)) {
                // The error message takes the place of the track title until a later broadcast
                // writes the title again.
                String error = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and with the player's state, returning a Boolean that tells onPostExecute whether the list
     * must be redrawn. A new task is made for each syncCache call, and the activity field must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by syncCache before execute; the background thread reads the playlist and both
         * services through it.
         */
        Audio25665 activity;

        /**
         * Brings the cache entries of the playlist in line with the files on disk and the player state.
         *
         * @param params The parameters of the task.
         * @return whether any cache entry changed
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Set by any flag or status change below; only a true result makes onPostExecute
            // redraw the list.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                int count;
                // With caching disabled (keepLatest false), each cached flag is cleared and each
                // DOWNLOADED entry is reset to NONE, whether or not its file still exists.
                boolean keepLatest = CachePolicy.isCachingEnabled();
                boolean keepSaved = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // playerItem holds the service's current item only while the service plays
                    // this playlist; otherwise AudioItem.empty() is compared against each row
                    // instead, and the isCurrent checks further down also exclude those rows.
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem playerItem;
                    if (isCurrent) {
                        playerItem = activity.audioService.getCurrentItem();
                    } else {
                        playerItem = AudioItem.empty();
                    }

                    count = activity.playlist.size();

                    // See if any are now missing the cache file or local file, or are now cached
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            boolean isPlayerItem = item.matches(playerItem);
                            String filename = item.uri;

                            // Clean up non-existent cache files for this URI
                            if (activity.audioCacheService.isItemDownloaded(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                // A cached entry loses its flag when caching is off, its file name
                                // is null or empty, or no file exists at getItemPath.
                                if (cacheItem.cached) {
                                    if (!keepLatest || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getItemPath(filename)).exists()) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Latest cache item was downloaded - make sure it's still there
                                    if (!keepLatest || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getItemPath(filename)).exists()) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    }
                                    changed = true;
                                }

                                // Clean up any states that may have been left hanging
                                CacheItem.CacheState state = cacheItem.state;
                                // Entries left QUEUED are downloaded again when auto-download is
                                // on, but only for cacheable items that are not live streams.
                                if (keepSaved && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isPlayerItem)) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets its status from the player:
                            // STREAMING or PLAYING while playing (chosen by isStreaming), PAUSED
                            // while paused, and no change otherwise. While a track plays, each
                            // pass marks the list changed, so each sync redraws the list.
                            if (isCurrent && isPlayerItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service bound, so only check that the cached files still exist
                    count = activity.playlist.size();

                    // See if any are now missing the cache file or local file, or are now cached
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        // Same file checks as the bound branch; QUEUED, PLAYING and STREAMING
                        // states are left untouched because there is no player to compare them
                        // with.
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;

                            // Clean up non-existent cache files for this URI
                            if (activity.audioCacheService.isItemDownloaded(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    if (!keepLatest || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getItemPath(filename)).exists()) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Latest cache item was downloaded - make sure it's still there
                                    if (!keepLatest || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.audioCacheService.getItemPath(filename)).exists()) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Always returns a Boolean, so the unboxing cast in onPostExecute does not meet null.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         */
        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread; a cancelled task or an unchanged result skips the redraw.
            boolean listChanged = (Boolean) result;
            if (!isCancelled() && listChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    } // CacheSyncTask

    /**
     * When the cache service broadcasts BROADCAST_LOADED, a new sync runs so entries loaded after
     * the service was bound are reconciled against the playlist.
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
     * Stays -1 until onCreate resolves it; the share texts use it to fall back to the app name.
     */
    int appNameResId = -1;

    /**
     * Receives the playlist manager's answers to the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylist, expandPlaylist and savePlaylistToService, installing a new playlist or
     * stopping the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev62321.app247539.Audio25665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                Playlist playlist = null;
                // Computed against the old playlist, before it is replaced: true when the service
                // is bound and either has no playlist or holds one matching this screen's list. An
                // unbound service gives false, so the audioService calls guarded by isCurrent
                // below never see null.
                boolean isCurrent = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio25665.this.playlist)));
                // The saved repeat and shuffle modes are read first and laid onto the loaded
                // playlist, so the user's last choice wins over whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getSavedShuffleMode();

                playlist = Audio25665_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio25665.this.playlist = playlist;
                    Audio25665.this.playlist.repeatMode = repeatMode;
                    Audio25665.this.playlist.playbackOrder = shuffleMode;

                    // The service receives the list first, so its current track index can be
                    // carried over, then the adapter shows it and the cache entries are reconciled
                    // for the new items.
                    syncPlaylistWithService(Audio25665.this.playlist);
                    refreshPlaylistView();
                    syncCache();

                    // Update the shuffle and repeat icons
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Only the LOADED path saves straight away; the EXPANDED path does not, since
                    // the expand request already asks the manager to save after expanding.
                    savePlaylistToService();

                    // Hands the list to the service again even when syncPlaylistWithService
                    // returned early because the service's list no longer matched, so a screen
                    // that was current stays current.
                    if (isCurrent) {
                        audioService.setPlaylist(Audio25665.this.playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A paused track of this list makes the time text flash again, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev62321.app247539.Audio25665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no playlist was loaded, the list is rebuilt by
                // expansion, whose answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev62321.app247539.Audio25665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that it does not save, does not refresh the
                // controls, and stops the refresh spinner even when the manager has no playlist.
                Playlist playlist = null;
                boolean isCurrent = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(Audio25665.this.playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getSavedShuffleMode();

                playlist = Audio25665_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio25665.this.playlist = playlist;
                    Audio25665.this.playlist.repeatMode = repeatMode;
                    Audio25665.this.playlist.playbackOrder = shuffleMode;

                    syncPlaylistWithService(Audio25665.this.playlist);
                    refreshPlaylistView();
                    syncCache();

                    // Update the shuffle and repeat icons
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (isCurrent) {
                        audioService.setPlaylist(Audio25665.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev62321.app247539.Audio25665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev62321.app247539.Audio25665.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has a
                // visible effect, stopping the spinner that expandPlaylist started.
                String statusStr = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stores the ringtone kind and track so the asynchronous permission answer can finish the job;
     * the kind (1 ringtone, 2 notification, 3 alarm) is also the permission request code, which is
     * how onRequestPermissionsResult maps the answer back. With the permission already granted,
     * the ringtone is set at once.
     */
    private void requestStoragePermission(int type, int track) {
        permissionRequestType = type;
        permissionRequestTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog comes first and
            // the real request is only made after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // showConfirmDialog passes the same listener for both buttons, so the
                        // button id tells them apart; any answer other than OK drops the pending
                        // request.
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio25665.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                return;
                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                return;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            // Maps the kind to the RingtoneManager type; any other value sets nothing but still
            // clears the pending request below.
            switch (type) {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    // Tell the playlist to load from local file
    private void loadPlaylist(long maxAgeMillis) {
        // Starts the playlist manager with the LOAD action, the JSON file name and the maximum
        // age; the answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio25665.PlaylistManager.action.LOAD",
                null, this, Audio25665_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25665_playlist.json");
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list of tracks we're managing
     */
    private Playlist playlist;
    private PlaylistLoadTask playlistLoadTask;

    // Cache manager service
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected until onStop unbinds; onStart binds the cache service only
     * while it is false.
     */
    private boolean cacheBound;
    /**
     * On connection the service is taken from the binder's reference, a cache file is selected,
     * another is merged and deleted, and then syncCache runs; syncCache does nothing while
     * audioCacheService is null, so it must come after the assignment.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            ServiceBinder binder = (ServiceBinder) iBinder;
            // The cast expects the binder to be a ServiceBinder whose reference holds an
            // AudioCacheService.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio25665_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag and the load task are cleared; the audioCacheService reference
            // stays as it was.
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Used for syncing the cache with the playlist
     */
    private CacheSyncTask cacheSyncTask;

    // The cache's flags follow the files on disk once the screen holds both its playlist and its
    // cache service.
    private void syncCache() {
        // Needs both the playlist and the cache service, which arrive in either order (cache
        // connection, cache LOADED broadcast, playlist broadcasts); each of those callers runs a
        // sync, so the last one to arrive does the real work.
        if (playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Used for showing track info
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3; it is saved in the bundle so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Restored from saved state; a live stream whose URI equals this value skips the metadata
     * request and shows its info with an empty result.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list the playlist manager must expand; it decides
     * between loading and building in onCreate, saving in onStop, and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the playlist and the service are ready, then the flag
     * is cleared.
     */
    private boolean autoPlayPending;
    private boolean resumedFromRetain;

    /**
     * Type of player to use
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused so quick successive messages replace each other instead of
     * queueing.
     */
    private Toast toast = null;

    // Colors for the music controls and for indicators that are switched off
    private int normalColor = 0xDFFFFFFF;
    /**
     * Both start equal; applyThemeColors recalculates them from the toolbar theme.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Background color for the music controls.
     */
    private int toolbarColor;

    // Status line text
    private String statusText;

    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second bind is not requested before the
     * connection arrives; both flags are reset in onStop.
     */
    private boolean serviceBindingStarted = false;

    // Enabled options for menus
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    // Show the share action in the toolbar
    private boolean shareMenuVisible = true;

    /**
     * True while dialog 2 is meant to show; cleared by its OK button or by cancelling, and it
     * makes onCreate ask for a playlist no older than 0 milliseconds.
     */
    boolean showingTrackInfo;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists before
     * the menu is first built.
     */
    private boolean needRefreshAction;

    // Controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // RecyclerView and its LayoutManager
    protected RecyclerView recyclerView;
    /**
     * Used to restore the saved scroll position in refreshPlaylistView and to read the first
     * visible row in savePlaylistState.
     */
    protected LinearLayoutManager layoutManager;

    // Menu items
    private MenuItem refreshMenuItem;
    /**
     * True while a spinner is owed to a refresh menu item that does not exist yet;
     * onCreateOptionsMenu starts it and clears the flag.
     */
    private boolean progressRunning;

    // Properties for timer to flash the time text
    private boolean blinkVisible = false;

    // AudioService reference
    private AudioService audioService;

    // Broadcast Receiver to handle updates from the Audio Service
    private AudioServiceReceiver audioServiceReceiver;

    // Broadcast Receiver to handle updates from the Set Ringtone Service
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // Broadcast Receiver for the playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All four receivers go through this manager, so only broadcasts sent inside this process
     * reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Used to post UI work from the track info callbacks
    private final Handler handler = new Handler();

    // Connection to the service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Start blinking if the current playlist is paused
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // Service does not have a playlist yet. Tell it to use OUR playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {

                    // Service already has a playlist; adopt it if it is the same one
                    if (playlist.matches(serviceList)) {
                        // Adopting the service's object keeps its current index and state, and
                        // giving it to the adapter makes each row follow the service's changes.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Give the adapter the service's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // autoPlayTrack (from the launching intent) wins over autoPlayPending; each is
                // used once and reset. Both wait for a playlist, and refreshPlaylistView handles
                // them if the playlist arrives after the service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat icons
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    // Keep track of where we should autoPlay the track.
    private int autoPlayTrack = -1;

    private int initialRotation = -1;

    /**
     * Shows the track info dialog for the given item, using the stream metadata if there is any.
     *
     * @param audioItem      item to show the info for
     * @param metadataResult stream metadata, or the empty result
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 metadataResult) {

        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Build the shoutcast metadata string.
                    String systemNewline = System.getProperty("line.separator");
                    // The empty result is recognised by reference against TrackInfo2.empty(), so
                    // only that very object or null skip the metadata section.
                    if (metadataResult == null || metadataResult == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        trackInfoTitle = metadataResult.getSongTitle().length() > 0 ?
                                audioItem.title + systemNewline + systemNewline + metadataResult.getSongTitle() : audioItem.title;

                        trackInfoShoutcast = getString(metadataResult.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + systemNewline + getString(R.string.metadata_current_listeners, metadataResult.currentListeners, metadataResult.uniqueListeners)
                                + systemNewline + getString(R.string.metadata_peak_listeners, metadataResult.peakListeners)
                                + systemNewline + getString(R.string.metadata_max_listeners, metadataResult.maxListeners)
                                + systemNewline + getString(R.string.metadata_bitrate, metadataResult.bitrate);
                    }

                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog only fills
                    // the view while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    // The track info helpers (Audio25665$16 to $18) are classes of their own and reach the
    // activity through these.
    static void showTrackInfo(Audio25665 activity, AudioItem audioItem, TrackInfo2 metadataResult) {
        activity.showTrackInfo(audioItem, metadataResult);
    }

    static void clearTrackInfo(Audio25665 activity) {
        // Forgets the running task and its item without touching any dialog.
        activity.trackInfoLoader = null;
        activity.pendingTrackItem = null;
    }

    // A new track's info opens scrolled to the top.
    static void refreshTrackInfoView(Audio25665 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void stopBlinking(Audio25665 activity) {
        activity.stopBlinking();
    }

    /**
     * Show a confirm dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Turn blinking for the timer display on or off.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Repeatedly updates the progress bar while the player is playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * If the service is not playing the current playlist, then reset
     * the GUI to show that nothing is playing
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set the text
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Initialize progress text
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

                    // Activate the progressUpdater
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // The flag is true only for user drags, so the setProgress calls from the
                        // updater and the broadcasts never seek; a drag seeks only when the
                        // service plays this list, but the time text follows either way.
                        if (b && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(i);
                            }

                            // Update the display
                            setCurrentTimeText(TimeFormatter.format(i));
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
     * Tell the playlist to save to local file
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio25665.PlaylistManager.action.SAVE",
                null, this, Audio25665_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25665_playlist.json");
        Audio25665_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Disable time text blinking and ensure text is visible
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track and state
     * when it is playing the same playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameObject((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no list yet, so a fresh service receives ours with
            // startIndex 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets the playlist on the adapter, restores the scroll position and starts
     * any pending auto-play track.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio25665));
        } else {
            // Give the existing adapter the playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore previous scrolling position, if any
        int index = 0;
        // getPreferences gives this activity's own preference file, separate from the named one in
        // getPrefs; it holds listIndex, playerState and currentTrack.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }

                // Regardless of whether we played another track or not, we should reset the autoPlayTrack.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Return our shared preferences
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev62321.app247539.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (NO_POSITION, e.g. an empty
     * list), plus the playlist's player state and current index. commit writes at once, and
     * nothing is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {

            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Save the list index
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        // playerState.name() requires the playlist to carry a non-null player
                        // state.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Return the saved shuffle mode. We check the preferences, then the playlist, then the service.
     *
     * @return shuffle mode
     */
    private Playlist.PlaybackOrder getSavedShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            playbackOrder = Playlist.PlaybackOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }

        // Get playbackOrder from playlist
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /**
     * Return the saved repeat mode. We check the preferences, then the playlist member, then the service.
     *
     * @return repeat mode
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Get repeatMode from playlist
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Verify that the current service is playing the same playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && (playlist != null && playlist.matches(audioService.getPlaylist())));
    }

    /**
     * Plays the specified track
     *
     * @param index track index
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent audioServiceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            audioServiceIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", index);

            startService(audioServiceIntent);

            // Look the title view up again on the next update
            trackTitleView = null;

            // Bind if not yet bound, otherwise update the controls now
            if (!serviceBound) {
                serviceBindingStarted = true;
                bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /*
     * Fetch the on-screen track title again if it's null
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows a Toast that is never more than one Toast long.
     *
     * @param message Message to display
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

    /*
     * Set the text on the total time text view
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /*
     * Set the current time text on the view
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Update the repeat mode indicator
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the shuffle mode indicator
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playbackOrder) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (playbackOrder) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the play and pause buttons
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean playingCurrent = playing && isPlayingCurrentPlaylist();

        // Update the buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playingCurrent ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playingCurrent ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set the control colors. -1 takes the color from the toolbar theme.
     *
     * @param color color
     */
    private void applyThemeColors(int color) {

        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColor(this, resId));
                normalColor = color;
            }
        } else {
            normalColor = color;
        }

        // Indicators that are switched off use a dimmed color if the toolbar theme has one
        inactiveColor = normalColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, resId), normalColor);
        }

        // Set playButton color
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // Set pauseButton color
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // Set track title color
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }

        // Set current time view color
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(normalColor);
        }

        // Set prev button color
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // Set next button color
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // Set shuffle icon
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Set repeat icon
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Set total time view color
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(normalColor);
        }
    }

    /**
     * Start the refresh animation, or remember to start it once the menu item exists
     */
    private void updateRefreshAction() {
        // Start the refresh icon animation
        progressRunning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
    }

    /**
     * Stop the refresh action from animating
     */
    private void stopRefreshAnimation() {

        // Stop the refresh animation
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    /**
     * @return true if we have permission to write system settings
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Check for phone capabilities
     * @return true if the device may make and receive phone calls
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio25665_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getAnalyticsEventName() {
        String activityName = "Audio";
        return activityName.toLowerCase() + "_event";
    }

    /**
     * Shared by every instance of this activity, being static.
     */
    private static MivorioActivity.ActivityChecker parentChecker = new MivorioActivity.ActivityChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when the palette is ready for the toolbar layout
     *
     * @param primary   primary color
     * @param secondary secondary color
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {

        // Set the background color of the music controls
        if (primary != -1) {
            toolbarColor = primary;

            // Set the background color
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondary);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the music controls before looking up their buttons, restores the track info and
     * menu state, then chooses where the playlist comes from: an expandable list is requested from
     * the manager, any other one is built at once from resource arrays and shown. A manager that
     * is already loading or expanding is left alone.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the appbar title
        setToolbarTitle(R.string.Audio25665_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares itself.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle indicator
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }

        // Repeat indicator
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // Track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The size of the RecyclerView doesn't depend on the adapter content
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This only needs to be set once
        if (appNameResId == -1) {
            appNameResId = AppColors.getAppNameResId(this);
        }

        // True if the track info dialog was showing or being loaded
        boolean trackInfoActive;
        // trackInfoActive is true when the info dialog was showing or a fetch was still pending
        // when the activity went away.
        if (savedInstanceState != null) {

            // Track info from service
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // Update in case we have a pending task
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get track title
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Do we restart the refresh animation once the action is ready?
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Can this list be expanded from local files?
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        // Get Intent extras
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent did not ask for a track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (!Audio25665_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio25665_track_types, R.array.Audio25665_track_files);
            if (playlistExpandable) {

                // Must set this here so it gets added to the menu on first display
                needRefreshAction = true;

                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. With track info
                // involved, 0 is passed instead.
                long maxAge = 86400000;
                if (trackInfoActive || showingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {

                // Create the Playlist now since we won't have to wait to do it in the Broadcast Receiver
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio25665/playlist_247539_62321_25665";
                builder = builder.addTracks(this, R.array.Audio25665_track_files, R.array.Audio25665_track_titles,
                        R.array.Audio25665_track_descriptions, R.array.Audio25665_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playbackOrder = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.id = getClass().getName();

                // Make and save the playlist
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {

            // The manager is busy, so no new request is sent; after recreation the saved flags
            // already hold the expandable state, so it is only computed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio25665_track_types, R.array.Audio25665_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio25665_PlaylistManager.isExpanding(this)) {
                // Show the spinning refresh wheel
                updateRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The window manager's default display gives the rotation the activity started in.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            initialRotation = defaultDisplay.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the player service once per start cycle (guarded by both flags) and the cache service
     * while unbound, then registers each receiver only if onStop has cleared it. refreshPlaybackUi
     * runs before the connection arrives, so the controls first show the idle state and are filled
     * in by onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !serviceBindingStarted) {
            serviceBindingStarted = true;
            Intent intent = new Intent("com.mivorio.dev62321.app247539.audio.action.START",
                    null, this, AudioService.class);
            // The same PLAYER_TYPE value 0 is sent by the play button and the download-then-play
            // action.
            intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
        }

        // Create a receiver for Audio Service broadcast messages and register it with the system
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

        // Create a receiver for Set Ringtone broadcast messages and register it with the system
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET");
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

        // Create a receiver for Playlist Manager broadcast messages and register it with the system
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev62321.app247539.Audio25665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev62321.app247539.Audio25665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev62321.app247539.Audio25665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev62321.app247539.Audio25665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev62321.app247539.Audio25665.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Query the service about information and update the GUI
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters all receivers. The cached seek bar and
     * title views are dropped so the next start looks them up again; the audioService reference
     * itself is kept.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio25665_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToService();
        }

        // Clean up the sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindingStarted = false;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
        }

        // Unregister receivers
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

        // Stop the refresh animation
        stopRefreshAnimation();
    }

    /**
     * Cancels any running info task so its callback does not reach a destroyed activity, and stops
     * the blink timer.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones onCreate reads. The dialog's scroll position is
     * stored only while it shows and its scroll view exists; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Save last bad html (which includes the null case) as the one we should not try again
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Get the scroll position
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                // Save the current position
                trackInfoScrollY = contentView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Shoutcast info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Progress
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save whether we want to allow the user to expand this list
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status line
        outState.putString("StatusText", statusText);
    }

    /**
     * An expandable playlist is refreshed on return: EXPANDED status expands again, SAVED status
     * reloads with a one-day maximum age, and any other status sends nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If this playlist is set up to dynamically update, then try to load it and get the latest files
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio25665_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAge = 86400000; // 24 hours
                    loadPlaylist(maxAge);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving here keeps the list position and player state even when the activity is not stopped
     * or later destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        resumedFromRetain = false;
    }

    /**
     * Dialog 2 shows track info from the inflated view kept in trackInfoView; its OK button and
     * cancelling clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling
     * it stops the running task and removes the dialog, so the next showDialog(3) builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        }).create();
                break;

            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancel the task
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2 each section (artist, album, year, stream metadata, description) is shown with
     * its heading and divider only when its text is non-empty. For dialog 3 the fetch for
     * pendingTrackItem starts here, so each showing of the progress dialog starts one request; the
     * result reaches showTrackInfo, which removes this dialog and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descView != null) {
                        descView.setText(trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the
                            // description; scrolling earlier would have no content height to move
                            // through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descView != null) {
                        descView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {

                // Live streams read stream metadata unless their URI matches lastBadHtml, in which
                // case the info shows straight away with the empty result.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;

                        // Read the stream metadata
                        MetadataTask metadataTask = new MetadataTask(new Audio25665$16(this, audioItem));
                        trackInfoLoader = metadataTask;

                        // Execute the downloader
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;

                    TrackInfoCallback resultReceiver = new Audio25665$17(this, audioItem);

                    // Assets are read through an AssetFileDescriptor; other items go to
                    // StreamMetadataTask. Both share the same result callback.
                    if (audioItem.isAsset()) {
                        // It's a local asset, read the metadata from the asset file
                        AssetInfoTask assetInfoTask = new AssetInfoTask(resultReceiver);
                        trackInfoLoader = assetInfoTask;

                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset name; for example folder
                            // "tracks" and URI "a.mp3" open "tracks/a.mp3", while a null or empty
                            // folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio25665$18(this, audioItem));
                            }
                        }
                        // Returns so the stream task below is not started for an asset as well.
                        return;
                    }

                    StreamMetadataTask mediaInfoTask = new StreamMetadataTask(resultReceiver);
                    trackInfoLoader = mediaInfoTask;
                    mediaInfoTask.execute(new String[]{audioItem.uri});
                }
            } else {
                // With no pending item, the progress dialog is removed and a toast says so, posted
                // so that it runs after preparation.
                if (handler != null) {
                    handler.post(new Audio25665$19(this));
                }
            }
        }
    }

    /**
     * A null URI always counts as not different; with no lastBadHtml recorded, every non-null URI
     * does.
     */
    private boolean isDifferentFromLastHtml(String requestedUri){
        return (requestedUri != null && !requestedUri.equals(lastBadHtml));
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds from requestStoragePermission; a grant sets the
     * stored track with the matching type. An empty result (an interrupted request) sets nothing.
     * The pending request is cleared in every case, including codes passed on to the base class.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Stores the request, then after OK opens the system screen that lets the user allow writing
     * settings for this package, with request code 50; onActivityResult picks up from there. Any
     * other answer or cancelling drops the request.
     */
    private void requestSettingsPermission(int type, int track) {
        permissionRequestType = type;
        permissionRequestTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev62321.app247539"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                        return;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    /**
     * On return from the write-settings screen with the permission now granted, the stored request
     * moves on to the storage permission, completing the chain write settings, storage,
     * setRingtone; without the permission it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestTrack != -1) {
                    requestStoragePermission(permissionRequestType, permissionRequestTrack);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the three RingtoneManager types have a label; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    /**
     * Create the options menu
     *
     * @param menu Menu to set up
     * @return result of the base implementation
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        // Inflate menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the Share action in the toolbar
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the Share which was added by default
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the pending refresh animation now that the item exists
            if (progressRunning) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat options always follow the
     * saved modes, whichever control last changed them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the default checked item
        MenuItem shuffleOption = menu.findItem(R.id.shuffle_mode);
        if (shuffleOption != null) {
            SubMenu submenu = shuffleOption.getSubMenu();
            if (submenu != null) {
                MenuItem menuItem = submenu.findItem(getSavedShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set the default checked item
        MenuItem repeatOption = menu.findItem(R.id.repeat_mode);
        if (repeatOption != null) {
            SubMenu submenu = repeatOption.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getSavedRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items left with mainActivitiesHandled false are passed to the base class: the shuffle
     * options always after setting the mode, the repeat options only when there is no playlist,
     * and unknown items. Refresh saves the list state and expands; stop sends the service's stop
     * action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean mainActivitiesHandled = true;
        switch (item.getItemId()) {

            case R.id.refresh:
                // Start the refresh icon animation
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Set the data
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    mainActivitiesHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    mainActivitiesHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    mainActivitiesHandled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                mainActivitiesHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                mainActivitiesHandled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String listeningWithText = "";

                // Share what the service is playing, else the current playlist item, else the app name
                if (audioService != null && audioService.hasTrack()) {
                    // Get the status line text if there is any
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningWithText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem lastItem = audioService.getCurrentItem();
                    if (lastItem != null) {

                        // Add the item's address
                        if (lastItem.isRemote()) {
                            if (listeningWithText.length() > 0) {
                                listeningWithText += " ";
                            }
                            listeningWithText += lastItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningWithText = buildListeningText(currentItem);
                }

                if (listeningWithText.length() == 0) {
                    listeningWithText = getString(R.string.listening_to, AppColors.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningWithText);
                startActivity(intent);
                break;
            default:
                mainActivitiesHandled = false;
        }

        if (!mainActivitiesHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty; for example title
     * "Song", artist "A" and year "1999" with no album give "Song (A, 1999)". A remote item adds a
     * space and its URI. Without a title only the URI is used. The result is always wrapped in the
     * listening_to string, even when empty.
     */
    private String buildListeningText(AudioItem item) {
        String listeningWithText = "";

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
                listeningWithText = title;

                // Append the item's address when it can be shared
                if (item.isRemote()) {

                    // If we already have a string going, send a space
                    if (listeningWithText.length() > 0) {
                        listeningWithText += " ";
                    }

                    listeningWithText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningWithText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningWithText);
    }

    /**
     * Handles clicks on the music controls
     *
     * @param view View clicked
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each step showing a toast.
                case R.id.indicator_shuffle:
                    // Each time they click toggle the indicator and set the playlist mode
                    if (getSavedShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                        // Set to shuffle
                        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Change the Repeat mode on the player and update the indicator
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String explicitStatusString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save this so our playlist mode can be remembered for now
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saving the mode, not the index
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (explicitStatusString != null && explicitStatusString.length() > 0) {
            showToast(explicitStatusString);
        }
    }

    /**
     * Change the shuffle mode on the player and update the indicator
     */
    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String explicitStatusString) {
        if (playlist != null) {
            playlist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save this so our playlist mode can be remembered for now
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saving the mode, not the index
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (explicitStatusString != null && explicitStatusString.length() > 0) {
            showToast(explicitStatusString);
        }
    }

    /**
     * Tell the playlist manager to expand the local audio playlist and save it
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio25665.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio25665_PlaylistManager.class);

        Playlist.PlaylistExpander builder;
        builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio25665/playlist_247539_62321_25665";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();

        Playlist templatePlaylist = builder.build();
        Audio25665_PlaylistManager.setCurrentPlaylist(templatePlaylist);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25665_track_files);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25665_track_titles);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25665_track_descriptions);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25665_track_types);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25665_playlist.json");
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the spinning refresh wheel
        updateRefreshAction();
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }

        // Play the track
        playTrack(pos);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id the row position, which
     * onContextItemSelected reads back. Ringtone is offered only on devices with telephony. The
     * cache entries come from PlaylistAdapter.addCacheItems; onContextItemSelected also handles
     * groups 11 to 19, which none of the add calls here use. An invalid position leaves the menu
     * empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int pos) {

        if (playlist != null && playlist.isValidIndex(pos)) {

            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
                // Set the title
                contextMenu.setHeaderTitle(audioItem.title);

                // Show the Track Info
                contextMenu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Don't show ringtone if there is no Telephony
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, pos, 0, R.string.audio_context_menu_share);
            }

            PlaylistAdapter.addCacheItems(contextMenu, pos, playlist.getItem(pos), audioCacheService);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id holds the row position set in onCreateItemContextMenu; -1 marks an item that
        // is not one of those rows.
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            // For the three sound kinds the write-settings permission is checked first; the
            // storage permission follows, directly or after the settings screen returns.
            case 1: // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, pos);
                    } else {
                        requestSettingsPermission(1, pos);
                    }
                }
                break;

            case 2: // Set as notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, pos);
                    } else {
                        requestSettingsPermission(2, pos);
                    }
                }
                break;

            case 3: // Set as alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, pos);
                    } else {
                        requestSettingsPermission(3, pos);
                    }
                }
                break;

            case 4: // Share the track
                if (shareEnabled) {
                    String message;
                    int stringResId;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {

                            // Build text about the current track
                            message = buildListeningText(audioItem);
                            // buildListeningText wraps its result in listening_to, so this
                            // fallback applies only when that formatted string is itself empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppColors.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            stringResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        stringResId = R.string.error_no_playlist;
                        Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the item and opens the progress dialog; onPrepareDialog then starts the fetch
            // for pendingTrackItem.
            case 6: // Track info

                if (playlist != null) {

                    // Get access to the AudioItem at pos
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {

                        audioItem.type.isLiveStream();

                        // Save it so the dialog can load its info
                        pendingTrackItem = audioItem;

                        showDialog(3);
                    }
                }

                break;

            // Downloads the track into the cache and plays it when done: the play intent (track
            // index, playlist id, manager prefix, optional title and a PendingIntent that reloads
            // the playlist file) is wrapped in a PendingIntent that the cache service fires after
            // the download. Each PendingIntent gets its own IdGenerator request code, so two of
            // them with equal intents are not merged into one. Live streams and items that cannot
            // be cached are skipped.
            case 11: // Download to the cache, then play

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playCacheIntent = new Intent("com.mivorio.dev62321.app247539.audio.action.PLAY",
                                null, this, AudioService.class);
                        playCacheIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", pos);
                        playCacheIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playCacheIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playCacheIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_MANAGER_PREFIX", Audio25665_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playCacheIntent.putExtra("com.mivorio.dev62321.app247539.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio25665_PlaylistManager.createLoadIntent(this, "Audio25665_playlist.json");
                        playCacheIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playCacheIntent, 0);
                        if (pendingIntent != null) {

                            // Without a bound cache service the same request goes out as a
                            // DOWNLOAD intent carrying the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }

                break;

            case 12: // Download to the cache

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }

                break;

            // Cancelling a download needs the bound cache service; without it nothing happens and
            // the selection still counts as handled.
            case 13: // Clear the cache entry

                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);

                        return true;
                    }
                }

                break;

            case 14:
            case 15: // Play the track
                playTrack(pos);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current item of the list the service is
            // playing; for other rows the selection is still reported as handled.
            case 16: // Pause the current track

                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }

                break;

            case 17: // Stop the current track

                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }

                break;

            // For the row the service is playing, playback seeks to 0 and the cached progress is
            // reset; for any other row only the cached progress is reset, which needs the cache
            // service. The list is redrawn so the row shows its new progress.
            case 18: // Start the track from the beginning

                if (audioService != null && playlist != null) {
                    boolean found = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(pos), 0);
                        }
                        found = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(pos), 0);
                        found = true;
                    }

                    if (found) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }

                break;

            // A bound cache service deletes the cached file directly; otherwise a DELETE intent
            // starts the service to do it.
            case 19: // Delete the cached file

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
                        startService(intent);

                        return true;
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Tells the service to set the specified item as the ringtone
     *
     * @param pos          index of the item to use
     * @param ringtoneType RingtoneManager type to set
     */
    private void setRingtone(int pos, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // Get a reference to the Playlist and the AudioItem we need to set
            // as the ringtone
            int stringResId;
            AudioItem audioItem = null;

            if (playlist != null) {

                // An index outside the playlist leaves audioItem null and shows the
                // could-not-get-item message below.
                if (playlist.isValidIndex(pos)) {
                    audioItem = playlist.getItem(pos);
                }

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtypeLabel(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // Tell the service to set the Ringtone in a background thread
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    stringResId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
                }
            } else {
                stringResId = R.string.error_no_playlist;
                Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
            }

        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtypeLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
}
