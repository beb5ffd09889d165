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
 * Runs playlist jobs on a background IntentService, one queued intent at a time: loading a saved
 * playlist by filename, expanding the current playlist from four string-array resources, and
 * saving it. Each outcome goes out as a local broadcast whose action starts with getActionPrefix.
 * The current playlist sits in a static field shared with the rest of the app. Each PlaylistStatus
 * is kept both in a field and in SharedPreferences, so other components can query it through
 * readStatus and the is... helpers. A CANCEL intent acts in onStartCommand as soon as it arrives,
 * flagging the service and cancelling any loader or expander.
 */
public class Audio25655_PlaylistManager extends IntentService {
    /**
     * Read and replaced through the static accessors; onHandleIntent replaces it only after a
     * successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent and never cleared in this instance, so every later LOAD or
     * EXPAND it handles reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * The loader, expander and status fields are volatile because onStartCommand and onDestroy
     * read them on the main thread while onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;
    /**
     * Set in onCreate; every broadcast goes through it, so receivers must register with the same
     * LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio25655_PlaylistManager() {
        super("Audio25655_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sends broadcast.ERROR with the current status name, and adds the filename and the playlist
     * id only when they are non-null; callers set the failure status first so the extra reflects
     * it.
     */
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS", status.name());
        if (s != null) {
            intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds a LOAD intent with max age 0, which loadPlaylist treats as no age limit; a LOAD
     * intent without that extra defaults to 86400000 ms, which is 24 hours.
     */
    static Intent createLoadIntent(final Context context, final String s) {
        final Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio25655.PlaylistManager.action.LOAD", null, context, Audio25655_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return Audio25655_PlaylistManager.currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev62321.app247539.Audio25655.PlaylistManager.";
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component without a reference to the service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null for a cancelled or failed loader, a copy older than maxAge (STALE), a missing
     * file (NOT_FOUND) or an I/O error (ERROR_LOADING). A cancelled or failed loader sets no
     * status here, so LOADING from onHandleIntent stays in place.
     */
    private Playlist loadPlaylist(final String s, final long maxAge) {
        // Kept in the field so onStartCommand and onDestroy can cancel this load while it runs.
        this.loader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader loader = this.loader;
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before loading. With maxAge 86400000 and a copy stamped
                // 90000000 ms earlier, age exceeds maxAge and the result is STALE.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, s);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // a non-positive max age accepts any saved copy
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about a fresh load; the caller stores the playlist
                    // in the static field.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Writes the playlist to the file and broadcasts PLAYLIST_SAVED with the filename. A null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus
     * broadcast.ERROR.
     */
    private void savePlaylist(final Playlist playlist, final String s) {
        if (playlist != null && s != null && !"".equals(s)) {
            this.setStatus(PlaylistStatus.SAVING);
            // onDestroy leaves the loader alone while status is SAVING, so a save in progress is
            // not cancelled there; a CANCEL intent still marks it cancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, s);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", s);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result path broadcasts through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Returns UNKNOWN when the preferences or the STATUS key are missing. Enum.valueOf throws
     * IllegalArgumentException for a stored string that is no PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev62321.app247539.Audio25655.PlaylistManager", 0);
        PlaylistStatus valueOf = unknown;
        if (sharedPreferences != null) {
            valueOf = unknown;
            if (sharedPreferences.contains("STATUS")) {
                valueOf = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", unknown.name()));
            }
        }
        return valueOf;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio25655_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Keeps the field and the shared preferences in step; commit returns only after the write, so
     * readStatus sees the new value right away.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev62321.app247539.Audio25655.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Cancels a running or pending loader unless a save is in progress, and a running or pending
     * expander, before the service goes away.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread and dispatches on the action; a null intent does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev62321.app247539.Audio25655.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so observers see the attempt
                // even if it fails at once.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist loadPlaylist = this.loadPlaylist(filename, maxAge);
                // The load counts only if no CANCEL arrived and neither the loader nor the
                // expander reports cancellation. Otherwise CANCELLED_LOADING replaces whatever
                // status loadPlaylist set, even FRESH.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (loadPlaylist != null) {
                        if (loadPlaylist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The static playlist changes only on success, so a failed load leaves
                            // the previous one in place.
                            Audio25655_PlaylistManager.currentPlaylist = loadPlaylist;
                            loadedIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if ("com.mivorio.dev62321.app247539.Audio25655.PlaylistManager.action.EXPAND".equals(action)) {
                // With no current playlist this fails at once with ERROR_EXPANDING and an error
                // carrying no id.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio25655_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String id = currentPlaylist.id;
                    // The four resource ids name parallel string arrays of files, titles,
                    // descriptions and track types for addTracks.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Saving is considered only for a filename that isn't empty. A null filename
                    // passes this check, and savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expand = null;
                    // A CANCEL received earlier skips building and reports CANCELLED_EXPANDING
                    // with the playlist id.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        expand = null;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before building, so a CANCEL during addTracks
                            // can reach it.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            expand = null;
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.expander;
                                // Copies playlist-level metadata onto the expander so the expanded
                                // playlist keeps it; the id and name come through the constructor.
                                expander.artist = currentPlaylist.artist;
                                expander.album = currentPlaylist.album;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.genre = currentPlaylist.genre;
                                expand = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                        else {
                            expand = null;
                        }
                    }
                    else {
                        expand = null;
                    }
                    // Cancellation is checked before the result, so an expander cancelled
                    // mid-build reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    }
                    else if (expand != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, before
                        // the static field is replaced with the expanded one.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expand != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(this.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audio25655_PlaylistManager.currentPlaylist = expand;
                            expandedIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID", expand.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so receivers see the expansion
                        // before the save's SAVED or ERROR_SAVING outcome.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expand, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev62321.app247539.Audio25655.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio25655_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME"));
            }
            else {
                // cancelling is handled in onStartCommand
                "com.mivorio.dev62321.app247539.Audio25655.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect without waiting
     * behind a running LOAD or EXPAND. The intent is still passed to super and queued, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        if (intent != null) {
            if ("com.mivorio.dev62321.app247539.Audio25655.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf ends the service once the queue is done; onDestroy then repeats the
                // cancellation for anything still running.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, n, n2);
    }
}
