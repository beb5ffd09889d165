/*
 * Runs playlist work on an IntentService worker thread. A load request reads a saved playlist
 * through a loader and drops it when it is older than a maximum age. An expand request builds a
 * new playlist on top of the current one from four string-array resources. A save request writes a
 * playlist to a file. Each step's outcome goes into the volatile status field and into a private
 * SharedPreferences entry, which other components poll through the static readStatus helpers.
 * Results go out as local broadcasts, while the loaded or expanded playlist is kept in a static
 * field shared with the rest of the process.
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

public class Audio25657_PlaylistManager extends IntentService 
{
    /**
     * Base for every action and broadcast name; with its trailing dot removed it also names the
     * preferences file.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev62321.app247539.Audio25657.PlaylistManager.";

    /**
     * Extras use their own prefix, which lacks the Audio25657 segment found in ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev62321.app247539.PlaylistManager.";
    
    public static final String ACTION_LOAD_PLAYLIST  = ACTION_PREFIX + "action.LOAD";
    
    public static final String ACTION_EXPAND_PLAYLIST  = ACTION_PREFIX + "action.EXPAND";
    
    public static final String ACTION_SAVE_PLAYLIST  = ACTION_PREFIX + "action.SAVE";
    
    public static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Sent with the filename and the new playlist's id once a load succeeds and nothing was
     * cancelled.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =  ACTION_PREFIX +
        "broadcast.PLAYLIST_LOADED";
    
    /**
     * Sent when loading ends without a playlist; EXTRA_STATUS carries whatever status loadPlaylist
     * left, such as NOT_FOUND, STALE or ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =  ACTION_PREFIX +
        "broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED =  ACTION_PREFIX +
        "broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED =  ACTION_PREFIX +
        "broadcast.PLAYLIST_SAVED";
    
    /**
     * Shared by every failure and cancellation path through broadcastError; receivers read
     * EXTRA_STATUS to tell them apart.
     */
    public static final String BROADCAST_ERROR =  ACTION_PREFIX + "broadcast.ERROR";
    
    public static final String EXTRA_STATUS =  EXTRA_PREFIX + "extra.STATUS";
    
    public static final String EXTRA_FILENAME =  EXTRA_PREFIX + "extra.FILENAME";
    
    /**
     * Long age limit for a load; zero or a negative value turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_PLAYLIST_ID =  EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    public static final String EXTRA_FILES_RES_ID =  EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID =  EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * Ignored when the filename extra is an empty string; with no filename extra at all the save
     * still runs and ends in ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Drops the trailing dot of ACTION_PREFIX, giving the preferences file name under which
     * STATUS_KEY is stored.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, 
        ACTION_PREFIX.length() - 1);
    
    private static final String STATUS_KEY = "STATUS";
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; the worker and other classes both read and replace it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * In-memory copy of the last status; setStatus writes it together with the preferences entry,
     * and broadcastError and the not-loaded broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Loader of the current load or save, kept so cancel handling and onDestroy can mark it
     * CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio25657_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio25657_PlaylistManager");
    }
    
    /**
     * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) 
    {
        Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio25657_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return result;
    }
    
    /**
     * These checks read the persisted status rather than the instance field, so any context can
     * call them whether or not the service is alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) 
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) 
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) 
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Falls back to UNKNOWN when no status was ever written; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = 
            contextWrapper.getSharedPreferences(PREFS_NAME, 
                Context.MODE_PRIVATE);
        if (preferences != null) 
        {
            if (preferences.contains(STATUS_KEY)) 
            {
                result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, 
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return result;
    }
    
    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }
    
    /**
     * The playlist set here is the one a later ACTION_SAVE_PLAYLIST writes and an expand request
     * starts from.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) 
    {
        Audio25657_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    public static String getActionPrefix() 
    {
        return ACTION_PREFIX;
    }
    
    @Override
    public void onCreate() 
    {
        super.onCreate();
        // Every result broadcast goes through this local manager, so broadcasts stay inside the
        // app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() 
    {
        // Unless a save is under way, a loader that is still running or pending is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING) 
        {
            if (loader != null) 
            {
                if (loader.isRunning()) 
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                else 
                    if (loader.isPending()) 
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        
        // A running or pending expander is cancelled whatever the status.
        if (expander != null) 
        {
            if (expander.isRunning()) 
            {
                expander.cancel();
            }
            else 
                if (expander.isPending()) 
            {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // Cancel is caught here on the main thread because IntentService queues intents, so in
        // onHandleIntent it would run only after the work it should stop.
        if (intent != null) 
        {
            String action = intent.getAction();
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
        
        // The cancel intent is still passed on and queued, and its onHandleIntent branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) 
            {
                // Persisted first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                /*
                 * Load a playlist; a stale one is not returned
                 */
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86,400,000 ms, one day; createLoadIntent sets 0
                // instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                    86400000L);
                if ((filename == null) || "".equals(filename)) 
                {
                    /*
                     * The filename should never be blank, but if it is return
                     * with an error status and broadcast an error
                     */
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING as the status, or LOADING when
                // the loader was cancelled or failed.
                Playlist playlist = loadPlaylist(filename, 
                    maxAgeMillisecs);
                
                // Checked after loading, so even a fully loaded playlist is dropped and reported
                // as CANCELLED_LOADING; a cancelled expander counts too.
                if (cancelled || ((loader != null) && loader.isCancelled()) || (expander != null) && expander.isCancelled()) 
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else 
                {
                    if (playlist != null) 
                    {
                        if (playlist != null) 
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only by a successful, uncancelled
                            // load.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, 
                                currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else 
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why no playlist came back.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else 
                if (ACTION_EXPAND_PLAYLIST.equals(action)) 
            {
                /*
                 * Note: Expanding will pull all files from the specified 
                 * resource ids in the intent
                 */
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared playlist, so one must already be stored;
                // otherwise ERROR_EXPANDING is broadcast with no filename or id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist == null) 
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else 
                {
                    playlistId = playlist.id;
                    // Any resource id extra that is missing defaults to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 
                        0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
                        0);
                    int descriptionsResId = intent
                        .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent
                        .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so the flag alone decides
                    // whether savePlaylist is called.
                    boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, Boolean.FALSE);
                    Playlist expandedPlaylist = null;
                    // The cancel flag is checked before any resource is read.
                    if (cancelled) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else 
                    {
                        Resources resources = getResources();
                        if (resources != null) 
                        {
                            if (playlist != null) 
                            {
                                // A fresh expander is made for each request from the current
                                // playlist's id and name, and its description, image, author and
                                // artist are copied below.
                                expander = new Playlist.PlaylistExpander(playlist.id, 
                                    playlist.name);
                            }
                            
                            if (expander != null) 
                            {
                                String[] tracks = resources
                                    .getStringArray(filesResId);
                                String[] titles = resources
                                    .getStringArray(titlesResId);
                                String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.artist = playlist.artist;
                                // The four arrays are passed in this order: files, titles,
                                // descriptions, track types.
                                expandedPlaylist = expander.addTracks(tracks, 
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Checked again after building because a cancel from onStartCommand can arrive
                    // while addTracks runs; a built playlist is then discarded.
                    if ((expander != null) && expander.isCancelled()) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else 
                    {
                        if (expandedPlaylist != null) 
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist the expansion started from,
                            // before currentPlaylist switches to expandedPlaylist.
                            AudioService.onPlaylistExpanded(playlist);
                            
                            if (expandedPlaylist != null) 
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, 
                                    expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            
                            if (saveAfterExpanding) 
                            {
                                // Runs after the EXPANDED broadcast, so receivers see expansion
                                // first and then SAVED or an error; the status moves from EXPANDED
                                // to SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else 
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else 
                if (ACTION_SAVE_PLAYLIST.equals(action)) 
            {
                /*
                 * If there is no currentPlaylist then there is nothing to
                 * save.
                 */
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or a missing or empty filename, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, 
                    intent.getStringExtra(EXTRA_FILENAME));
            }
            else 
                if (ACTION_CANCEL.equals(action)) 
            {
            }
        }
    }
    
    /*
     * Load a playlist from a file
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
    {
        // Stays null on cancel, failure, staleness or any read error; the status tells these cases
        // apart.
        Playlist result = null;
        /*
         * Try and load the playlist from the file. A missing file or a read
         * error leaves the result empty and sets the matching status.
         */
        loader = new Playlist.PlaylistLoader();
        if (loader == null) 
        {
            return null;
        }
        
        try 
        {
            // The time is taken before reading, so the age is measured from the start of the load.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            /*
             * If the loader was canceled don't return a Playlist
             */
            if (loader.isCancelled() || loader.isFailed()) 
            {
                // Do nothing
            }
            else 
            {
                // For example, now 10,000 and timestamp 4,000 give an age of 6,000: with a limit
                // of 5,000 the playlist is STALE and null is returned, with 0 it is accepted. A
                // negative age, meaning a timestamp later than now, also counts as stale.
                long playListAge = now - loader.timestamp;
                if (maxAgeMillisecs <= 0) 
                {
                    // Do nothing
                }
                else 
                    if ((playListAge < 0) || (playListAge > maxAgeMillisecs)) 
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the loaded playlist before onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(result);
            }
        }
        catch (FileNotFoundException e) 
        {
            // No saved playlist, so ignore
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) 
        {
            // Something went wrong
            e.printStackTrace();
            // Any other read failure is logged and reported as a load error.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return result;
    }
    
    /*
     * Save a Playlist to file
     */
    private void savePlaylist(Playlist savePlaylist, String saveFilename) 
    {
        // Don't try to save if something looks wrong...
        if ((savePlaylist == null) || (saveFilename == null) || "".equals(saveFilename)) 
        {
            // The error broadcast carries the filename when there is one and never a playlist id.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }
        
        // Marked SAVING so isSavingOrExpanding reports it and onDestroy leaves the loader alone.
        setStatus(PlaylistStatus.SAVING);
        // The save reuses the loader field, replacing any loader kept from an earlier load.
        loader = new Playlist.PlaylistLoader(savePlaylist);
        if (loader == null) 
        {
            return;
        }
        
        try 
        {
            // On IOException the status becomes ERROR_SAVING and an error is broadcast instead of
            // SAVED.
            loader.save(this, saveFilename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, saveFilename);
            broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException e) 
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }
    
    private void setStatus(PlaylistStatus newStatus) 
    {
        // Updates the field and the preferences entry together; commit writes synchronously, so
        // readStatus sees the new value as soon as this returns.
        status = newStatus;
        SharedPreferences preferences = 
            getSharedPreferences(PREFS_NAME, 
                Context.MODE_PRIVATE);
        if (preferences != null) 
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) 
            {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The filename and id extras are added only when non-null, so receivers must cope with either
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) 
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) 
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) 
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcast);
    }
}
