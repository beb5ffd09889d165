/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus through
 * setStatus, both in a volatile field and in SharedPreferences, so the static readStatus,
 * isLoading, isSaving and isExpanding helpers can answer from any component without binding to the
 * service. The static currentPlaylist links the requests. A load or setCurrentPlaylist fills it,
 * an expand reads it and replaces it with the expanded copy, and a save writes whatever it then
 * holds. Cancel requests arrive through onStartCommand on the main thread, which marks fileStore
 * and expander cancelled; the worker checks those marks after its work returns.
 */
package com.mivorio.dev62321.app247539;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * off the UI thread.
 */
public class Audio26694_PlaylistManager extends IntentService {

    /**
     * Action names use APP_PREFIX while extra keys use PREFIX, so senders and receivers must use
     * these same constants rather than rebuilding the strings.
     */
    private static final String APP_PREFIX = "com.mivorio.dev62321.app247539.Audio26694.PlaylistManager.";

    private static final String PREFS_FILE_NAME = "com.mivorio.dev62321.app247539.Audio26694.PlaylistManager";
    /**
     * setStatus stores the enum constant's name under this key, and readStatus turns it back into
     * a constant with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_CANCEL = APP_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = APP_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = APP_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = APP_PREFIX + "action.EXPAND";
    private static final String PREFIX = "com.mivorio.dev62321.app247539.PlaylistManager.";
    private static final String ACTION_PLAYLIST_NOT_LOADED = APP_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED = APP_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = APP_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = APP_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String ACTION_PLAYLIST_ERROR = APP_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";

    /**
     * The worker thread assigns this during EXPAND, and onStartCommand and onDestroy read it on
     * the main thread, which is why it is volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * This is static, so the playlist outlives a single service instance and is shared by all
     * requests and by getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * onStartCommand sets this to true. The LOAD branch checks it after loading, and the EXPAND
     * branch checks it before expanding.
     */
    private volatile boolean cancelled;

    /**
     * onCreate assigns this, and every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Each load or save replaces this with a new loader, so a cancel only affects the most recent
     * file operation.
     */
    private volatile Playlist.PlaylistLoader fileStore;

    /**
     * broadcastError and the not-loaded broadcast read this in-memory copy to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an IntentService with a default name for the worker thread.
     */
    public Audio26694_PlaylistManager() {
        super("Audio26694_PlaylistManager");
    }

    /**
     * Intent to load the playlist stored in a particular file, regardless of its age.
     * @param context context used to create intent (could be this).
     * @param fileName name of file to load playlist from
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent, so it can only be delivered to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio26694_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Passing zero as max age will cause task to load regardless of age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever no fresh playlist is produced. Status becomes STALE, NOT_FOUND or
     * ERROR_LOADING for those cases, and stays unchanged when the loader reports cancelled or
     * failed. Example: with maxAgeMilliSecs 86400000 and a timestamp 25 hours old, the age is
     * 90000000, which is over the limit, so the result is STALE and null. A timestamp in the
     * future gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;
        // fileStore is a load/save object which does the actual work
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // The time is taken before load runs, so the duration of the load itself does not
                // count toward the playlist's age.
                long dateCreated = System.currentTimeMillis();
                fileStore.load(this, fileName);
                if (fileStore.isCancelled() || fileStore.isFailed()) {
                    // Loading was cancelled or did not complete
                    return loadedPlaylist;
                }
                // Despite its name, this value is a difference in milliseconds, compared directly
                // against maxAgeMilliSecs.
                long ageSecs = dateCreated - fileStore.timestamp;
                if ((maxAgeMilliSecs > 0) && ((ageSecs < 0) || (ageSecs > maxAgeMilliSecs))) {
                    // Too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is only built after the age check passes, so stale data never
                // reaches AudioService or currentPlaylist.
                loadedPlaylist = fileStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent sends the loaded broadcast.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads from preferences, so it still reports the last recorded status when the service is not
     * running. It returns UNKNOWN if nothing has been stored. valueOf throws
     * IllegalArgumentException if the stored text is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Restore preferences
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE_NAME, 0);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Returns the action prefix (APP_PREFIX), not the PREFIX used for extra keys.
     */
    public static String getPrefix() {
        return APP_PREFIX;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests work from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio26694_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, skips the save and falls through to
        // ERROR_SAVING and an error broadcast that carries that file name.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                // fall out of if and report error
                e.printStackTrace();
            }
        }
        // Reached both on invalid input and after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so a readStatus call from another component sees the new value
     * as soon as this method returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, 0);
        if (settings != null) {
            // Using a SharedPreferences.Editor allows us to defer the save (using commit() at end)
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, playlistStatus.name());
                // Saves editor changes as a transaction, so it's all or nothing
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, which tells receivers which operation failed
     * and how. The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too.
     */
    static boolean isLoading(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before onHandleIntent, because every broadcast uses this instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops unfinished loading and expanding before the service goes away;
     * a save in progress is left alone.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; only a pending or running load has its loader
        // state set to CANCELLED.
        if (status != PlaylistStatus.SAVING && fileStore != null
                && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread to handle each request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService queues intents, so load, expand and save never overlap one another. A
        // cancel instead takes effect through onStartCommand while the current job is still
        // running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the file name is checked, so a request without a name moves
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked only after loadPlaylist returns. Any of three marks
                    // triggers it: the service-wide flag, the loader's state, or a cancelled
                    // expander left over from an earlier expand.
                    if ((cancelled) || (fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    // currentPlaylist is updated before the broadcast is sent, so a receiver that
                    // calls getCurrentPlaylist gets the newly loaded playlist.
                    if (playlist != null ) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Sent for stale, missing and unreadable files, and when the loader failed
                        // without being cancelled; the status extra says which case applies.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        // Params are filename and status
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from a snapshot of currentPlaylist. Without an earlier load or
                // setCurrentPlaylist, the request ends in ERROR_EXPANDING with an error broadcast
                // that has no extras.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String currentPlaylistId = basePlaylist.id;
                    Playlist playlist = null; // Expanded playlist
                    // Each resource id defaults to 0 when the extra is missing. getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, so senders
                    // need to supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires the flag and a name that is not the empty string. A null
                    // name passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if ((cancelled)) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander is created for each request. It copies the base
                            // playlist's id and name, and its author, artist, description and
                            // image from the lines below.
                            expander = new Playlist.PlaylistExpander(
                                    basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.author = basePlaylist.author;
                                expander.artist = basePlaylist.artist;
                                expander.description = basePlaylist.description;
                                expander.imageUrl = basePlaylist.imageUrl;

                                // This is where the real work of expansion happens
                                playlist = expander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while addTracks is running is detected here, after
                    // build, and the built playlist is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the base playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);

                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later SAVE request writes the
                            // expanded tracks.
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs synchronously on this worker thread, so the status goes
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Playlist to save will be current playlist and filename is attribute of intent
                Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If cancellation was requested, stop whatever job is in progress.
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread before the cancel intent is queued, so it can flag work
            // the worker thread is doing right now. The cancel intent itself still reaches
            // onHandleIntent, where it does nothing.
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
