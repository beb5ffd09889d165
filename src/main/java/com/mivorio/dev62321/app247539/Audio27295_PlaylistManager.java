/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records its progress
 * through setStatus, which keeps the status in a field and in shared preferences, so the static
 * query helpers can read it from any context. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which the expand and save actions read, so a load or a setCurrentPlaylist call
 * must come before them. Cancel intents are caught in onStartCommand on the main thread and flag
 * the volatile cancelled, loader and expander fields that the worker checks.
 */
package com.mivorio.dev62321.app247539;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio27295_PlaylistManager extends IntentService {
    /**
     * Builds an explicit ACTION_LOAD intent for this service. Max age 0 turns off the staleness
     * check in loadPlaylist, because that check only runs when maxAge > 0. Without the extra,
     * onHandleIntent would fall back to 24 hours (24 * 60 * 60000 = 86,400,000 ms).
     */
    static Intent createLoadIntent(Context context, String streamsFile) {
        Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Audio27295_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, streamsFile);
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        // The loader is kept in a field rather than a local so that onStartCommand and onDestroy
        // can mark it cancelled while load() is running.
        loader = new Playlist.PlaylistLoader();

        Playlist loadedPlaylist = null;

        if (loader == null)
            return null;

        try {
            // The clock is read before load() starts, so the age is measured from the start of the
            // load, not from its end.
            long serverTime = System.currentTimeMillis();

            loader.load(this, fileName);

            // A cancelled or failed load returns null without touching the status, which stays
            // LOADING; onHandleIntent then checks the cancel flags.
            if (loader.isCancelled() || loader.isFailed())
                return null;

            // Example: now = 100,000 and loader.timestamp = 40,000 give age 60,000, which is stale
            // when maxAge is 50,000. A timestamp later than the clock gives a negative age, which
            // also counts as stale.
            long age = serverTime - loader.timestamp;

            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            loadedPlaylist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService is told about the playlist here, before onHandleIntent stores it as
            // current and broadcasts PLAYLIST_LOADED.
            com.mivorio.dev62321.app247539.AudioService.onPlaylistLoaded(loadedPlaylist);
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Builds a new playlist from four parallel string-array resources (links, titles,
     * descriptions, track types). It copies the folder, artist, album and genre of the source
     * playlist onto the expander. It returns null when thePlaylist is null. An ID of 0 or one that
     * names no array makes getStringArray throw Resources.NotFoundException, and that exception
     * leaves onHandleIntent.
     */
    private Playlist expandPlaylist(Playlist thePlaylist, int filesResID, int titlesResID, int descriptionsResID, int trackTypesResID) {
        String playlistID = null;
        Resources r = null;
        String[] expandedLinks = null;
        String[] expandedTitles = null;
        String[] expandedDescriptions = null;
        String[] expandedTrackTypes = null;
        Playlist expandedPlaylist = null;

        if (thePlaylist != null) {
            playlistID = thePlaylist.id;
            r = getResources();
        }

        if (r != null) {
            // Stored in a field so that a cancel from onStartCommand or onDestroy can call
            // expander.cancel() during addTracks/build.
            expander = new Playlist.PlaylistExpander(playlistID, thePlaylist.name);

            if (expander != null) {
                expandedLinks = r.getStringArray(filesResID);
                expandedTitles = r.getStringArray(titlesResID);
                expandedDescriptions = r.getStringArray(descriptionsResID);
                expandedTrackTypes = r.getStringArray(trackTypesResID);

                expander.path = thePlaylist.folder;
                expander.artist = thePlaylist.artist;
                expander.album = thePlaylist.album;
                expander.genre = thePlaylist.genre;

                expandedPlaylist = expander.addTracks(expandedLinks, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
            }
        }

        return expandedPlaylist;
    }

    private void savePlaylist(Playlist savedPlaylist, String filename) {
        // A null playlist, a null or empty filename, or an IOException all fall through to
        // ERROR_SAVING and an error broadcast. Only a successful save returns early after
        // PLAYLIST_SAVED.
        if (savedPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the field matters: onDestroy skips cancelling the loader while the status
            // is SAVING, so an in-progress save is not marked cancelled.
            loader = new Playlist.PlaylistLoader(savedPlaylist);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }


        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

        return;
    }

    /**
     * Static, so it is shared by the static accessors and outlives each service instance. Load and
     * expand write it; expand and save read it.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * An in-memory copy of the persisted status. broadcastError and the not-loaded broadcast read
     * it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Prefix of the actions and broadcasts of this service
    public static String getPrefix() {
        return "com.mivorio.dev62321.app247539.Audio27295.PlaylistManager.";
    }

    /**
     * The status is stored under PREF_STATUS in this private preferences file as the enum
     * constant's name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev62321.app247539.Audio27295.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // These actions perform the operation, and the status is then returned via a broadcast intent
    private static final String ACTION_LOAD = "com.mivorio.dev62321.app247539.Audio27295.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev62321.app247539.Audio27295.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev62321.app247539.Audio27295.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev62321.app247539.Audio27295.PlaylistManager.action.CANCEL";

    // These are extras for the loading (or saving, etc) actions
    private static final String EXTRA_FILENAME = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME";
    /**
     * A long in milliseconds. When it is missing, onHandleIntent uses 24 hours; 0 or a negative
     * value turns off the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A boolean. When it is true and the filename is not empty, the expanded playlist is saved to
     * EXTRA_FILENAME right after the expand.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    // Broadcasts
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev62321.app247539.Audio27295.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev62321.app247539.Audio27295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev62321.app247539.Audio27295.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev62321.app247539.Audio27295.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Reads the status that setStatus persisted, so callers outside the worker can poll progress.
     * It returns UNKNOWN when nothing has been stored yet. A stored name that is not an enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Default value
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusValue = getStatus(context);

        return statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusValue = getStatus(context);

        return statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is set first, because broadcastError reads it right after. commit() writes
     * synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus statusValue) {
        status = statusValue;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, statusValue.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current status field, so every caller sets the status before
     * calling this.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public Audio27295_PlaylistManager() {
        super("Audio27295_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast in this class goes through this manager, so it must exist before
        // onHandleIntent runs; onCreate guarantees that.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress, so a save
        // in progress is not cut short. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60000L);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation can come from the cancelled flag, a loader marked CANCELLED, or
                    // an expander cancelled during this instance. Any of them turns the result
                    // into CANCELLED_LOADING sent as an error broadcast, whether or not a playlist
                    // came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                        return;
                    }

                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored as current before the broadcast is sent, so
                            // receivers can fetch it with getCurrentPlaylist.
                            Audio27295_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why loading stopped: STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                }
                else {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                int filesResID;
                int titlesResID;
                int descriptionsResID;
                int trackTypesResID;
                String fileName;
                boolean saveAfterExpand;
                Playlist thePlaylist;

                // Expansion always works on the current playlist, so with nothing loaded it fails
                // at once with ERROR_EXPANDING.
                thePlaylist = Audio27295_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistID = thePlaylist.id;
                filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here. A null filename passes this test,
                // and savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, thePlaylist.id);
                }
                else
                    expandedPlaylist = expandPlaylist(thePlaylist, filesResID, titlesResID, descriptionsResID, trackTypesResID);

                // A cancel arriving during expandPlaylist reaches it through expander.cancel(), so
                // the check comes after the call.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the source playlist, while the expanded one replaces
                    // it as current just below.
                    com.mivorio.dev62321.app247539.AudioService.onPlaylistExpanded(thePlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio27295_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpand) {
                        // The save runs after the EXPANDED broadcast. savePlaylist moves the
                        // status on to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }

                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the current playlist. A null current playlist or filename ends in
                // ERROR_SAVING and an error broadcast.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // IntentService hands intents to onHandleIntent one at a time, so a cancel queued
            // there would only be seen after the running job. Here it takes effect on the main
            // thread at once.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also runs onDestroy, which applies the same cancel checks
                // to the loader and expander.
                stopSelf();
            }
        }

        // The superclass queues the intent as usual; for CANCEL, onHandleIntent does nothing
        // further.
        return super.onStartCommand(intent, flags, startId);
    }
}
