/*
 * Keeps an in-memory map of cached audio items keyed by source URI, and drives separate helper
 * services that download files, save the map, load it and update maps of other cache files.
 * Requests arrive as start intents or bound-method calls and go out as intents to a helper. One of
 * four inner receivers handles each helper's local result broadcasts, updates item state in the
 * current map and sends a service-level broadcast. The active map belongs to the cache file named
 * by currentFilename. A static registry shares maps by file name with the helpers. Change and save
 * timestamps decide whether a save is needed, and a download counter keeps the service in the
 * foreground until the last download ends.
 */
package com.mivorio.dev62321.app247539;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheHelper. The public getters and setters below act on the current map and return
 * an empty item, false or an empty path while no map is set, as happens after onDestroy.
 */
public class AudioCacheService extends Service implements CacheHelper {

    /**
     * Public actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM only start the
     * service and do nothing else.
     */
    public static final String ACTION_START = "com.mivorio.dev62321.app247539.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD";
    /**
     * Sent whenever the downloader reports that a download has begun, even though this constant is
     * private.
     */
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev62321.app247539.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DELETE = "com.mivorio.dev62321.app247539.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev62321.app247539.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev62321.app247539.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev62321.app247539.AudioCache.action.SET_ITEM";
    /**
     * Public broadcast actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT, so
     * a receiver's filter must include that category.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev62321.app247539.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ERROR = "com.mivorio.dev62321.app247539.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev62321.app247539.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev62321.app247539.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev62321.app247539.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev62321.app247539.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED = "com.mivorio.dev62321.app247539.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev62321.app247539.AudioCache.broadcast.CANCELLED";
    /**
     * Public extras read from start intents or written into the service's own broadcasts.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev62321.app247539.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev62321.app247539.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev62321.app247539.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev62321.app247539.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev62321.app247539.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev62321.app247539.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev62321.app247539.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev62321.app247539.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev62321.app247539.extra.MERGE_AND_DELETE";

    /**
     * Private extras exchanged with the helper services; the keys must match those the helpers
     * read and write.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev62321.app247539.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev62321.app247539.extra.STATUS";
    private static final String EXTRA_FILE = "com.mivorio.dev62321.app247539.extra.FILE";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev62321.app247539.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev62321.app247539.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev62321.app247539.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev62321.app247539.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev62321.app247539.extra.TOTAL_BYTES";
    private static final String EXTRA_KEY = "com.mivorio.dev62321.app247539.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev62321.app247539.extra.PATH";

    /**
     * Cancel action sent to FileDownloader, and the broadcasts it sends back that
     * FileDownloaderReceiver handles.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.mivorio.dev62321.app247539.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.mivorio.dev62321.app247539.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.mivorio.dev62321.app247539.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.mivorio.dev62321.app247539.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.mivorio.dev62321.app247539.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.mivorio.dev62321.app247539.FileDownloader.broadcast.ERROR";

    /**
     * Result broadcasts from AudioCacheSaver, handled by AudioCacheSaverReceiver.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.mivorio.dev62321.app247539.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.mivorio.dev62321.app247539.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.mivorio.dev62321.app247539.AudioCacheSaver.broadcast.ERROR";

    /**
     * Result broadcasts from AudioCacheLoader, handled by AudioCacheLoaderReceiver; each may carry
     * EXTRA_MERGE_AND_DELETE to mark a merge load.
     */
    private static final String LOADER_BROADCAST_LOADED = "com.mivorio.dev62321.app247539.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev62321.app247539.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.mivorio.dev62321.app247539.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.mivorio.dev62321.app247539.AudioCacheLoader.broadcast.ERROR";

    /**
     * Request action and result broadcasts of AudioCacheUpdater, which handles downloads finished
     * for a cache file other than the current one.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.mivorio.dev62321.app247539.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED = "com.mivorio.dev62321.app247539.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.mivorio.dev62321.app247539.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.mivorio.dev62321.app247539.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Channel id used both when the channel is created on Android O and later and in the
     * notification builder, so the two must stay equal.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Preferences file holding flags keyed by N_FOUND_TAG plus a cache file name; a flag that is
     * true makes mergeAndDeleteCache skip that file.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String N_FOUND_TAG = "notfound_";

    /**
     * Source URIs whose download was started or reported as running. Only URIs in this set, or
     * results for the current file, lower activeDownloadCount. Null stands for empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file the current map belongs to; empty means none is selected. Each
     * download request carries it so results can be matched back to a file.
     */
    private String currentFilename = "";
    /**
     * When non-empty, this file is loaded as soon as the running save ends, and the field is then
     * cleared.
     */
    private String pendingFilename = "";
    /**
     * File a save is running for, or empty when idle. A second save for the same name is skipped,
     * and saver results for any other name are ignored.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File a plain load is running for, or empty when idle. It guards loadCache against repeats in
     * the same way savingFilename guards saves.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Registry shared by every instance and the helper services, created by putCacheMap on first
     * use.
     */
    static private Map<String, AudioCacheMap> cacheMaps;

    /**
     * Unsaved changes exist while lastChangeTime is later than lastSaveTime; for example, a change
     * at 2000 ms after a save at 1500 ms makes saveIfChanged start a save.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * The map in use; it is replaced on cache switches and merges and set to null in onDestroy, so
     * every reader checks for null.
     */
    AudioCacheMap cacheMap;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification; finishDownload clamps it at zero.
     */
    private int activeDownloadCount;
    LocalBroadcastManager broadcaster;

    /**
     * Turns the map's own delete reports into a DELETED broadcast or an ERROR broadcast carrying
     * the path.
     */
    private AudioCacheMap.FileDeleteListener cacheDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String fileName, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastError(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    private StatusListener externalStatusListener;
    /**
     * Every status change of an item stamps lastChangeTime, which marks the map as unsaved, then
     * broadcasts the state name and forwards the change to the optional external listener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fileName);
            broadcaster.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Creates a map before onCreate so cacheMap is never null on a new instance; its status
     * listener is attached in onCreate.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(cacheDeleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, through which callers use the public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // Sets the shared static directory for every map, so it must run before any download path
        // is created.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getAbsolutePath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; low importance with lights and
        // vibration off keeps progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,
                    name,
                    NotificationManager.IMPORTANCE_LOW);

            // Hidden on the lock screen and shown without a launcher badge.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            mChannel.setShowBadge(false);

            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }
        
        // Replaces a null map or the shared EMPTY instance so that the status listener is never
        // attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheDeleteListener);
        }
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is created and registered only once; onDestroy unregisters it and sets the
        // field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Starting with an empty name lets the first save of any file pass the repeat
                // check in startSaver.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered before saveIfChanged, so the result of the final save started
        // here is not handled by this instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves the current map if it changed since the last confirmed save.
        saveIfChanged();

        // Detaches the listeners because the map may stay in the static registry and must not call
        // into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action name; any action not listed falls through and the service only
        // returns.
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing file name falls back to the current file, so a bare save request
            // writes the active cache.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With onlyIfChanged set and no change newer than the last save, no save starts.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // EXTRA_OVERWRITE becomes the overwrite argument, which skips the already-in-cache
            // check.
            boolean ignoreCache = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, ignoreCache, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The item to delete is identified by its source URI, the same key the map uses.
            deleteCached(fromUri);
        }

        // START_NOT_STICKY means the system will not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }
    
    /**
     * Only queued or running items are cancelled. The downloader reports back through
     * FileDownloaderReceiver's cancelled branch, which updates state and the download count.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(intent);
            }
        }
    }
    
    /**
     * Returns true whenever the item is ready, even if its path is empty or the file is already
     * gone. The outcome of an actual deletion arrives later as a DELETED or ERROR broadcast.
     */
    public boolean deleteCached(final String fileName) {
        if (cacheMap == null || fileName == null || fileName.length() <= 0 || !CachePolicy.isAllowed()) {
            return false;
        }

        if (cacheMap.isReady(fileName)) {
            final String path = cacheMap.getPath(fileName);

            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    // Captures the current map so the callback updates the map that held the item,
                    // even if cacheMap has been switched by the time the deletion finishes.
                    final AudioCacheMap map = cacheMap;
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                map.setFlag(fileName, false);
                                map.setState(fileName, CacheItem.CacheState.READY);
                                broadcastDeleted(fileName, path);
                            } else {
                                broadcastError(fileName, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // A missing file needs no deletion, so only the item's flag and state are
                    // reset.
                    cacheMap.setFlag(fileName, false);
                    cacheMap.setState(fileName, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Records that a cache file was not found, so later merge requests for it are skipped.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;

        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putBoolean(N_FOUND_TAG + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns the last path segment: "/data/audio/track.mp3" gives "track.mp3". Backslashes are
     * used only when no slash is present, and null gives an empty string.
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int sep = path.lastIndexOf('/');
        if (sep < 0) {
            sep = path.lastIndexOf('\\');
        }
        if (sep >= 0) {
            path = path.substring(sep + 1);
        }
        return path;
    }

    /**
     * Registers a map under a cache file name, or removes the entry when cache is null; an empty
     * or null name is ignored.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            // Thread-safe map of cache maps by file name.
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(fileName, cache);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null when the name is empty or nothing was ever registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(fileName);
    }

    /**
     * Creates the set on first use; returns false when the URI was already pending.
     */
    private boolean addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        return pendingDownloads.add(fromUri);
    }

    /**
     * Drops the set once it is empty, which isPending treats the same as an empty set.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Error broadcast with an empty file field and no message, used when no detail is available.
     */
    void broadcastEmptyError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Hands a download finished for another cache file to AudioCacheUpdater, which records it in
     * that file's map. Any empty argument makes this a no-op.
     */
    private void forwardDownloaded(String cacheFilename, String fromUri, String path, Intent intent) {
        if (cacheFilename == null || cacheFilename.isEmpty()) {
            return;
        }
        if (fromUri == null || fromUri.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        Context context = getApplicationContext();
        Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null,
                context, AudioCacheUpdater.class);
        // Copying the downloader's extras carries the autoplay flag and PendingIntent along with
        // the request.
        if (intent != null) {
            // copy extras
            updaterIntent.putExtras(intent.getExtras());
        }
        // overwrite extras
        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
        // Set after the copy so these values replace any extras of the same name taken from the
        // downloader's intent.
        updaterIntent.putExtra(EXTRA_KEY, fromUri);
        updaterIntent.putExtra(EXTRA_PATH, path);

        // On Android O and later a service started this way has to call startForeground soon after
        // starting.
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    void broadcastError(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcaster.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * True only for a non-null URI in the pending set.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Built once and reused; callers set the text and progress for each notification they post.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Lowers the active count; when it reaches zero the map is saved if it changed, and the
     * foreground notification is removed. Starting from 1 the count drops to 0 and both steps run;
     * the clamp keeps extra calls from driving it negative.
     */
    private void finishDownload() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Registers the map under the file name, so the saver can find it by the name passed in the
     * intent. A save already running for the same name makes this a no-op.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null) {
            return;
        }

        if (fileName.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(fileName, cacheMap);
        intent.putExtra(EXTRA_FILENAME, fileName);
        savingFilename = fileName;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Strictly later, so a change stamped in the same millisecond as a save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFilename);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * If nothing is registered under the name, starts from a new empty map, registers it and
     * requests a load. Otherwise reuses the registered map, attaches this service's listeners and,
     * when merge is set, merges the items of the map in use into it. In both cases the name
     * becomes the current file.
     */
    private void switchCache(String fileName, boolean merge) {

        AudioCacheMap newMap = getCacheMap(fileName);

        if (newMap == null) {
            cacheMap = new AudioCacheMap(cacheDeleteListener);
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            newMap.deleteListener = cacheDeleteListener;
            newMap.statusListener = cacheStatusListener;
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }

        currentFilename = fileName;
    }

    /**
     * Merges the items of the map in use into the map loaded for another file, makes the result
     * the current map under the current name, then deletes the other file's data file and forgets
     * it. Returns false for an empty name, the current name, or when no map is registered under
     * it.
     */
    private boolean applyMergedCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFilename)) return false;

        AudioCacheMap mergedMap = getCacheMap(fileName);
        if (mergedMap == null) return false;

        if (mergedMap != null) {
            mergedMap.deleteListener = cacheDeleteListener;
            mergedMap.statusListener = cacheStatusListener;
            if (mergedMap != cacheMap && cacheMap != null) {
                mergedMap.mergeFrom(cacheMap);
            }
            cacheMap = mergedMap;
            putCacheMap(currentFilename, cacheMap);
        }

        // Delete the merged data file and remember it as not found.
        File dataFile = getFileStreamPath(fileName);
        // The data file's path is resolved in the app's private files directory via
        // getFileStreamPath.
        final String path = dataFile.getAbsolutePath();
        if (dataFile.exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                }
            }).execute(path);
        }
        // Marked even when the file was already absent, so mergeAndDeleteCache never asks for this
        // name again.
        markNotFound(this, fileName);

        // Removing the registry entry leaves the merged map registered only under the current file
        // name.
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(fileName);
        }

        return true;
    }

    /**
     * Without a map, an empty item is returned instead of null.
     */
    public CacheItem getCacheItem(String key) {
        return cacheMap != null
                ? cacheMap.getItem(key)
                : CacheItem.empty();
    }

    public boolean isItemDownloaded(String key) {
        return cacheMap != null
                ?  cacheMap.isDownloaded(key)
                : false;
    }

    /**
     * An item must be ready for deleteCached to act and for startDownload to reuse its file.
     */
    public boolean isItemReady(String key) {
        return cacheMap != null
                ?  cacheMap.isReady(key)
                : false;
    }

    public String getItemPath(String key) {
        return cacheMap != null
                ?  cacheMap.getPath(key)
                : "";
    }

    /**
     * Changing an item's state fires cacheStatusListener, which marks the map as unsaved and
     * broadcasts the change.
     */
    public void setItemStatus(String fileName, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(fileName, status);
        }
    }

    public void setItemProgress(String fileName, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileName, progress);
        }
    }

    public void setItemFlag(String fileName, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fileName, flag);
        }
    }

    /**
     * Saves the current map under its name before switching, so its items are kept. Merging
     * happens only when no file was selected yet; for example, with currentFilename empty, items
     * gathered before any file was chosen join the selected one.
     */
    public void selectCache(String fileName) {
        if (fileName.length() <= 0) return;

        if (cacheMap != null) {
            if (fileName.equals(currentFilename)) {
                return;
            }
            if (currentFilename != null && currentFilename.length() > 0) {
                putCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
        }

        switchCache(fileName, currentFilename == null || currentFilename.length() <= 0);
    }

    /**
     * Asks the loader for another file's map with the merge flag. The result reaches
     * AudioCacheLoaderReceiver, which calls applyMergedCache. Names marked not found and the
     * current file are skipped.
     */
    public void mergeAndDeleteCache(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }

        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean(N_FOUND_TAG + fileName, false);
            }
        }

        if (notFound) {
            return;
        }

        if (fileName.equals(currentFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }

    /**
     * Returns true when the URI is already pending, when a ready item's file exists, or when a
     * download starts. Returns false when there is no map, the URL is empty, or CachePolicy
     * disallows caching. With overwrite set, the existing file is not checked.
     */
    public boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(url)) {
            return true;
        }

        if (cacheMap == null || url == null || url.length() <= 0) {
            return false;
        }

        // A ready item whose file has vanished falls through and is downloaded again.
        if (!overwrite && cacheMap.isReady(url)) {
            String path = cacheMap.getPath(url);
            File f = new File(path);
            if (f.exists()) {
                cacheMap.setState(url, CacheItem.CacheState.READY);
                Intent alreadyInCacheIntent = new Intent();
                alreadyInCacheIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyInCacheIntent.putExtra(EXTRA_FROM_URI, url);
                alreadyInCacheIntent.putExtra(EXTRA_TO_PATH, path);
                broadcaster.sendBroadcast(alreadyInCacheIntent);
                return true;
            }
        }

        if (!CachePolicy.isAllowed()) {
            return false;
        }

        // Setting the QUEUED state fires the status listener, which marks the map as unsaved.
        cacheMap.setState(url, CacheItem.CacheState.QUEUED);

        // Ensures the cache directory exists before the downloader writes into it.
        File d = new File(cacheMap.getDirectory());
        d.mkdirs();

        // The created path is stored on the item first, and the intent reads it back from the map.
        String path = cacheMap.createPath(url);
        cacheMap.setPath(url, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(url));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        // The downloader always receives false here; the overwrite argument only affected the
        // cache check above.
        intent.putExtra(EXTRA_OVERWRITE, false);

        ArrayList<String> unacceptableTypes = new ArrayList<>();
        // Rejects HTML responses, such as an error page served instead of audio.
        unacceptableTypes.add("text/html");

        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);

        // The count is raised and the notification posted only once the checks above have passed,
        // so a call that returns early leaves both as they were. finishDownload lowers the count
        // again when the download ends.
        NotificationCompat.Builder defaultBuilder = getNotificationBuilder();
        Notification notification = defaultBuilder.setContentText("").build();
        activeDownloadCount++;

        // Every download shares one notification id, so progress updates in the receiver replace
        // this same notification.
        startForeground(R.id.audio_download_notification, notification);

        startService(intent);

        // Added after the request is sent; a second call for the same URI then returns early
        // through isPending.
        addPendingDownload(url);

        return true;
    }


    /**
     * Applies downloader results for the current file, or for items the current map already marks
     * as downloaded. Other results only clear pending bookkeeping or are passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // The cache file name comes from the extra that startDownload and cancelDownload put
            // on their requests.
            boolean forMyFilename = filename != null && filename.equals(currentFilename);

            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // A start reported for another file is applied only if the current map already
                // marks the item downloaded.
                if (fromUri == null || fromUri.length() <= 0 || (!forMyFilename && !cacheMap.isDownloaded(fromUri))) {
                    return;
                }

                String path = intent.getStringExtra(EXTRA_TO_PATH);

                cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                // Adds the URI so that its later result lowers the active count even if it arrives
                // for another file.
                addPendingDownload(fromUri);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, path);
                broadcaster.sendBroadcast(broadcastIntent);
            }

            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // The downloaded flag and state are set before autoplay, so a player woken by the
                // PendingIntent sees the item as downloaded.
                if (forMyFilename || cacheMap.isDownloaded(fromUri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    cacheMap.setFlag(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the result is still
                                // recorded.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // The download counts toward the foreground total when it was for the current
                    // file or was pending; finishDownload clamps if it was never counted.
                    int count = 0;
                    if (forMyFilename) {
                        count = 1;
                    } else if (isPending(fromUri)) {
                        count = 1;
                    }

                    removePendingDownload(fromUri);

                    broadcastDownloaded(fromUri, path);

                    if (count > 0) {
                        finishDownload();
                    }
                }

                // Downloads for another cache file are handed on to the updater.
                if (!forMyFilename) {
                    // Also runs when the branch above already applied the result because the
                    // current map had the item marked as downloaded.
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    forwardDownloaded(filename, fromUri, toPath, intent);
                }

            }

            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri == null || fromUri.length() <= 0 || (!forMyFilename && !cacheMap.isDownloaded(fromUri))) {
                    return;
                }

                // Both byte counts default to 0 when absent.
                long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long size = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // The notification text shows only the target file's name, not its full path.
                String fileName = toPath != null ? fileNameOf(toPath) : "";

                NotificationCompat.Builder defaultBuilder = getNotificationBuilder();
                // Byte counts are cast to int for setProgress; for example, 512000 of 1024000
                // bytes fills half the bar.
                Notification notification = defaultBuilder
                        .setContentText(fileName)
                        .setProgress((int) size, (int) progress, false)
                        .build();

                // Reuses the foreground notification id, so this replaces the notification posted
                // by startForeground.
                notificationManager.notify(R.id.audio_download_notification, notification);


            }

            // A cancel for an item not applied here still clears a pending entry and lowers the
            // count, so the foreground state is not held forever.
            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri == null || fromUri.length() <= 0 || (!forMyFilename && !cacheMap.isDownloaded(fromUri))) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                    return;
                }

                // Setting the CANCELLED state fires the status listener, which broadcasts the
                // change.
                cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                int count = 0;
                if (forMyFilename || isPending(fromUri)) {
                    count = 1;
                    removePendingDownload(fromUri);
                }

                if (count > 0) {
                    finishDownload();
                }
            }

            // Error results follow the same filtering and bookkeeping as cancels.
            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri == null || fromUri.length() <= 0 || (!forMyFilename && !cacheMap.isDownloaded(fromUri))) {
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                    return;
                }

                cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                // The downloader's error message is sent on in EXTRA_FILE; without one, the bare
                // empty error is sent.
                String path = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (path != null && path.length() > 0) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ERROR);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILE, path);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    broadcastEmptyError();
                }

                // Only counted downloads lower the active total.
                int count = 0;
                if (forMyFilename || isPending(fromUri)) {
                    count = 1;
                    removePendingDownload(fromUri);
                }

                if (count > 0) {
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles saver results only for the file currently being saved. Each outcome clears
     * savingFilename and then starts the load waiting in pendingFilename, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                // Only a successful save advances lastSaveTime; after a cancel or error the map
                // still counts as unsaved.
                lastSaveTime = System.currentTimeMillis();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);

                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                // Callers learn of the cancelled save through BROADCAST_CANCELLED with the file
                // name.
                broadcastCancelled(filename);

                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            } else  if (SAVER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                // A failed save is reported as the bare empty error.
                broadcastEmptyError();

                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a file unless a load for the same name is running; the result
     * comes back through AudioCacheLoaderReceiver.
     */
    void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        loadingFilename = fileName;

        startService(intent);

        // Clearing it prevents a save result from starting this load a second time.
        if (fileName.equals(pendingFilename)) {
            pendingFilename = "";
        }

    }

    /**
     * Handles loader results. Merge loads go to applyMergedCache, and plain loads are applied only
     * to the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                // Merge loads never set loadingFilename, so they are matched by the flag rather
                // than the name.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (applyMergedCache(filename)) {
                        // Stamping a change makes the next save write the merged map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A plain load for a file that is no longer current is dropped.
                    if (filename == null || !filename.equals(currentFilename)) {
                        return;
                    }

                    // Takes the map registered under this name and merges the items of the map in
                    // use into it. Because loadingFilename still holds this name, a load that
                    // switchCache might request here is skipped.
                    switchCache(filename, true);

                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    // Stamped so the merged items are written by the next save.
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    // Cleared last, after the switch, so the repeat check above stays in force
                    // during switchCache.
                    loadingFilename = "";
                }

            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }

                broadcastCancelled(filename);

                // Frees the guard so the same file can be loaded again.
                loadingFilename = "";
            }else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file during a merge is only remembered, so the merge is not retried
                // and no error is broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }
                    broadcastEmptyError();
                    loadingFilename = "";
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Failed merge loads are ignored; loadingFilename belongs only to plain loads and
                // is left as it was.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                } else {
                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }

                    broadcastEmptyError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Closes out downloads that were handed to AudioCacheUpdater. Each result for a pending key
     * removes it and lowers the active count; a save also fires autoplay and broadcasts
     * DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }

                // The updater reports the stored path under EXTRA_PATH, not EXTRA_TO_PATH.
                String path = intent.getStringExtra(EXTRA_PATH);

                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {

                        }
                    }
                }

                // The DOWNLOADED broadcast goes out either way; only pending keys lower the
                // foreground count.
                if (isPending(key)) {
                    removePendingDownload(key);
                    broadcastDownloaded(key, path);
                    finishDownload();
                } else  {
                    broadcastDownloaded(key, path);
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }

                // A cancelled update only releases the pending entry and the foreground count;
                // nothing is broadcast.
                if (isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }

                // An update error is handled like a cancel, with no broadcast.
                if (isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
        }
    }
}
