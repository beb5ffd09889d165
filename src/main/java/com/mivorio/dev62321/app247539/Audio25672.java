/*
 * Runs an Android screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService and per-track downloads through a bound AudioCacheService. The playlist is built
 * directly from resource arrays in onCreate. When it is expandable, Audio25672_PlaylistManager
 * loads or expands it in a service instead and reports back by local broadcasts that
 * PlaylistManagerReceiver applies. onStart binds both services and registers four receivers, and
 * onStop undoes all of it, so service callbacks and broadcasts reach the screen only between those
 * two calls. Playback changes come back through AudioServiceReceiver, which updates the seek bar,
 * title, play/pause buttons and the blinking time. Context menu groups pick per-track actions such
 * as setting a ringtone after permission round trips, sharing, a track info dialog and cache
 * downloads.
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

import com.mivorio.dev62321.app247539.Playlist.AdvanceReason;
import com.mivorio.dev62321.app247539.Playlist.PlaybackOrder;
import com.mivorio.dev62321.app247539.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio25672 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; onStart's null checks stop a second registration of the same receiver.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when playerConnection connects and cleared in onDestroy; almost every method checks it
     * for null because it is absent until binding completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private View trackInfoView;

    /**
     * Track info dialog (id 2) contents; onPrepareDialog reads them, and onSaveInstanceState and
     * onCreate carry them across recreation under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private MenuItem refreshItem;

    /**
     * Ringtone request held across permission dialogs and the system settings page: the type is 1,
     * 2 or 3 (ringtone, notification, alarm, as in the context menu groups) and the index is a
     * playlist position; -1 in both means nothing is pending, and every denial, cancel or
     * completion resets them to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * True while the track info dialog is up; when restored it makes onCreate load the saved
     * playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched and the task fetching it; cancelling the progress
     * dialog or destroying the screen cancels the task and drops both.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * isDifferentFromLastBad compares a live stream's uri with this value and skips the metadata
     * fetch when they are equal; it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean retainedForConfigChange;
    /**
     * True when the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean progressActive;
    /**
     * Decides whether the refresh menu item is kept; it is set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * The last text passed to setTrackTitle, kept even when no title view is found; several
     * handlers compare it with the no_track string before overwriting the title.
     */
    private String statusText;
    /**
     * One Toast is reused so each new message replaces the text of the one on screen instead of
     * queuing another.
     */
    private Toast toast = null;
    private Playlist playlist;
    /**
     * Set when bindService is called and cleared in onStop, so a repeated onStart does not bind a
     * second time while a bind is still waiting to connect.
     */
    private boolean bindRequested = false;

    /**
     * Resolved once in onCreate; share messages fall back to the app name looked up with it.
     */
    int sourceId = -1;

    /**
     * Both colors are replaced by applyThemeColors once a toolbar theme or a contrasting color is
     * available; secondaryColor is derived from primaryColor there.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;

    /**
     * True between onServiceConnected and either onServiceDisconnected or unbinding in onStop.
     */
    private boolean serviceBound = false;

    /**
     * These flags gate both the context menu entries and the handling of their selections; they
     * all start true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    private int rotation = -1;
    /**
     * Flipped on every blinker tick so the current time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    private CacheSyncTask cacheSyncTask;
    private PlaylistLoadTask infoLoader;
    private boolean cacheBound;
    /**
     * Track index from the launching intent extra "AutoPlayTrack", -1 for none; it is used once,
     * either when the player service connects or in refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of track 0 once the service and playlist are both ready; cleared after it
     * is acted on.
     */
    private boolean pendingAutoPlay;

    /**
     * Created with the activity on the main thread, so runnables posted from background task
     * callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the player service is doing, returning true when any record changed so the list is
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Assigned by syncCache before execute; doInBackground dereferences it at once, so it must
         * be set first.
         */
        Audio25672 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean cachePlaylist = false;

            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // task reports no change.
            if (null == activity.playlist || null == activity.cacheService) {
                if (null != activity.playlist) {
                    AudioCacheService service = activity.cacheService;
                }
                return Boolean.valueOf(cachePlaylist);
            }

            // Both settings are read once per run, so a change made during the loop takes effect
            // on the next sync.
            boolean keepCached = CachePolicy.isCachingEnabled();
            boolean keepQueued = CachePolicy.isAutoDownloadEnabled();

            // With the player bound, the pass also writes the playing, streaming or paused state
            // of the current item; without it only file checks are done.
            if (null != activity.audioService) {
                Playlist podPlaylist = activity.audioService.getPlaylist();
                boolean isPlayingPlaylist = activity.playlist.matches(podPlaylist);
                // When the service plays a different playlist, the empty item is used so that no
                // item of this list counts as current.
                AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int c = activity.playlist.size();
                // isCancelled is checked before each item so the cancel(true) in onStop ends a
                // long loop early.
                for (int i = 0; i < c &&  isCancelled() == false; i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (null != item) {
                        String key = item.uri;
                        boolean isCurrent = item.matches(currentItem);
                        if (activity.cacheService.isItemDownloaded(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            // An item flagged cached loses the flag when caching is off, no file
                            // name is recorded or the file no longer exists; for example a
                            // recorded "a.mp3" that was deleted clears the flag and marks the list
                            // changed.
                            if (cacheItem.cached) {
                                if (!keepCached || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getItemPath(key)).exists()) {
                                    activity.cacheService.setItemFlag(key, false);
                                    cachePlaylist = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!keepCached || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getItemPath(key)).exists()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setItemFlag(key, true);
                                }
                                cachePlaylist = true;
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued items are started again when auto-download is on, except
                            // items that cannot be cached and live streams.
                            if (keepQueued && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingPlaylist || !isCurrent)) {
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                cachePlaylist = true;
                            }
                        }
                        // This runs for the current item even when it has no download record, so
                        // streamed tracks also show their playback state.
                        if (isPlayingPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                cachePlaylist = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                cachePlaylist = true;
                            }
                        }
                    }
                }
            } else {
                // Without the player service only the cached flag and the DOWNLOADED state are
                // reconciled; playback states are left untouched.
                int c = activity.playlist.size();
                for (int i = 0; i < c && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.uri;
                        if (activity.cacheService.isItemDownloaded(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            if (cacheItem.cached) {
                                if (keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(key)).exists()) {
                                    // A cached item whose file still exists needs no change, so
                                    // the loop moves on without marking the list changed.
                                    continue;
                                }
                                activity.cacheService.setItemFlag(key, false);
                            } else {
                                // Items in any state other than DOWNLOADED are left as they are.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (!keepCached || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(activity.cacheService.getItemPath(key)).exists()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setItemFlag(key, true);
                                }
                            }
                            cachePlaylist = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(cachePlaylist);
        }

        @Override
        protected final void onPostExecute(Boolean cachePlaylist) {
            // Runs on the UI thread; the list is redrawn only when the pass changed something and
            // was not cancelled.
            if (!isCancelled() && cachePlaylist && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // The cache's flags follow the files on disk once the screen holds both its playlist and its
    // cache service.
    private void syncCache() {
        // Called when the cache service connects, when it broadcasts that its cache is loaded and
        // when a playlist arrives; each call starts a new task and replaces cacheSyncTask, so
        // onStop cancels only the latest one.
        if (playlist != null && cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Each tick toggles the current time between visible and invisible, which makes it flash while
     * playback is paused; stopBlinking stops the ticks and leaves the time visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Mirrors the service position into the seek bar and time once per second, rescheduling itself
     * only while the service is playing, so pausing or stopping ends the updates without explicit
     * removal; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Maps the ringtone type given to setRingtoneFromItem to its display name: 1 ringtone, 2
     * notification sound, 4 alarm sound; any other value throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;

            case 2:
                nameId = R.string.notification_sound;
                break;

            case 4:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // A named preference file for shuffle and repeat modes, separate from the activity's own
        // preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev62321.app247539.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name under REPEAT_MODE decides, with OFF as default when none is stored; a stored
     * name that is not an enum constant makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences p = getPrefs();
        if (p != null) {
            repeatMode = RepeatMode.valueOf(p.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private PlaybackOrder getShuffleMode() {
        PlaybackOrder order = null;
        SharedPreferences p = getPrefs();
        if (p != null) {
            order = PlaybackOrder.valueOf(p.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Gate for most playback UI: false until the service is bound, and true only when the
     * service's playlist matches this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist podPlaylist = audioService.getPlaylist();
            return playlist.matches(podPlaylist);
        }
        return false;
    }

    /**
     * Used on Android M and later when the app may not write system settings: after the user
     * agrees, the system settings page for this package opens with request code 50, and
     * onActivityResult checks again and retries with the stored type and index.
     */
    private void requestWriteSettingsAndSet(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives the same listener to both buttons, so any button
                        // other than OK clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev62321.app247539"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the service returns a ServiceBinder holding a reference to itself; the null
            // checks below cover a reference that yields null.
            ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) service;
            audioService = binder.serviceReference.get();
            serviceBound = true;

            // Brings the seek bar, times, title and buttons in line with the service before
            // anything else reads them.
            refreshPlaybackUi();

            // A track of this playlist left paused resumes blinking as soon as the screen
            // reconnects.
            if (null != audioService && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused &&
                    blinker != null) {
                blinker.start();
            }

            if (Audio25672.this.playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // An empty service gets this screen's list without starting playback; a matching
                // one supplies its own instance so the screen and the service share the same
                // object and current index.
                if (playlist == null || playlist.size() == 0) {
                    // save our list in the service
                    audioService.setPlaylist(Audio25672.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (Audio25672.this.playlist.matches(playlist)) {
                    // The service has a list, let's synch with it
                    Audio25672.this.playlist = playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // recyclerView is set in onCreate, which runs before any service can connect.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(playlist);
                    }
                }

                // A requested track index takes precedence over the play-from-start request, and
                // both are cleared so auto play happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are refreshed after the service is known because the modes may fall back
            // to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service;
            // The shared cache file is selected, and the per-screen file name is passed to
            // mergeAndDeleteCache before syncing, so the sync reads records after that merge.
            cacheService = binder.serviceReference.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio25672_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            infoLoader = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev62321.app247539.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the replies of Audio25672_PlaylistManager to LOAD, EXPAND and SAVE requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev62321.app247539.Audio25672.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was playing this list is decided before the playlist field
                // is replaced, because afterwards the match would be against the new object; a
                // service with no playlist counts as playing it.
                boolean wasPlayingThisPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    wasPlayingThisPlaylist = true;
                }

                // The stored shuffle and repeat modes override whatever the loaded list carries.
                RepeatMode repeatMode = getRepeatMode();
                PlaybackOrder order = getShuffleMode();
                Playlist p = Audio25672_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    // The new list is given to the service with a current index carried over, then
                    // shown, reconciled with the cache and saved back through the manager.
                    syncWithService(playlist);
                    refreshList();
                    syncCache();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (wasPlayingThisPlaylist) {
                        // update the playlist we are playing
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (null != audioService && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused &&
                            blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.mivorio.dev62321.app247539.Audio25672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy was found, so the list is rebuilt from resources; the
                // manager later answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev62321.app247539.Audio25672.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingThisPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    wasPlayingThisPlaylist = true;
                }

                RepeatMode repeatMode = getRepeatMode();
                PlaybackOrder order = getShuffleMode();
                Playlist p = Audio25672_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    syncWithService(playlist);
                    refreshList();
                    syncCache();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike a load, an expansion is not saved here because the expand request
                    // asked the manager to save afterwards.
                    if (wasPlayingThisPlaylist) {
                        // update the playlist we are playing
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops once expansion ends, whether or not a playlist came
                // back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev62321.app247539.Audio25672.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev62321.app247539.Audio25672.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only an expansion failure ends the refresh animation; load and save
                        // errors change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Every player broadcast is ignored unless the service is playing this screen's
            // playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // While a track prepares, the pause button shows, blinking stops and the
                    // position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop clears the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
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
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn so their playback markers follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev62321.app247539.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.NOW_PLAYING_TEXT");
                // An empty title shows no_track; a non-empty title is blanked while the service is
                // stopped, unless the title already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && AudioService.PlaybackState.Stopped == audioService.getState() &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev62321.app247539.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) {
                syncCache();
            }
        }
    }

    /**
     * Brings the given playlist in line with the one held by the audio service and hands it to the service.
     */
    private void syncWithService(Playlist newPlaylist) {
        // When the service's playlist is a different object that does not match newPlaylist,
        // nothing is handed over. Otherwise the current index is recomputed from the item the
        // service is on: for example, if the service says index 3 but its current item sits at 5
        // in the new list, 5 is used, found by item and then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist podPlaylist = audioService.getPlaylist();
            if (podPlaylist != null) {
                Playlist.prepare();
                // Compares with the playlist field, which the receiver has already set to
                // newPlaylist before calling.
                if (!podPlaylist.isSameObject((Object) playlist)) {
                    if (!podPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int current = podPlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(podPlaylist.getItem(current), audioService.getCurrentItem())) {
                        // reset the current index to the track we were on if we can find it
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // The new list takes over the service's playback state so saved state and rows
                // reflect it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row under listIndex for refreshList to scroll back to, with 0
     * when no row is fully visible, plus the player state and current track; commit writes
     * synchronously before the screen goes away.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml; null gives false.
     */
    private boolean isDifferentFromLastBad(String html) {
        boolean differentBadHtml;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                differentBadHtml = true;
            } else {
                differentBadHtml = false;
            }
        } else {
            differentBadHtml = false;
        }
        return differentBadHtml;
    }

    /**
     * Devices whose TelephonyManager reports no phone type count as lacking telephony; a missing
     * manager is treated as having it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Called on start, on connect, after a list load and on each Playing broadcast; the seek bar
     * is looked up every time because onStop clears it. When this playlist is not the one playing,
     * every control is reset to idle and the title shows no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so progress values are positions
                    // in the same unit the service reports.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title is shown or it
                    // reads no_track, so an error message already on screen stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    String totalTime;
                    int totalPosition = audioService.getDuration();
                    if (totalPosition != -1) {
                        totalTime = TimeFormatter.format(totalPosition);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progressUpdater, which keeps itself going
                        // only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls also reach this listener with fromUser
                        // false, so only drags by the user seek the service and the updates never
                        // loop back.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows the pause button while this playlist is playing, the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and the service's list is this one; otherwise
        // the play button shows.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }


    private void expandPlaylist() {
        // Hands the manager service the resource arrays of files, titles, descriptions and track
        // types to fill the list, after setting its current playlist to a freshly built one
        // carrying the path, modes and this class name as id. The manager later answers with
        // PLAYLIST_EXPANDED or ERROR, and the refresh animation runs meanwhile.
        Intent expandIntent = new Intent("com.mivorio.dev62321.app247539.Audio25672.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio25672_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio25672/playlist_247539_62321_25672";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio25672_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25672_track_files);
        expandIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25672_track_titles);
        expandIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25672_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25672_track_types);
        expandIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25672_playlist.json");
        expandIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created on the first call and only given the new playlist afterwards, then
     * the list scrolls to the saved listIndex.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio25672);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter pa = (PlaylistAdapter) adapter;
                pa.setPlaylist(playlist);
            }
        }
        {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
        }
        // Auto play fires only when the service is stopped, or paused on another playlist, so a
        // launch intent never interrupts playback; for example, with autoPlayTrack 2 while another
        // list plays, nothing starts but the request is still cleared.
        if (playlist != null && audioService != null) {
            // play only if the service is stopped, or paused on another playlist
            boolean needToPlay = false;
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    needToPlay = true;
                } else if (audioService.isPaused() && !samePlaylist) {
                    needToPlay = true;
                }
                if (needToPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    needToPlay = true;
                } else if (audioService.isPaused() && !samePlaylist) {
                    needToPlay = true;
                }
                if (needToPlay) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }

        }
    }

    /**
     * Shuffle on tints the icon with the primary color; any other order restores the shuffle icon
     * and uses the secondary color.
     */
    private void updateShuffleIndicator(PlaybackOrder shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryColor;
                    break;
                }

                case SHUFFLE: {
                    tint = primaryColor;
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryColor;
                    break;
                }
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the screen's list; the service's list is reshuffled only
     * when its order differs from the screen's, so a list it shares is not shuffled twice. The
     * mode is then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(PlaybackOrder shuffleMode, String toastText) {
        Playlist podPlaylist = null;
        if (playlist != null) {
            playlist.playbackOrder = shuffleMode;
            if (shuffleMode == PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            podPlaylist = audioService.getPlaylist();
        }
        if (podPlaylist != null) {
            podPlaylist.playbackOrder = shuffleMode;
            if (shuffleMode == PlaybackOrder.SHUFFLE) {
                boolean isThisPlaylist = playlist != null && podPlaylist.hasSameOrder(playlist);
                if (!isThisPlaylist) {
                    podPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the primary
     * color and OFF with the secondary color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = primaryColor;
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryColor;
                    break;
                }
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then the screen's list, the indicator and the stored
     * REPEAT_MODE preference.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Clears progressActive so a later onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Before the menu exists, only progressActive records the request; onCreateOptionsMenu starts
     * the animation once refreshItem is found.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressActive = false;
        } else {
            // remember to start the animation once the refresh item exists
            progressActive = true;
        }
    }

    private boolean canWriteSettings() {
        boolean canSet = true;
        // Below Android M writing settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canSet = false;
            }
        }
        return canSet;
    }

    /**
     * Needs storage write permission first; without it the request is made with the type (1, 2 or
     * 3) as request code, showing a rationale dialog when the system advises one. When the
     * permission is held, types 1, 2 and 3 become ringtone types 1, 2 and 4 and the pending
     * request is cleared.
     */
    private void setRingtoneOrSound(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio25672.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio25672.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneFromItem(index, 1);
                    break;

                case 2:
                    setRingtoneFromItem(index, 2);
                    break;

                case 3:
                    setRingtoneFromItem(index, 4);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void savePlaylist() {
        // The manager's current playlist is set before the service starts so it saves this
        // screen's list to Audio25672_playlist.json.
        Intent saveIntent = new Intent("com.mivorio.dev62321.app247539.Audio25672.PlaylistManager.action.SAVE", null, this, Audio25672_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25672_playlist.json");
        Audio25672_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager reads Audio25672_playlist.json and answers PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED when the copy is missing or older than maxAgeMilliseconds; onCreate
        // passes 86400000 (one day) or 0.
        Intent loadIntent = new Intent("com.mivorio.dev62321.app247539.Audio25672.PlaylistManager.action.LOAD", null, this, Audio25672_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25672_playlist.json");
        loadIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, so callers tell them apart by the which argument;
        // dismissing the dialog goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Without a current time view nothing is stopped, since there would be nothing to restore.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the text currently shown in the current time display.
     */
    private void setCurrentTime(String text) {
        // Views are looked up lazily because these helpers can run before the controls exist and
        // after onStop clears some view fields.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the text currently shown in the track duration / total time display.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the text currently shown in the track title field.
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the title view cannot be found, so later comparisons
        // still see the intended text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and then reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio25672_activity_title);

        // The controls layout is inflated into the stub before the play, pause, previous, next and
        // mode buttons are looked up, because those views live in it.
        ViewStub cs = (ViewStub) findViewById(R.id.music_controls);
        if (cs != null) {
            cs.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady later looks up
            // as music_controls.
            cs.setInflatedId(View.NO_ID);
            View inflated = cs.inflate();
            if (inflated == null) {
                cs.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain this view; the calls below dereference it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = AppColors.getAppNameResId(this);
        }

        boolean restoredInfo = false;

        // Restore any state that has been saved.
        if (savedInstanceState != null) {
            // A track info dialog that was showing, or a fetch that was in progress, counts as
            // restored info and forces a fresh playlist load below.
            restoredInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredInfo;
            // The keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto play index is consumed later, either on service connection or in
            // refreshList.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is not already working, an expandable list is loaded from its saved
        // copy and a plain list is built right away from resource arrays. When it is working, the
        // screen waits for its broadcast and only recomputes the flags on a fresh start, since
        // restored state already holds them.
        if (!Audio25672_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio25672_track_types, R.array.Audio25672_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is one day; a restored track info view drops the limit to 0.
                long maxAge = 86400000;
                if (showingTrackInfo || restoredInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio25672/playlist_247539_62321_25672";
                expander = expander.addTracks(this, R.array.Audio25672_track_files, R.array.Audio25672_track_titles, R.array.Audio25672_track_descriptions, R.array.Audio25672_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playbackOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio25672_track_types, R.array.Audio25672_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio25672_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (null != display) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to resolve the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1 the primary color comes from the toolbar theme and stays unchanged if no theme
     * resolves; any other value is used as is. Controls and times get the primary color and the
     * shuffle and repeat indicators the secondary one.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            int appBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (appBarTheme != 0) {
                primary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColor(this, appBarTheme));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }
        secondaryColor = primaryColor;
        int appBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (appBarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, appBarTheme), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (null != play) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (null != pause) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (null != title) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (null != time) {
            time.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (null != prev) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (null != next) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (null != total) {
            total.setTextColor(primaryColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // removeDialog forces the progress dialog to be rebuilt, so the next
                        // showDialog(3) runs onPrepareDialog and starts a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each optional section (artist, album, year, the trackInfoShoutcast text,
                // description) shows with its heading and divider only when its text is non-empty;
                // an empty title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleDlgView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleDlgView != null) {
                        String text = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        }
                        titleDlgView.setText(text);
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, restoring the
                                // position saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Preparing the progress dialog starts the fetch. Live streams use MetadataTask
                // unless their uri equals lastBadHtml, in which case empty info is shown at once;
                // assets use AssetInfoTask and other items StreamMetadataTask.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingItem = item;
                            MetadataTask.Callback callback = new TrackInfoResultListener(this, item);
                            MetadataTask metadataTask = new MetadataTask(callback);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Audio25672_TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            pendingTask = assetInfoTask;
                            try {
                                String source = item.uri;
                                String root = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path, so folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (root != null && !"".equals(root)) {
                                    source = root + "/" + source;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(source);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
                            pendingTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, for example after a cancel, UnableToGetInfoRunnable
                    // is posted instead.
                    if (mainHandler != null) {
                        mainHandler.post(new UnableToGetInfoRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clears the pending fetch at once, then on the main thread closes the progress dialog, fills
     * the dialog fields and shows dialog 2. A song title is appended after a blank line, so item
     * title "X" with song "Y" becomes "X", two line separators, "Y".
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        clearTrackInfo();
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    String newShoutcast = "";
                    // The empty marker is compared by identity, so only that object counts as no
                    // info.
                    if (info != null && info != TrackInfo2.empty()) {
                        String crlf = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += crlf + crlf + info.getSongTitle();
                        }
                        // A status of 0 reads offline and anything else online, followed by
                        // listener counts and bitrate on separate lines.
                        newShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = newShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoDisplay();
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // The track info helpers (TrackInfoResultListener, Audio25672_TrackInfoLoadedCallback,
    // TrackInfoRunnable) are classes of their own and reach the activity through these.
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    // A new track's info opens scrolled to the top.
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * Only the options menu is invalidated.
     */
    void refreshTrackInfoDialog() {
        invalidateOptionsMenu();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After the screen comes back, an expanded list is expanded again and a saved one is
        // reloaded if it is less than a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio25672_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        // Marks that the screen is going away for a configuration change; onPause clears the flag
        // again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Binding and registration happen here rather than in onCreate because onStop undoes them
        // every time the screen stops.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind still waiting to connect is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev62321.app247539.audio.action.START", null, this, AudioService.class);
            // The player type extra is always 0 here, as in the other play requests from this
            // screen.
            intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.Audio25672.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev62321.app247539.Audio25672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev62321.app247539.Audio25672.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev62321.app247539.Audio25672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev62321.app247539.Audio25672.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Resets or restores the controls before the services connect, since the service may still
        // be null here.
        refreshPlaybackUi();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so its callback does not reach a destroyed screen; the blinker is
        // stopped for the same reason.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Teardown mirrors onStart: save the list, cancel the cache sync, unbind both services and
        // unregister all four receivers.
        super.onStop();

        // An expandable list is saved unless the manager is already saving.
        if (playlistExpandable && !Audio25672_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing bindRequested together with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // These views are cleared so later code looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause so refreshList can restore it after
        // recreation.
        savePlaylistState();

        retainedForConfigChange = false;
    }

    /**
     * Saves the track info dialog, refresh and status state.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The dialog's scroll offset is read only while it is shown; otherwise the last stored
        // value is written as it is.
        super.onSaveInstanceState(outState);


        // Save our own state now
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setRingtoneOrSound and map to ringtone types 1, 2 and 4;
        // other codes go to the base class, and the pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the options menu items of this activity; anything not consumed here goes to the base class.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     *         proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Shuffle items are applied here but still passed to the base class; repeat items count as
        // handled only with a playlist. The method returns false only when an item is not handled
        // here and the base class also declines it.
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {

            case R.id.shuffle_mode_on:
                setShuffleMode(PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Saves the list position first so the list scrolls back there after the expansion is
            // shown.
            case R.id.refresh:
                // The action bar "Refresh" item has been selected
                savePlaylistState();
                expandPlaylist();
                String event = getEventName();
                String label = getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Prefers the service's now playing text, plus the uri for remote items; otherwise it
            // describes the playlist's current item, and as a last resort names the app.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        message = describeTrack(item2);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppColors.getAppName(this, sourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;

        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result of the system settings page opened with request code 50; the stored request is
        // retried once writing settings is allowed and dropped otherwise.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    // We have permission let's try this again
                    setRingtoneOrSound(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its icon, or removed when the share
        // action is off.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible, and an animation requested
        // earlier starts now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entry matching the stored mode; any order other than SEQUENTIAL
        // checks shuffle on.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                PlaybackOrder order = getShuffleMode();
                int id = order == PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                RepeatMode order = getRepeatMode();
                // Starts at repeat off so an unmatched mode still checks that entry.
                int id = R.id.repeat_mode_off;
                switch (order) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // Each entry's item id is the playlist index it was added for, and its group picks the
        // action; id -1 is left to the base class.
        if (-1 == id) {
            // The super will deal with this.
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound, first asking to write
            // system settings where required.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(1, id);
                    } else {
                        requestWriteSettingsAndSet(1, id);
                    }
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(2, id);
                    } else {
                        requestWriteSettingsAndSet(2, id);
                    }
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(3, id);
                    } else {
                        requestWriteSettingsAndSet(3, id);
                    }
                }
                break;

            // Shares a text describing the selected track, falling back to the app name.
            case 4:
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            String message = describeTrack(item2);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppColors.getAppName(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Storing the item and showing dialog 3 makes onPrepareDialog start the info fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;

            // Builds a PLAY request for the player service and gives it to the cache as the action
            // to run once the download finishes. The separate request codes from IdGenerator keep
            // the two PendingIntents distinct, because PendingIntent matching ignores extras.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        if (item2.isCacheable()) {
                            if (!item2.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist podPlaylist = playlist;
                                String title = item2.title;

                                Intent serviceIntent = new Intent("com.mivorio.dev62321.app247539.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", id);
                                serviceIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                                if (podPlaylist != null) {
                                    serviceIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_ID", podPlaylist.id);
                                }
                                serviceIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_MANAGER_PREFIX", Audio25672_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra("com.mivorio.dev62321.app247539.extra.TITLE", title);
                                }

                                // A PendingIntent that reloads the saved playlist is attached so
                                // the player service can load the list itself.
                                Intent loadPlaylistIntent = Audio25672_PlaylistManager.createLoadIntent(this, "Audio25672_playlist.json");
                                PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                                serviceIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                if (pendingIntent != null) {
                                    // Without a bound cache service the download request goes out
                                    // as an intent, carrying the auto play PendingIntent as an
                                    // extra.
                                    if (cacheService == null) {
                                        Intent intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        String key = item2.uri;
                                        intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", key);
                                        intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    } else {
                                        String key = item2.uri;
                                        cacheService.startDownload(key, false, true, pendingIntent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;

            // Downloads without auto play, by intent when the cache service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        if (item2.isCacheable()) {
                            if (!item2.type.isLiveStream()) {
                                String key = item2.uri;
                                if (cacheService == null) {
                                    // These won't auto play
                                    Intent intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", key);
                                    intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    cacheService.download(key);
                                }
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        String key = item2.uri;
                        cacheService.cancelDownload(key);
                    }
                }
                break;

            // Deletes the cached copy, by intent when the cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            String key = item2.uri;
                            intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", key);
                            startService(intent);
                        } else {
                            cacheService.deleteCached(item2.uri);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this playlist and the selected row is
            // its current track.
            case 16:
                if (audioService != null) {
                    boolean isPlaylistItem = false;
                    if (playlist != null) {
                        isPlaylistItem = playlist.matches(audioService.getPlaylist());
                        if (isPlaylistItem) {
                            isPlaylistItem = playlist.isCurrentIndex(id);
                        }
                    }
                    if (isPlaylistItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null) {
                    boolean isPlaylistItem = false;
                    if (playlist != null) {
                        isPlaylistItem = playlist.matches(audioService.getPlaylist());
                        if (isPlaylistItem) {
                            isPlaylistItem = playlist.isCurrentIndex(id);
                        }
                    }
                    if (isPlaylistItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Rewinding seeks the service to 0 when the row is the current track and always resets
            // the stored progress when the cache service is bound; the list is redrawn only when
            // something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isPlaylistItem = playlist.matches(audioService.getPlaylist());
                    boolean needsUpdate = false;
                    if (isPlaylistItem) {
                        isPlaylistItem = playlist.isCurrentIndex(id);
                    }
                    if (isPlaylistItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(id), 0);
                        }
                        needsUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(id), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            // Hands the screen's list to the service and plays its current index, or index 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = getEventName();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another list, or nothing, is playing, previous and next only move this
                // list's current index and redraw; otherwise the service is told to skip.
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.next) {
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.indicator_shuffle) {
                PlaybackOrder shuffleMode = getShuffleMode();
                if (shuffleMode == PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * For example title "Song", artist "A" and year "1999" give "Song (A, 1999)"; remote items get
     * their uri appended and untitled items use the uri alone. The result is always wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description;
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
                    } else { // if only year
                        title += year;
                    }
                    title += ")";
                }
                description = title;
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String source = item.uri;
                if (source == null || source.length() <= 0) {
                    description = "";
                } else {
                    description = item.uri;
                }
            }
        } else {
            description = "";
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Needs mounted external storage and a valid index; live streams are refused for every type
     * and ringtones on devices without telephony. Otherwise the item, its folder and the type go
     * to SetRingtoneService.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        String event = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Sets the list's current index and takes the item from the adapter; nothing plays without a
     * bound service. After the play request, an unbound service is bound again, while a bound one
     * refreshes the controls at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Cleared so the title view is looked up again on its next use.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // Cache entries for the item are added last, under groups handled in
            // onContextItemSelected.
            PlaylistAdapter.addCacheItems(menu, index, playlist.getItem(index), cacheService);
        }
    }


    /**
     * This method must be implemented to return a
     * string array of the Parent Activity class names.
     *
     * @return String[] array of parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static MivorioActivity.ActivityChecker parentResolver = new MivorioActivity.ActivityChecker();

    /**
     * Indicates whether the parent class
     * is reachable or not.
     *
     * @return boolean true if its reachable
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Indicates that this activity is
     * a detail activity.
     *
     * @return boolean true if this would be a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * This method indicates whether
     * this activity has a toolbar or not.
     *
     * @return boolean true if there is a toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int c0lorSwatch, int contrastingColor) {
        // -1 means no swatch, so the controls keep their background; the contrasting color then
        // drives the control colors, with -1 resolving them from the theme.
        if (c0lorSwatch != -1) {
            toolbarColor = c0lorSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrastingColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
    * Title of this activity as used for analytics.
    * */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio25672_activity_title);
    }

    /**
     * Activity type used for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

}
