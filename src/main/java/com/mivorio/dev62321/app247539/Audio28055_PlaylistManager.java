/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Each job moves a PlaylistStatus through
 * setStatus, which keeps it in a field and commits it to shared preferences, so the static
 * isLoading, isExpanding and isSaving checks can read it from any context. A loaded or expanded
 * playlist is kept in the static loadedPlaylist, which a later expand or save job reads, so a load
 * must succeed before either of those has anything to work on. A cancel intent is caught in
 * onStartCommand on the main thread and flags the current loader and expander.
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

public class Audio28055_PlaylistManager extends IntentService {
    // each part of the namespace is on its own line
    private static final String PACKAGE_NAME = "com.mivorio";
    private static final String DEVELOPER_NAME = ".dev62321";
    private static final String APP_NAME = ".app247539";
    private static final String AUDIO_SEPARATOR = ".Audio28055";
    private static final String CLASS_NAME = ".PlaylistManager";
    /**
     * The preferences file name joins the five parts above; getPrefix returns the same string with
     * a trailing dot added.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + DEVELOPER_NAME + APP_NAME + AUDIO_SEPARATOR + CLASS_NAME;
    private static final String ACTION_LOAD = "com.mivorio.dev62321.app247539.Audio28055.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev62321.app247539.Audio28055.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev62321.app247539.Audio28055.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev62321.app247539.Audio28055.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLSECS = "com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_KEY = "STATUS";
    private static final String BROADCAST_ERROR = "com.mivorio.dev62321.app247539.Audio28055.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev62321.app247539.Audio28055.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev62321.app247539.Audio28055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev62321.app247539.Audio28055.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev62321.app247539.Audio28055.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * 24*3600*1000 = 86,400,000 ms, one day; it fits in int before widening to long, and applies
     * only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 24*3600*1000;
    /**
     * Kept in memory for broadcasts and onDestroy; setStatus also writes it to preferences for the
     * static readers.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Shared by all instances of the service; holds the result of the last successful load or
     * expand and is read by the expand and save jobs.
     */
    static private Playlist loadedPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public static String getPrefix() {
        return PACKAGE_NAME + DEVELOPER_NAME + APP_NAME + AUDIO_SEPARATOR + CLASS_NAME + ".";
    }//getPrefix
    
    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }//setLoadedPlaylist

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }//getLoadedPlaylist
    
    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
        
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand job can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any saved copy is accepted
     * however old its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio28055_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLSECS, 0L);
        return intent;
    }//createLoadIntent
    
    public Audio28055_PlaylistManager() {
        super("Audio28055_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
     public int onStartCommand(Intent intent, int flags, int startId) {
         if (intent != null) {
             String action = intent.getAction();
             if (ACTION_CANCEL.equals(action)) {
                 cancelled = true;
                 if (playlistFile != null) {
                     playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                 }//if
                 if (expander != null) {
                     expander.cancel();
                 }//if
                 stopSelf();
             }//if
         }//if
         return super.onStartCommand(intent, flags, startId);
     }//onStartCommand

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLSECS, DEFAULT_MAX_AGE);
                // A missing or empty filename ends the job as ERROR_LOADING without creating a
                // loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Any of the three cancellation signals reports CANCELLED_LOADING, even if
                    // loadPlaylist returned a playlist.
                    if (!cancelled && ((playlistFile == null ||  !playlistFile.isCancelled())) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }//if
                         } else {
                            // A null playlist without cancellation means loadPlaylist left a
                            // status such as NOT_FOUND, STALE or ERROR_LOADING (or still LOADING
                            // if the loader failed without an exception), which goes out in
                            // EXTRA_STATUS.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }//if
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }//if
                }//if
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copies the static playlist once so the rest of the job works on one object even
                // if setLoadedPlaylist is called meanwhile.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The resource ids default to 0, so the caller must supply all four as
                    // string-array resources; getStringArray throws Resources.NotFoundException
                    // for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving, but a null one does not, so with the flag
                    // set and no filename savePlaylist ends as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander takes the source playlist's metadata, then adds
                                // tracks from the four resource arrays.
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }//if
                        }//if
                    }//if
                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist means a later ACTION_SAVE writes the
                            // expanded version.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }//if
                        // Saving runs on the same worker thread after the expanded broadcast, so
                        // receivers see EXPANDED before SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {                            
                            savePlaylist(expandedPlaylist, filename);
                        }//if
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }//if
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }//if
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no loaded playlist or no filename, savePlaylist ends as ERROR_SAVING and
                // broadcasts an error.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }//if
        }//if
    }//onHandleIntent

    @Override
     public void onDestroy() {
         // The loader is left alone while the status is SAVING, so destroying the service does not
         // mark a running save as cancelled.
         if (status != PlaylistStatus.SAVING && playlistFile != null) {
             if ((playlistFile.isPending() || playlistFile.isRunning())) {
                 playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
             }//if
         }//if
         if (expander != null) {
             if (expander.isPending() || expander.isRunning()) {
                 expander.cancel();
             }//if
         }//if
         super.onDestroy();
     }//onDestroy

     /**
      * Returns null when the loader is cancelled or failed, the copy is stale, the file is missing
      * or an IOException occurs; only a returned playlist sets FRESH and notifies AudioService.
      */
     private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the file's age.
                long currentMillisecs = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long lastModified = currentMillisecs - playlistFile.timestamp;
                    // Example: with the default max age 86,400,000 and a timestamp 90,000,000 ms
                    // before now, the age exceeds the limit and the status is STALE; a timestamp
                    // in the future gives a negative age and is also STALE.
                    if (maxAgeMillisecs <= 0 || (lastModified >= 0 && lastModified <= maxAgeMillisecs)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }//if
                }//if
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }//try-catch
        }//if
        return playlist;
    }//loadPlaylist

    /**
     * Success needs a non-null playlist, a non-empty filename and a save without IOException;
     * every other path ends as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing playlistFile lets onDestroy see that the current loader is the one
                // saving.
                playlistFile = new Playlist.PlaylistLoader(playlist);
                if (playlistFile != null) {
                    try {
                        playlistFile.save(this, filename);
                        saved = true;
                        setStatus(PlaylistStatus.SAVED);
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }//try-catch
                }//if
            }//if
        }//if
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }//if
    }//savePlaylist

    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows and
     * other components calling getStatus see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());;
                editor.commit();
            }//if
        }//if
    }//setStatus

    /**
     * The broadcast carries the current status field, so callers set the status first; filename
     * and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }//if
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }//if
        broadcastManager.sendBroadcast(intent);
    }//broadcastError

}//Audio28055_PlaylistManager
