/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action:
 * loadPlaylist and savePlaylist do the file work through a Playlist.PlaylistLoader, and expansion
 * goes through a Playlist.PlaylistExpander. Every step records a PlaylistStatus through setStatus,
 * which also writes its name to private SharedPreferences, so the static getStatus and is* helpers
 * can read progress without a service reference. The loaded or expanded playlist is kept in a
 * static field that other classes read, and cancel requests take effect in onStartCommand rather
 * than waiting in the queue.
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
 * Provides for background loading/expanding/saving of playlists while tracking the current status
 * as a SharedPreference.
 */

public class Audio25665_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev62321.app247539.Audio25665.PlaylistManager.";
    private static final String PREF_FILENAME = "com.mivorio.dev62321.app247539.Audio25665.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev62321.app247539.PlaylistManager.extra.";

    /**
     * Broadcast actions are built from ACTION_PREFIX, so receivers can match them against the
     * value returned by getActionPrefix.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status written by setStatus; the broadcasts read their status
     * extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio25665_PlaylistManager() {
        super("Audio25665_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * All three checks read the persisted status, so they reflect the last step any service
     * instance recorded, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist loads
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio25665_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that no enum constant
     * matches makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a load or
        // expansion that is already running on the worker. The cancel intent is still queued
        // afterwards, and onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone, so stopping the service does not mark
        // the save cancelled. Any pending or running expansion is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            // Issue cancellation for loading
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // A null or empty file name fails at once with ERROR_LOADING. Otherwise
                // cancellation is checked first, through the flag, the loader or the expander, and
                // then a null result sends a not-loaded broadcast.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING. When the loader reports failure without an exception, no
                        // new status is set, so the status stays LOADING.
                        if (playlist == null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(i);
                        } else {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast is sent,
                                // so receivers that call getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                i.putExtra(EXTRA_FILENAME, fileName);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist already held in currentPlaylist, so a load must
                // have succeeded first; if none is held, the result is ERROR_EXPANDING with no
                // ids.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Resource ids default to 0 when an extra is missing; getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion happens only when the boolean extra is set and the file
                // name is not an empty string. savePlaylist then rejects a null name.
                boolean saveAfterExpanding = false;
                if (!"".equals(saveFileName)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    Resources r = getResources();
                    if (r != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            // A local reference is used so the artist, image, album and genre
                            // settings and the build call all act on the same expander instance.
                            Playlist.PlaylistExpander current = expander;
                            current.artist = playlist.artist;
                            current.imageUrl = playlist.imageUrl;
                            current.album = playlist.album;
                            current.genre = playlist.genre;
                            expanded = current.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after building, because a cancel from onStartCommand can arrive while
                // addTracks is running.
                if (expander != null) {
                    if (expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expanded != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with a load, the expanded playlist becomes current before the
                        // broadcast goes out, and any save afterwards writes that expanded
                        // playlist.
                        setCurrentPlaylist(expanded);
                        i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, saveFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * The age is measured from the time just before the load call. Example: a max age of 86400000
     * and a saved timestamp 172800000 ms earlier gives STALE and a null result. A timestamp in the
     * future, giving a negative age, is also treated as STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled()) {
                    // Do nothing
                } else if (loader.isFailed()) {
                    // Do nothing
                } else {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist, a null or empty file name and an IOException during the write all end in
     * ERROR_SAVING with an error broadcast. Only a successful write sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean problem = playlist == null;
        if (!problem) {
            problem = fileName == null || "".equals(fileName);
        }
        if (!problem) {
            setStatus(PlaylistStatus.SAVING);
            // The save replaces the loader field, so a later cancel or onDestroy acts on this save
            // loader; onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                 try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(i);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    problem = true;
                }
            } else {
                return;
            }
        }
        if (problem) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Uses commit, which writes synchronously, so the stored status is already in place when the
     * broadcast that follows is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The file name and playlist id extras are added only when they are non-null; the status extra
     * carries the specific failure or cancellation.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
