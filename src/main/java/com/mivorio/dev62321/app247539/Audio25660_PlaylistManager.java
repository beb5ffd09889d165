/*
 * Runs a background service that handles queued intents one at a time on a worker thread: it loads
 * a playlist from a file, expands the current playlist with tracks from resource string arrays, or
 * saves it. Each step records its progress with setStatus, which writes to shared preferences so
 * that readStatus and the is… helpers can read it from other threads. Results are sent as local
 * broadcasts carrying the filename, the playlist id or the status name. The playlist in use is
 * held in a static field: a successful load or expand replaces it, and saving writes whatever it
 * holds at that moment. A cancel intent is handled in onStartCommand, before it is queued, so it
 * can flag a loader or expander that is already running.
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

public class Audio25660_PlaylistManager extends IntentService
{
	/**
	 * These actions select the branch taken in onHandleIntent. ACTION_CANCEL is handled in
	 * onStartCommand instead, so it takes effect without waiting behind queued work.
	 */
	public static final String ACTION_LOAD_PLAYLIST     = "com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST     = "com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST   = "com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL            = "com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.action.CANCEL";

	/**
	 * The four resource id extras name string arrays that are read during an expand. EXTRA_STATUS
	 * carries a PlaylistStatus name in the outgoing broadcasts.
	 */
	public static final String EXTRA_FILENAME        = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID    = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID   ="com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS   = "com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS              = "com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID      = "com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 * 1000 = 86400000 ms, or one day. It is used when a load intent carries no
	 * max-age extra.
	 */
	public static final long   DEFAULT_MAX_AGE_MILLISECS = 86400000;

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this process
	 * get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED   = "com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED    = "com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR             = "com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.broadcast.ERROR";

	/**
	 * setStatus stores the status in the preferences file PREFERENCES_NAME under the key
	 * PREFERENCE_STATUS.
	 */
	public static final String PREFERENCE_KEY_PREFIX = "com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.";
	public static final String PREFERENCES_NAME      = "com.mivorio.dev62321.app247539.Audio25660.PlaylistManager";
	public static final String PREFERENCE_STATUS     = "STATUS";

	//
	// Actions the user can queue up via intents to manage playlists
	//
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio25660_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 makes loadPlaylist skip its age check, so loads started from this helper
		// accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	
	//
	// A scoreboard available on the main thread to check what the playlist manager is doing
	//
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Returns UNKNOWN when no status has been stored yet. A stored string must match a
		// PlaylistStatus constant name for valueOf to accept it.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
		if(null != preferences && preferences.contains(PREFERENCE_STATUS))
			result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			
		return result;
	}


	

		
	//
	// The playlist this player is using
	//
	private static Playlist currentPlaylist = null;
	
	/**
	 * The field is static, so the playlist outlives each instance of the service for as long as
	 * the process runs. onHandleIntent replaces it only after a successful load or expand.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	
	//
	// Miscellaneous helper functions used from other classes	
	public static String getPreferenceKeyPrefix()
	{
		return PREFERENCE_KEY_PREFIX;
	}
	
	/**
	 * These helpers read the persisted status, not the instance field, so they reflect the last
	 * setStatus call even when no service instance exists. EXPANDING counts as both loading and
	 * saving.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	
	
	//
	// Things we do to load playlists
	//
	private volatile PlaylistStatus status;
	/**
	 * The volatile fields are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy. Once set, cancelled stays true for the rest of this instance's
	 * life.
	 */
	private volatile boolean        cancelled;
	/**
	 * loader holds the most recent loader, whether it was created for a load or for a save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager   broadcastManager;
	
	//
	// Boilerplate Android Service stuff
	//
	public Audio25660_PlaylistManager() {
		// The string passed to super names the worker thread.
		super("Audio25660_PlaylistManager");
		
		// Each new instance starts at UNKNOWN, while the preferences keep the last persisted value
		// across instances.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();	

		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		
		// While the status is SAVING, the loader is writing a file and is left running. Otherwise
		// a pending or running loader is marked CANCELLED. A pending or running expander is always
		// cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel sets its flags
		// while earlier work is still running on the worker thread. The cancel intent is still
		// passed to super, and onHandleIntent matches no branch for it.
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if(null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(null != expander) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// The status is set before any work starts, so readers see LOADING at once.
				setStatus(PlaylistStatus.LOADING);

				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename reports ERROR_LOADING without creating a loader.
				if(filename == null || "".equals(filename)) {
				   setStatus(PlaylistStatus.ERROR_LOADING);
				   broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked after the load returns, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist was produced.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(null != loadedPlaylist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// A null result leaves the reason in status: NOT_FOUND, STALE or
						// ERROR_LOADING, or LOADING when the loader itself reported failure.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio25660_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);						
					}

				}
			} else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				// The expand works on the playlist that is current when this intent is handled,
				// not when it was queued.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;

				String loadedId = null;
				Playlist expandedPlaylist = null;
				if(null != playlist) {
					loadedId = playlist.id;

					// A missing id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for it, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a filename that is not empty. A null filename
					// passes this check, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The new expander is stored in the field so that a cancel arriving
							// now can reach it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.name = playlist.name;
								expander.artist = playlist.artist;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;

								// The four arrays go to addTracks together, and build produces the
								// expanded playlist.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion.
						// currentPlaylist switches to the expanded one just below.
						AudioService.onPlaylistExpanded(playlist);
						if(expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}			
							
						// The save runs inline on the same worker thread, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}					
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedId);						
					}
						
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}								
			} else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// savePlaylist sets SAVING again and checks for a null playlist or filename
				// itself.
				savePlaylist(currentPlaylist, filename);				
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field supplies the status extra in broadcasts. commit writes synchronously, so the
		// persisted value is in place before the next step starts.
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				editor.commit();
			}
			
			
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;

		// Storing the loader in the field lets onStartCommand and onDestroy cancel it.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {

			try {
				// The time is taken before the load, so time spent loading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
		
				loader.load(this, filename);

				if(loader.isCancelled() || loader.isFailed()) {
					// Loader was stopped before it finished
					result = null;
				} else {
					long ageMillis = now - loader.timestamp;

					// For example, with a max age of 86400000 and a timestamp 90000000 ms before
					// now, the age exceeds the limit and the result is STALE. A timestamp in the
					// future gives a negative age and is also STALE. A max age of 0 or less skips
					// this check.
					if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					result = loader.getPlaylist(this);

					// FRESH is set only after getPlaylist returns, and then AudioService is told
					// about the result.
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(result);
				}				
			}
			catch(FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
				
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, reports ERROR_SAVING and sends an error
		// broadcast that includes the filename when it is present.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// The loader wraps the playlist in order to write it. Because the status is SAVING,
			// onDestroy leaves this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(filename, null);
			}
		}				
	}

	/**
	 * Error broadcasts carry the current status name. The filename and id are added only when they
	 * are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
