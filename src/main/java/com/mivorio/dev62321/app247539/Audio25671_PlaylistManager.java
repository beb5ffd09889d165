/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a playlist file and accepts it only
 * if it is fresh enough. An expand adds tracks from string-array resources to the current playlist
 * and can then save it. The static currentPlaylist holds the result of the last successful load or
 * expand and is what expand and save work on. Each step records a PlaylistStatus in private shared
 * preferences, so other components can read progress through getStatus. A cancel intent is acted
 * on in onStartCommand, on the main thread, while other work is still running.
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

public class Audio25671_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names share this prefix, which getActionPrefix returns; extras use the
	 * separate EXTRA_BASE prefix, so senders and receivers must use these constants rather than
	 * rebuild the strings.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev62321.app247539.Audio25671.PlaylistManager" + '.'; 
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String EXTRA_BASE = "com.mivorio.dev62321.app247539.PlaylistManager" + '.';
	public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_BASE = "com.mivorio.dev62321.app247539.Audio25671.PlaylistManager" + '.';
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "broadcast.ERROR";
	
	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last status; broadcastError and the NOT_LOADED broadcast read this
	 * field, not the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can cancel
	 * work running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent, so it stays true for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	
	public Audio25671_PlaylistManager() {
		super("Audio25671_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the freshness check; without this extra, onHandleIntent falls back
	 * to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio25671_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist only if the loader was neither cancelled nor failed and the file
	 * is young enough; otherwise it returns null, leaving STALE, NOT_FOUND or ERROR_LOADING as the
	 * status where one applies.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward its age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAgeMillis = now - loader.timestamp;
					// Example: with a max age of 86,400,000 ms, a file stamped two hours ago is
					// 7,200,000 ms old and counts as FRESH. A timestamp in the future gives a
					// negative age, which is STALE unless the max age is 0 or less.
					if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				// Returning here means the setStatus below runs only after an exception.
				return loadedPlaylist;
			} catch (FileNotFoundException fnfe) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}	
		return loadedPlaylist;	
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so a getStatus call made just afterwards sees the new
		// value.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev62321.app247539.Audio25671.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}	
	}
	
	/**
	 * Reads the stored preference rather than the field, so any component can call it; it returns
	 * UNKNOWN if nothing has been stored, and valueOf throws IllegalArgumentException for a stored
	 * name that is not an enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev62321.app247539.Audio25671.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String s = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}	
		return status;	
	}
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);					
				intent.addCategory(Intent.CATEGORY_DEFAULT);					
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The status name comes from the field, so callers call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);					
		intent.addCategory(Intent.CATEGORY_DEFAULT);					
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Skipped while SAVING, so destroying the service does not cancel a save that is under
		// way.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; a later intent waits until this one returns.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is 24*60*60*1000 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 *1000);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a playlist that loaded before a cancel
					// arrived is thrown away.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent newP = new Intent();
							newP.setAction(BROADCAST_PLAYLIST_LOADED);					
							newP.addCategory(Intent.CATEGORY_DEFAULT);					
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							newP.putExtra(EXTRA_FILENAME, filename);
							newP.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newP);
						}
					} else {
						// No cancel and no playlist: the status that loadPlaylist left (for
						// example STALE or NOT_FOUND) goes out in EXTRA_STATUS.
						Intent newP = new Intent();
						newP.setAction(BROADCAST_PLAYLIST_NOT_LOADED);					
						newP.addCategory(Intent.CATEGORY_DEFAULT);					
						newP.putExtra(EXTRA_STATUS, status.name());
						newP.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newP);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static field, which other callers can replace.
				Playlist base = currentPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				if (base != null) {
					playlistId = base.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a null filename makes the first test true, so with the save flag
					// set, savePlaylist still runs and ends in ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);							
					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
					} else if (base != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(base.id, base.name);
							if (expander != null) {
								// Resource ids default to 0 when their extras are absent.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.artist = base.artist;
								expander.playbackOrder = base.playbackOrder;
								expander.repeatMode = base.repeatMode;
								expander.album = base.album;
								expanded = expander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					// Catches a cancel that arrived during addTracks or build.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {				
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(base);
						if (expanded != null) {
							Intent newP = new Intent();
							newP.setAction(BROADCAST_PLAYLIST_EXPANDED);					
							newP.addCategory(Intent.CATEGORY_DEFAULT);					
							// Replaced before the broadcast, so receivers see the expanded
							// playlist.
							currentPlaylist = expanded;
							newP.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(newP);
						}
						// The save runs on this same worker thread, after the EXPANDED broadcast.
						if (saveAfter) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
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
		// This runs on the main thread before the intent is queued, so a cancel reaches the load
		// or expand in progress. The intent is still passed to super, which queues it, and
		// onHandleIntent then ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
