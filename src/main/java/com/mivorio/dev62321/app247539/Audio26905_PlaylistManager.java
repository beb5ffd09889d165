/*
 * Runs playlist work on the IntentService worker thread, driven by intents. LOAD reads a named
 * file through a PlaylistLoader and checks its age. EXPAND builds a new playlist from the static
 * loadedPlaylist plus four string-array resources, and SAVE writes loadedPlaylist to a file. Each
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * other components can poll it through readStatus and the is* helpers without binding. Results go
 * out as local broadcasts whose actions share actionPrefix, and CANCEL is caught in onStartCommand
 * on the main thread so it can flag the running loader or expander.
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

/*
 * This IntentService manages the loading, expanding and saving of playlists.
 */
@SuppressWarnings("WeakerAccess")
public class Audio26905_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build names the same way.
     */
    private static final String actionPrefix = "com.mivorio.dev62321.app247539.Audio26905.PlaylistManager.";

    /**
     * Name of the private preferences file holding the last STATUS; readStatus opens the same
     * name, so both must stay equal.
     */
    private static final String PREFS_NAME = "com.mivorio.dev62321.app247539.Audio26905.PlaylistManager";

    private static final String EXTRA_FILENAME = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME";
    /**
     * Long extra in milliseconds; LOAD uses 86400000 (one day) when it is absent, and zero or a
     * negative value turns the age check off.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These resource-id extras are read only by EXPAND, and a missing one reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static String getActionPrefix() {
        return actionPrefix;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Written by setStatus on the worker thread and read in onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and checked by the LOAD and EXPAND branches after
     * their work.
     */
    private volatile boolean cancelled;
    /**
     * Hold the current worker so CANCEL and onDestroy can reach it; each LOAD or SAVE replaces
     * loader, and each EXPAND replaces expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The most recently loaded playlist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Sends broadcast.ERROR carrying the current status name; the file name and playlist id extras
     * are added only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Broadcast an intent so subscribers will know status
        Intent broadcast = new Intent();
        broadcast.setAction(actionPrefix + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when preferences are unavailable, so setStatus skips persisting instead of
     * failing.
     */
    private SharedPreferences.Editor getPrefsEditor() {
        SharedPreferences prefs = getPrefs();
        if(prefs == null) {
            return null;
        }
        return prefs.edit();
    }

    /**
     * Updates the field, then commits the name synchronously under STATUS, so a readStatus call
     * from another component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences.Editor editor = getPrefsEditor();
        if(editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise valueOf maps the stored name back
     * and throws IllegalArgumentException if it is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs == null) {
            return PlaylistStatus.UNKNOWN;
        }
        if(prefs.contains("STATUS") == false) {
            return PlaylistStatus.UNKNOWN;
        }
        String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        return PlaylistStatus.valueOf(status);
    }

    /**
     * Returns the playlist only when it is fresh; otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING, while a cancelled or failed load returns null and leaves status
     * as it was (LOADING).
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before the load starts, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                if(loader.isCancelled()) {
                    return result;
                }
                if(loader.isFailed()) {
                    return result;
                }

                long lastModified = loader.timestamp;
                long age = now - lastModified;
                // With maxAge 86400000 and a file modified 90000000 ms before now, age exceeds
                // maxAge and the result is STALE. A timestamp in the future gives a negative age,
                // which is also stale, while maxAge 0, as createLoadIntent sends, accepts any age.
                if(maxAge > 0
                        && (age < 0 || age > maxAge)) {
                    /*
                     * The playlist file is older than the allowed
                     * maximum age.
                     */
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Notify any potential listeners that the playlist has been loaded
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND instead of ERROR_LOADING, so callers can
                // tell the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty name, or
     * an IOException ends in ERROR_SAVING plus broadcast.ERROR, because error starts true and the
     * invalid-argument path falls through to the report.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = true;
        if(playlist != null
                && fileName != null
                && "".equals(fileName) == false) {

            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }

            try {
                loader.save(this, fileName);
                // Cleared only after save returns, so an exception leaves error true.
                error = false;

                setStatus(PlaylistStatus.SAVED);

                // Broadcast an intent so subscribers will know results
                Intent broadcast = new Intent();
                broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);

                // Send the broadcast
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }

        if(error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Reads the persisted status instead of the field, so it works from any component without a
     * service instance; EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        switch(status) {
            case LOADING:
            case EXPANDING:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * EXPANDING returns true here as well as in isLoading.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        switch(status) {
            case SAVING:
            case EXPANDING:
                return true;
            default:
                break;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        switch(status) {
            case EXPANDING:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * IntentService needs a name for its worker thread, which handles queued intents one at a time
     * in arrival order.
     */
    public Audio26905_PlaylistManager() {
        super("Audio26905_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, since onHandleIntent and broadcastError rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the worker thread; an intent whose action matches none of the branches does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        final String action = intent.getAction();

        if((actionPrefix + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The default applies only when the extra is absent; createLoadIntent always sends 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                    86400000L);

            if(fileName != null
                    && "".equals(fileName) == false) {
                Playlist playlist = loadPlaylist(fileName, maxAge);

                // Checked after loading, because a CANCEL handled on the main thread may have
                // flagged a worker while the load ran.
                if(cancelled
                        || (loader != null
                            && loader.isCancelled())
                        || (expander != null
                            && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if(playlist != null) {
                    if(playlist != null) {
                        // Broadcast an intent so subscribers will know results
                        Intent broadcast = new Intent();
                        broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored statically so a later EXPAND or SAVE intent, or
                        // getLoadedPlaylist, can use it.
                        loadedPlaylist = playlist;

                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Send the broadcast
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Broadcast an intent so subscribers will know status
                    Intent broadcast = new Intent();
                    broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND, ERROR_LOADING or, for a failed load, still
                    // LOADING, which tells receivers why no playlist came back.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // A null or empty file name is reported as an error without touching the file
                // system.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if((actionPrefix + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;

            // EXPAND works only on a playlist that is already loaded or set; without one it
            // reports ERROR_EXPANDING with no id.
            Playlist sourcePlaylist = loadedPlaylist;
            if(sourcePlaylist != null) {
                String playlistId = (sourcePlaylist != null)  ?  sourcePlaylist.id  :  null;

                // Extract all extras from the intent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // A null name still passes the empty-string test, so saving can be requested
                // without a name, and savePlaylist then reports ERROR_SAVING.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Should we write our results to the playlist file?
                boolean saveAfterExpanding = (("".equals(fileName) == false)  &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // These get populated from the resources if needed.
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;

                // Expand the playlist unless cancelled
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                } else if(sourcePlaylist != null) {
                    final Resources resources = getResources();
                    if(resources != null) {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                sourcePlaylist.name);

                        if(expander != null) {
                            // Copy the source playlist's properties and tracks
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            // Playlist-level fields come from the source, so the rebuilt playlist
                            // keeps its folder, description, artist and album; only the tracks
                            // come from the arrays.
                            expander.path = sourcePlaylist.folder;
                            expander.description = sourcePlaylist.description;
                            expander.artist = sourcePlaylist.artist;
                            expander.album = sourcePlaylist.album;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result, so a CANCEL that arrived during addTracks wins over a
                // built playlist.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if(playlist != null) {
                    // Listeners are given the source playlist, while the broadcast below carries
                    // the new playlist's id.
                    setStatus(PlaylistStatus.EXPANDED);

                    /*
                     * Notify interested listeners that a playlist
                     * has just been expanded.
                     */
                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    if(playlist != null) {
                        // Broadcast an intent so subscribers will know results
                        Intent broadcast = new Intent();
                        broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Send the broadcast
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Runs after the EXPANDED broadcast, so status moves on to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if((actionPrefix + "action.SAVE").equals(action)) {
            // SAVING is set here and again inside savePlaylist; a null loadedPlaylist ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist sourcePlaylist = loadedPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(sourcePlaylist, fileName);
        } else if((actionPrefix + "action.CANCEL").equals(action)) {
        }
    }

    /**
     * Static, so the playlist outlives any one service instance and is shared across the package.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can flag work
     * the worker thread is busy with. The intent is still passed to super and later reaches
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if((actionPrefix + "action.CANCEL").equals(action)) {
                cancelled = true;

                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels any loader or expander still
                // running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so an in-progress write is not marked
        // cancelled.
        if(status != PlaylistStatus.SAVING && loader != null) {
            if(loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, so loads started through it skip the
     * staleness check.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(actionPrefix + "action.LOAD", null, context, Audio26905_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

}
