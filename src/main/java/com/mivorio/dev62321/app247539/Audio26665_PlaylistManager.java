/*
 * Runs playlist jobs on the IntentService worker thread, one at a time: load a playlist from a
 * file, expand the current playlist with tracks from string-array resources, save it, or cancel.
 * Each step records a PlaylistStatus in the volatile field and in private SharedPreferences, so
 * the static helpers can report progress from any context without holding the service. The
 * playlist from a successful load or expand is kept in the static currentPlaylist, which expand
 * and save then read, so they depend on an earlier load or setCurrentPlaylist. Outcomes go out as
 * local broadcasts carrying the filename, the playlist id or the status. Cancel is handled in
 * onStartCommand on the main thread, so it reaches a loader or expander that is already running.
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

public class Audio26665_PlaylistManager extends IntentService
{
    /**
     * Preferences file that holds only the "STATUS" key, written by setStatus and read by
     * getStatus.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev62321.app247539.Audio26665.PlaylistManager";

    /**
     * Handled in onHandleIntent; ACTION_CANCEL is also caught in onStartCommand so it acts before
     * earlier queued work finishes.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev62321.app247539.Audio26665.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev62321.app247539.Audio26665.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev62321.app247539.Audio26665.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev62321.app247539.Audio26665.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Staleness limit for a load; zero or a negative value turns the age check in loadPlaylist
     * off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Sent through broadcastManager; error and not-loaded broadcasts carry EXTRA_STATUS, so a
     * receiver can tell why the job failed.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev62321.app247539.Audio26665.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev62321.app247539.Audio26665.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev62321.app247539.Audio26665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev62321.app247539.Audio26665.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev62321.app247539.Audio26665.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives any one service instance for as long as the process lives; replaced
     * after a successful load or expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The job in progress is kept here so onStartCommand and onDestroy can cancel it from the main
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set by a CANCEL intent; nothing shown clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    public Audio26665_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio26665_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which disables the freshness check; an intent without this extra
     * would get the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio26665_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on a cancelled or failed loader, a stale file, a missing file or an I/O error;
     * only the fresh path sets FRESH and notifies AudioService. A cancelled or failed loader sets
     * no status here, so the caller must check the loader itself.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before loading, so the age is measured from when the load began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed())
                {
                    return null;
                }
                else
                {
                    final long age = now - loader.timestamp;
                    // With a limit of 86,400,000 and a file timestamp 90,000,000 ms before now,
                    // age is 90,000,000, above the limit, so STALE. A timestamp in the future
                    // gives a negative age, which also counts as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    else
                    {
                        final Playlist playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            }
            catch (FileNotFoundException notFound)
            {
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first for NOT_FOUND to be reported instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Reads the persisted status. It returns UNKNOWN when there are no preferences or no key.
     * valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix()
    {
        // Matches the start of every ACTION_ constant, both requests and broadcasts, but not the
        // EXTRA_ keys.
        return "com.mivorio.dev62321.app247539.Audio26665.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast
     * without writing. A successful write yields SAVED and a saved broadcast. An IOException
     * yields ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // onDestroy reads this status and leaves the loader running, so a write in progress is
            // not marked cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and persists the value with a synchronous commit(), so a getStatus call
     * from elsewhere sees it at once; the commit blocks, which the worker thread can afford.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read here, so callers set the failing status first for the broadcast
        // to name the right cause.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left alone. Any other pending or running load is stopped by writing
        // CANCELLED into the loader's state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Runs on the worker thread, one intent at a time, so load, expand and save never overlap
        // within one instance.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancel overrides whatever result it
                    // produced; an expander cancelled earlier also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // Null here means stale, not found, an I/O error or a failed loader; the
                        // broadcast carries whatever status loadPlaylist left, which for a failed
                        // loader is still LOADING.
                        if (playlist == null)
                        {
                            final Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                        else
                        {
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so a receiver calling getCurrentPlaylist
                            // sees the new playlist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the static playlist, so it needs an earlier load or setCurrentPlaylist;
                // without one, the result is ERROR_EXPANDING with no ids.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    // Each id defaults to 0 when absent; all four are passed to getStringArray, so
                    // callers are expected to supply every one.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descresId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A missing (null) filename passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                // The expander starts from the current id and name and copies the
                                // description, image URL, author and link. The built playlist
                                // therefore keeps these and gains the tracks from the four arrays.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null)
                                {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] desc = resources.getStringArray(descresId);
                                    final String[] types = resources.getStringArray(typeResId);

                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.author = playlist.author;
                                    expander.link = playlist.link;

                                    playlist = expander.addTracks(files, titles, desc, types).build();
                                }
                                else
                                {
                                    playlist = null;
                                }
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                    }
                    // Catches a cancel() made from the main thread while addTracks or build ran.
                    if (expander == null || !expander.isCancelled())
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(currentPlaylist);

                            if (playlist != null)
                            {
                                final Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast goes out.
                                currentPlaylist = playlist;
                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }

                            // Saves the expanded playlist, moving the status on from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist a load or expand last stored, to the filename from the
                // intent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Do nothing
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job already
     * running on the worker. stopSelf() ends the service, and onDestroy then cancels anything
     * still pending.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startid)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass call queues the intent for onHandleIntent; without it no work would run.
        return super.onStartCommand(intent, flags, startid);
    }
}
