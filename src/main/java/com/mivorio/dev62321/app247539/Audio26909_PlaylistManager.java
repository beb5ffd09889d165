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
 * An {@link IntentService} that loads, expands and saves playlists on a background
 * thread and reports the results through local broadcasts.
 */
@SuppressWarnings("deprecation")
public class Audio26909_PlaylistManager extends IntentService {
	// actions this class handles when it receives a new intent
	private static final String ACTION_CANCEL = "com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.action.SAVE";

	// id (broadcast receiver needs to make sure it's for the playlist being expanded)
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID";

	// response types that are sent when specific tasks are completed
	private static final String BROADCAST_EXPANDED = "com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Returns the action prefix used by this class.
	 * @return the action prefix used by this class
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.";
	}
	
	// array resources used when expanding
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * The maximum number of milliseconds we allow a cached playlist to have 
	 * before we consider it too old to use. By default this is set to 
	 * 86400000 (24 hours or 1 day).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_FILENAME = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME";
    
	/**
	 * Receives the status of the most recently attempted action handled by this class.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS";

	/**
	 * The most recently loaded or expanded playlist, shared across activities.
	 */
	private static Playlist currentPlaylist = null;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Used when loading and saving playlists.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Used when expanding playlists.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set when a cancel request arrives; checked before results are reported.
	 */
	private volatile boolean cancelled;

	public Audio26909_PlaylistManager() {
		super("Audio26909_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service perform action ACTION_LOAD for the given filename.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String name) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio26909_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, name);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // max age doesn't matter for now
		
		return intent;
	}
	
	/**
	 * Saves the playlist to disk and broadcasts the result.
	 * @param playlist
	 * @param name
	 */
	private void savePlaylist(Playlist playlist, String name) {
		if (playlist != null && name != null && !"".equals(name)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, name);
				
				setStatus(PlaylistStatus.SAVED);
				Intent resultIntent = new Intent();
		        resultIntent.setAction(BROADCAST_SAVED);
		        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        resultIntent.putExtra(EXTRA_FILENAME, name);
		        broadcastManager.sendBroadcast(resultIntent);
		        return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The empty or null name and the failed save (IOException) both reach this point and send
		// the same error broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(name, null);
	}
	/**
	 * Loads the playlist with the specified filename.
	 * @param name
	 * @param maxAgeMilliseconds
	 * @return
	 */
	private Playlist loadPlaylist(String name, long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, name);
				
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
				
				// The age is taken from a time read before load, so time spent loading is not
				// counted against the limit.
				long age = now - loader.timestamp;
				
				// A negative age means the stored timestamp is in the future, and it is treated as
				// stale like one that is too old.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				Playlist playlist = loader.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Returns the status of the PlaylistManager as stored in its shared preferences,
	 * or UNKNOWN if none has been stored.
	 * @param context
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getPlaylistManagerPrefsName(), Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored text is not a constant name of PlaylistStatus.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns true if the playlist is either currently being loaded or expanded.
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);	
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist is either currently being saved or expanded.
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);	
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the name of the shared preferences file that is used by this class.
	 * @return
	 */
	private static String getPlaylistManagerPrefsName() {
		return "com.mivorio.dev62321.app247539.Audio26909.PlaylistManager";
	}
	
	/**
	 * Returns the current Playlist, or null if none is loaded. Only the most recently loaded (or expanded) 
	 * playlist is ever returned.
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a save in progress is not interrupted
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// An expander that is running or already done is cancelled, so a later cancellation check
		// sees it and reports CANCELLED_EXPANDING instead of a result.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String name = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra gets a one-day limit (86400000 ms);
				// createLoadIntent passes 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				
				if (name != null && !"".equals(name)) {
					playlist = loadPlaylist(name, maxAge);
					
					// Any cancellation, whether by the flag, the loader or a leftover expander,
					// replaces the result with a CANCELLED_LOADING error broadcast.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())
							) {
						Intent resultIntent = null;
						
						if (playlist != null) {
							resultIntent = new Intent();
					        resultIntent.setAction(BROADCAST_LOADED);
					        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The shared current playlist is only replaced when the load succeeds
							// and nothing was cancelled.
							currentPlaylist = playlist;
							
							resultIntent.putExtra(EXTRA_FILENAME, name);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						} else {
							resultIntent = new Intent();
					        resultIntent.setAction(BROADCAST_NOT_LOADED);
					        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        resultIntent.putExtra(EXTRA_STATUS, status.name());
					        resultIntent.putExtra(EXTRA_FILENAME, name);
						}
				        broadcastManager.sendBroadcast(resultIntent);
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(name, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(name, null);					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local copy is taken so this whole expansion works on one playlist even if the
				// static field is replaced meanwhile.
				Playlist currentPlaylist = Audio26909_PlaylistManager.currentPlaylist;
				String id = null;
				
				if (currentPlaylist != null) {
					id = currentPlaylist.id;
					final Resources res = getResources();
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// save afterwards only if requested and the filename isn't empty
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);						
						playlist = null;
					} else if (currentPlaylist != null && res != null) {	
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						
						if (expander != null) {
							// A resource id that is missing from the intent arrives as 0 and is
							// passed on to getStringArray unchanged.
							final String[] files = res.getStringArray(filesResID);
							final String[] titles = res.getStringArray(titlesResID);
							final String[] descriptions = res.getStringArray(descResID);
							final String[] trackTypes = res.getStringArray(trackTypesResID);
							final String artist = currentPlaylist.artist;
							final String album = currentPlaylist.album;
							final String genre = currentPlaylist.genre;
							final String link = currentPlaylist.link;
							
							expander.artist = artist;
							expander.album = album;
							expander.genre = genre;
							expander.link = link;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent resultIntent = null;
						
						if (playlist != null) {
							resultIntent = new Intent();
					        resultIntent.setAction(BROADCAST_EXPANDED);
					        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// AudioService is handed the playlist as it was before expansion; the
							// static field is replaced on the next line.
							AudioService.onPlaylistExpanded(currentPlaylist);
							Audio26909_PlaylistManager.currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						}
						broadcastManager.sendBroadcast(resultIntent);
						// The save runs only after the EXPANDED broadcast, so listeners see the
						// expanded playlist before any save status.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);										
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// Cancel is acted on here, on the calling thread, because onHandleIntent runs queued
			// intents one at a time and would only see the cancel after the current work ended.
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never cleared in this class, so once set it stays set for the life
				// of this service instance.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also triggers onDestroy, which cancels the loader and
				// expander a second time.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Sets the PlaylistManager's status and stores it in shared preferences.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is kept in memory for broadcasts and also written to preferences so that
		// getStatus can read it from other components.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(getPlaylistManagerPrefsName(), Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null) {
				edit.putString("STATUS", status.name());
				
                // commit writes synchronously, so a getStatus call made straight after this
                // returns the new value.
                edit.commit(); 
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever was set last, so callers set the error status before calling
        // this method.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);		
	}

	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_LOADED = "com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * something went wrong
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.broadcast.ERROR";
}
