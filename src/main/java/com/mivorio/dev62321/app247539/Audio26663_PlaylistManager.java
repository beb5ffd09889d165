/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through PlaylistLoader,
 * rejects data older than the requested age, and stores the result in the static currentPlaylist.
 * An expand builds a new playlist from currentPlaylist plus four string-array resources through
 * PlaylistExpander, and can then save it; a save writes currentPlaylist to a file, so both need a
 * prior load or setCurrentPlaylist. Each stage records a PlaylistStatus in the status field and in
 * private SharedPreferences, which the static getStatus helpers read without a running instance. A
 * cancel intent is acted on in onStartCommand on the main thread, setting flags and loader or
 * expander state that the worker checks after it loads or expands.
 */
package com.mivorio.dev62321.app247539;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev62321.app247539.Playlist.PlaylistExpander;
import com.mivorio.dev62321.app247539.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio26663_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.mivorio.dev62321.app247539";
    private static final String CLASS_PREFIX = "Audio26663";
    /**
     * Serves both as the SharedPreferences file name and, with a trailing dot, as the prefix of
     * every action and broadcast string below, so they share one namespace.
     */
    private static final String PREFERENCES_NAME = PACKAGE_NAME + "." + CLASS_PREFIX + ".PlaylistManager";
    private static final String ACTION_PREFIX = PREFERENCES_NAME + ".";

    /**
     * Key under which setStatus stores the enum constant name and getStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Actions accepted by the service; CANCEL is acted on in onStartCommand because IntentService
     * queues intents, and a cancel waiting behind a running load or expand would arrive too late.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras for load requests; MAX_AGE is in milliseconds, and a value of 0 or less turns off the
     * staleness check in loadPlaylist.
     */
    static final String COM_MIVORIO_PLAYLISTMANAGER_EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    static final String COM_MIVORIO_PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String COM_MIVORIO_PLAYLISTMANAGER_EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    /**
     * PLAYLIST_ID travels in loaded, expanded and error broadcasts; the four RES_ID extras name
     * string-array resources read by the expand action, and all four must be supplied.
     */
    static final String COM_MIVORIO_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    static final String COM_MIVORIO_PLAYLISTMANAGER_EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";

    static final String COM_MIVORIO_PLAYLISTMANAGER_EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";

    static final String COM_MIVORIO_PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String COM_MIVORIO_PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String COM_MIVORIO_PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    static final String COM_MIVORIO_PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String COM_MIVORIO_PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String COM_MIVORIO_PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String COM_MIVORIO_PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String COM_MIVORIO_PLAYLISTMANAGER_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; each
     * new instance starts at UNKNOWN while the persisted copy keeps the last stored value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcaster;

    /**
     * Set by a cancel intent and read by the worker; nothing in this class clears it, so once set,
     * every later load or expand handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander most recently created by the worker, kept in fields so
     * onStartCommand and onDestroy can reach them; savePlaylist also replaces playlistLoader.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives the service instance and is shared with the static accessors and with
     * later expand and save requests.
     */
    private static Playlist currentPlaylist;

    public Audio26663_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio26663_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once here because onHandleIntent and the helpers send every result through it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it reaches a load or expand
            // already running on the worker.
            if (Audio26663_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    // The loader is stopped by writing its state directly, whereas the expander is
                    // stopped through its cancel method.
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still handed to super, which queues it for onHandleIntent, where
        // the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0L turns off the staleness check, so a stored playlist of any age is
        // accepted.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio26663_PlaylistManager.class)
                .putExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_FILENAME, filename)
                .putExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works while no instance is
     * running and yields UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                // valueOf needs an exact constant name, which setStatus provides by writing
                // status.name().
                result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        // Public so code outside the package can build intent filters, since the action constants
        // themselves are package-private.
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Lets callers seed the playlist used by later expand and save requests without loading a
        // file.
        Audio26663_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    // The status is also persisted so other components can query it.
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so getStatus in another component sees the new
                // value as soon as this returns; setStatus is called only from worker-thread code.
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one intent at a time, so loads, expands and saves
        // never overlap; each branch first records its in-progress status.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio26663_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_FILENAME);
                // The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
                // is absent; createLoadIntent always supplies 0L.
                long maxAgeInMilliSecs = intent.getLongExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING without creating a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMilliSecs);

                    // Even a finished load is discarded if any cancel flag is set;
                    // playlistExpander here may be one left over from an earlier expand.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist means loadPlaylist stored STALE, NOT_FOUND or ERROR_LOADING, or
                // left LOADING when the loader reported cancel or failure; that status goes out in
                // the not-loaded broadcast.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(COM_MIVORIO_PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success, so a failed load keeps the
                        // previous playlist available to expand and save.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);

                        return;
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(COM_MIVORIO_PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local snapshot of the static field, so the steps below work on one playlist
                // even if setCurrentPlaylist runs meanwhile.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    String currentPlaylistId = sourcePlaylist.id;

                    // A missing extra defaults to 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_FILENAME);
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename other than ""; a
                    // null filename passes this test and ends in ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so onStartCommand and onDestroy
                            // can cancel it during addTracks or build.
                            playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                PlaylistExpander expander = playlistExpander;
                                // The expander is seeded with the source id and name, and its
                                // description, author, image URL and artist are copied from the
                                // source playlist.
                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.artist = sourcePlaylist.artist;
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after building, so a cancel that arrives mid-build discards the
                    // result, reported with the id captured before expanding.
                    if ((playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(COM_MIVORIO_PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs on the same worker thread right after the expanded broadcast,
                            // so receivers see the expanded broadcast before the saved or error
                            // one.
                            savePlaylist(playlist, filename);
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

                String filename = intent.getStringExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the loaded playlist, or null when the loader reports cancel or failure, the data is
     * too old, or the file is missing or unreadable; it sets FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, and leaves LOADING in place on loader cancel or failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        playlistLoader = new PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // now is taken before load, so the time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    return playlist;
                }

                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
                // exceeds the limit and the status is STALE; a timestamp in the future gives a
                // negative age and is also stale.
                long age = now - playlistLoader.timestamp;
                if (maxAgeInMilliSecs > 0) {
                    if (age < 0 || age > maxAgeInMilliSecs) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                playlist = playlistLoader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // Called before onHandleIntent checks the cancel flags, so AudioService may hear
                // of a playlist that is then discarded.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistLoader and broadcasts SAVED on success; a null
     * playlist, a null or empty filename and an IOException all fall through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // Replaces playlistLoader, so a later cancel targets this saver, while onDestroy
                // leaves it alone as long as the status is SAVING.
                playlistLoader = new PlaylistLoader(playlist);
                try {
                    if (playlistLoader != null) {
                        playlistLoader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent intent = new Intent();
                        intent.setAction(COM_MIVORIO_PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(intent);

                        // This return keeps the success path from reaching the error status below.
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the current status name so receivers can tell which stage failed; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(COM_MIVORIO_PLAYLISTMANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(COM_MIVORIO_PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running or pending load is cancelled; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last stage recorded by any
     * instance, including one destroyed before it finished.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
