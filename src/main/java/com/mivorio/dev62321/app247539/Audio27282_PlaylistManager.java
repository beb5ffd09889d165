/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome as a local broadcast. Each step
 * records a PlaylistStatus both in the volatile field and in private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks can read progress from any context without a
 * service reference. A successful load or expand stores its playlist in a static field, and the
 * expand and save actions read from that field, so an expand needs an earlier load or
 * setLoadedPlaylist call. Cancel requests are handled in onStartCommand on the main thread, which
 * sets the cancelled flag and cancels the current loader and expander.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
@SuppressWarnings("deprecation")
public class Audio27282_PlaylistManager extends IntentService 
{
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev62321.app247539.Audio27282.PlaylistManager.";	
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev62321.app247539.PlaylistManager.";
	/**
	 * One day in milliseconds (24*60*60*1000 = 86,400,000), used as the max age when a LOAD intent
	 * carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000L;
	public static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.mivorio.dev62321.app247539.Audio27282.PlaylistManager.";  
	private static final String PLAYLIST_MANAGER_BROADCAST_LOADED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_BROADCAST_EXPANDED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_MANAGER_BROADCAST_NOT_LOADED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "broadcast.ERROR";
	public static final String PLAYLIST_MANAGER_BROADCAST_SAVED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * The private preferences file keeps the last status under the STATUS key, so static helpers
	 * can read it outside the service.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev62321.app247539.Audio27282.PlaylistManager";
	
	private static final String PLAYLIST_MANAGER_PREFS_STATUS_KEY = "STATUS";
	public static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.STATUS";
	
	public static final String PLAYLIST_MANAGER_LOAD_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX+"action.LOAD";
	public static final String PLAYLIST_MANAGER_EXPAND_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX+"action.EXPAND";
	public static final String PLAYLIST_MANAGER_CANCEL_ACTION = PLAYLIST_MANAGER_ACTION_PREFIX+"action.CANCEL";
	public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.FILES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.TITLES_RES_ID"; 
	public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID"; 
	public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.FILENAME";	
	public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX+"extra.PLAYLIST_ID";
	public static final String PLAYLIST_MANAGER_SAVE_ACTION = "com.mivorio.dev62321.app247539.Audio27282.PlaylistManager.action.SAVE";	
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes this on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance within the process and holds the playlist that
	 * the next expand or save works on.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * The loader and expander are volatile so a cancel on the main thread sees the object the
	 * worker thread most recently assigned.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only ever set to true, by a cancel request; a new service instance starts with false.
	 */
	private volatile boolean cancelled;
	
	public Audio27282_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio27282_PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist accept the saved copy however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(
		  PLAYLIST_MANAGER_LOAD_ACTION, null, context,
		  Audio27282_PlaylistManager.class);
		intent.putExtra(
		  PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		intent.putExtra(
		  PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the saved playlist only when the loader neither failed nor was cancelled and the
	 * file's timestamp lies within msecs of now. Otherwise it returns null and leaves the status
	 * as STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed or was cancelled
	 * without throwing.
	 */
	private Playlist loadPlaylist(final String filename, final long msecs) {
	  Playlist loadedPlaylist = null;
	  try {
		// The loader is stored in the field before load() so a cancel from the main thread can
		// reach it. The local copy keeps using the same object even if the field is replaced.
		loader = new Playlist.PlaylistLoader();		
		final Playlist.PlaylistLoader playlistLoader = loader;
		if (playlistLoader != null) {
		  // The time is taken before load(), so the time the read takes does not count toward the
		  // age.
		  final long now = System.currentTimeMillis();
		  playlistLoader.load(this, filename);
		  if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
			// Example: with msecs 86,400,000 and a timestamp 90,000,000 ms before now, the age
			// exceeds the limit and the status becomes STALE. A negative age, from a timestamp in
			// the future, is also STALE.
			final long playlistAge = now-playlistLoader.timestamp;
			if ((msecs <= 0) || ((playlistAge >= 0) && (playlistAge <= msecs))) {
			  loadedPlaylist = playlistLoader.getPlaylist(this);
			  setStatus(PlaylistStatus.FRESH);
			  AudioService.onPlaylistLoaded(loadedPlaylist);
			} else {
			  setStatus(PlaylistStatus.STALE);
			}
		  }
		}
	  } catch (final FileNotFoundException e) {
		setStatus(PlaylistStatus.NOT_FOUND);
	  } catch (final IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	  } 
	  return loadedPlaylist;
	}

	/**
	 * Returns whatever status setStatus last committed from any instance, or UNKNOWN if none is
	 * stored. The stored text goes through valueOf, so it must match a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	  PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  final SharedPreferences prefs = context.getSharedPreferences(
	    PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
	  if ((prefs != null) && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS_KEY)) {
		status = PlaylistStatus.valueOf(
		  prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS_KEY,
		  PlaylistStatus.UNKNOWN.name()));
	  }
	  return status;
	}

	public static String getActionPrefix() {
	  return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	/**
	 * Replaces the shared playlist that later expand and save requests act on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
	  loadedPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. The playlist is wrapped in a new loader
	 * held in the field, and the loader writes it to the file. Success sets SAVED and sends a
	 * broadcast with the filename; a missing input or an IOException falls through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
	  if ((playlist != null) && (filename != null) && (filename.equals("") == false)) {
 		setStatus(PlaylistStatus.SAVING);
 		loader = new Playlist.PlaylistLoader(playlist);
 		if (loader != null) {
 		  try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
		    final Intent broadcast = new Intent();
		    broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_SAVED_ACTION);
		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);		
		    broadcastManager.sendBroadcast(broadcast);
		    // Returning here is the only path that skips the error tail below.
		    return;		
		  } catch (IOException e) {
			e.printStackTrace();
		  }
 		}
	  }
      setStatus(PlaylistStatus.ERROR_SAVING);			
      broadcastError(filename, null);	  
	}

    /**
     * commit() writes synchronously, so a readStatus call right after this sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
 	  this.status = status;
 	  SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
 	  if (prefs != null) {
 		SharedPreferences.Editor editor = prefs.edit();
 		if (editor != null) {
		  editor.putString(PLAYLIST_MANAGER_PREFS_STATUS_KEY, status.name());
		  editor.commit();
 		}
 	  }
    }

    /**
     * Sends the current status name, so setStatus must come first for receivers to see the cause
     * of the failure. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
      final Intent broadcast = new Intent();
      broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR_ACTION);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
      if (filename != null) {
        broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
        broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcast);
    }
    
    static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
      // True only while an expand request is in progress.
      return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      // EXPANDING counts as loading as well as LOADING.
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      // EXPANDING counts as saving as well as SAVING.
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
      super.onCreate();
      // Every broadcast goes through this manager, which is set here before onHandleIntent can
      // run.
      broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
      // A loader still pending or running is cancelled unless a save is in progress. An active
      // expander is cancelled regardless of status.
      if ((status != PlaylistStatus.SAVING) && 
		  (loader != null) && (loader.isPending() || loader.isRunning())) {
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if ((expander != null) && (expander.isPending() || expander.isRunning())) {
        expander.cancel();
	  }
      super.onDestroy();
  	}
    
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link android.content.Context#startService(android.content.Intent)}
	 *            .
	 */
  	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(final Intent intent) {
      if (intent != null) {
		final String action = intent.getAction();
		if (PLAYLIST_MANAGER_LOAD_ACTION.equals(action)) {
          // LOADING is set before the read so that isLoading reports true while the file is read.
          setStatus(PlaylistStatus.LOADING);
	  	  final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
		  final long maxAgeMillis = intent.getLongExtra(
			PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
		  if ((filename != null) && (!"".equals(filename))) {
			// first try to load the playlist from a saved copy
			// provided that it isn't too old
			final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the null result, because a cancelled load also
			// returns null and would otherwise be reported as not loaded.
			if (cancelled || ((loader != null) && loader.isCancelled()) || 
				((expander != null) && expander.isCancelled())) {
          	  setStatus(PlaylistStatus.CANCELLED_LOADING);			
              broadcastError(filename, null);
			} else if (loadedPlaylist == null) {
			  final Intent broadcast = new Intent();
			  broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_NOT_LOADED_ACTION);
			  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			  // The status extra carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
			  broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
			  broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);			
			  broadcastManager.sendBroadcast(broadcast);
			} else if (loadedPlaylist != null) {
			  final Intent broadcast = new Intent();
			  broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_LOADED_ACTION);
			  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			  // The playlist is stored before the broadcast, so receivers calling
			  // getLoadedPlaylist get the new playlist.
			  setLoadedPlaylist(loadedPlaylist);
			  broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
			  broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, loadedPlaylist.id);		
			  broadcastManager.sendBroadcast(broadcast);
			}
		  } else {
            setStatus(PlaylistStatus.ERROR_LOADING);			
            broadcastError(filename, null);
		  }
		} else if (PLAYLIST_MANAGER_EXPAND_ACTION.equals(action)) {
          setStatus(PlaylistStatus.EXPANDING);
		  // The labeled block lets the case of a missing playlist leave the branch after reporting
		  // ERROR_EXPANDING.
		  bail: {
		  final Playlist expandee = loadedPlaylist; 
		  final String currentPlaylistId;
		  if (expandee != null) {
		    currentPlaylistId = expandee.id;
		  } else {
	        setStatus(PlaylistStatus.ERROR_EXPANDING);			
            broadcastError(null, null);
	        break bail;
		  }
		  // Each resource id is 0 when its extra is absent.
		  final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
		  final int titleResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
		  final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
		  final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
		  // A save is requested only when the flag is true and the filename is not the empty
		  // string. A null filename passes this test, and savePlaylist then reports ERROR_SAVING
		  // for it.
		  final boolean saveAfterExpanding = !"".equals(
			intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME)) &&
				intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
		  final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
		  Playlist expandedPlaylist = null;
		  if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
            broadcastError(null, expandee.id);
		  } else if (expandee != null) {
			final Resources res = getResources();
			if (res != null) {
			  // The expander starts from the loaded playlist's id and name, copies its
			  // description, image URL, author and link, then adds tracks from the four
			  // string-array resources.
			  expander = new Playlist.PlaylistExpander(
			    expandee.id, expandee.name);
			  if (expander != null) {
			    final String[] files = res.getStringArray(filesResId);
			    final String[] titles = res.getStringArray(titleResId);
			    final String[] descriptions = res.getStringArray(descriptionsResId);
			    final String[] trackTypes = res.getStringArray(trackTypesResId);
  			    final Playlist.PlaylistExpander playlistExpander =
  					  expander;
  			    playlistExpander.description = expandee.description;
  			    playlistExpander.imageUrl = expandee.imageUrl;
  			    playlistExpander.author = expandee.author;
  			    playlistExpander.link = expandee.link;
			    expandedPlaylist = playlistExpander
			      .addTracks(files, titles, descriptions, trackTypes).build();
			  }
			}
		  }
		  // The expander's own cancel flag is checked before the result, since onStartCommand or
		  // onDestroy may cancel it while addTracks or build runs.
		  if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
            broadcastError(null, currentPlaylistId);
		  } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);			
		    // AudioService receives the playlist as it was before expansion; the expanded one is
		    // what gets stored and broadcast.
		    AudioService.onPlaylistExpanded(expandee);
			// notify any registered listeners that the playlist was expanded
			if (expandedPlaylist != null) {
  			  final Intent broadcast = new Intent();
  			  broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_EXPANDED_ACTION);
  			  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
  			  // The expanded playlist is stored before the broadcast and before the optional save,
  			  // so both use it.
  			  setLoadedPlaylist(expandedPlaylist);
  			  broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);		
  			  broadcastManager.sendBroadcast(broadcast);
  			}
  			if (saveAfterExpanding) {
  		      savePlaylist(expandedPlaylist, filename);
  	   		}
		  } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);			
            broadcastError(null, currentPlaylistId);
		  }
		  }
		} else if (PLAYLIST_MANAGER_SAVE_ACTION.equals(action)) {
          setStatus(PlaylistStatus.SAVING);
          // Saves whatever the shared field holds, under the filename extra.
          savePlaylist(getLoadedPlaylist(),
        		intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
		} else if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action)) {
		}
      }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier request is still running on the worker. Other actions go straight to super for
     * queueing.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
      final Intent intent = startIntent;
      if ((startIntent != null) &&
          PLAYLIST_MANAGER_CANCEL_ACTION.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          // The loader is cancelled by setting its state directly, as onDestroy does.
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
	  return super.onStartCommand(startIntent, flags, startId);
    }
}
