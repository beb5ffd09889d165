/*
 * An IntentService that loads, expands, saves and cancels a playlist; work runs one intent at a
 * time on its worker thread, and results go out as local broadcasts. The playlist in use is kept
 * in a static field, so it outlives each service instance: a load or expand replaces it, and
 * expand and save read it. Each status change is written to SharedPreferences, so the static
 * readStatus helpers can query it from any context without binding. Cancel is handled in
 * onStartCommand on the main thread, so it can reach a loader or expander that is already running;
 * the volatile fields carry it across threads.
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

public class Audio25667_PlaylistManager extends IntentService {
	// actions
	private static final String ACTION_PREFIX = "com.mivorio.dev62321.app247539.Audio25667.PlaylistManager.";
	/**
	 * Handled in onStartCommand, not in onHandleIntent, so it can take effect while earlier work
	 * is still running.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	// extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev62321.app247539.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * Carries the status name in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// broadcast actions
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Set in onCreate; every broadcast goes through it, so only receivers in this app process see
	 * them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced on the worker thread by each load or save and read on the main thread by
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it survives between service instances; set by a successful load or expand and by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * In-memory copy of the persisted status; error and not-loaded broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio25667_PlaylistManager() {
		super("Audio25667_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; the one-day default in
	 * onHandleIntent applies only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio25667_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private static final String PREF_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev62321.app247539.Audio25667.PlaylistManager";

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed; in those last two cases no status is set here, so it stays LOADING.
	 * Example: with maxAgeMillis 86,400,000 and a timestamp two days old, age is 172,800,000, so
	 * the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age counts from when the request started; a
				// timestamp later than this gives a negative age, which is rejected unless
				// maxAgeMillis is 0 or less.
				long loadedAt = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = loadedAt - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until a status has been written; valueOf would throw on a stored string that
	 * is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE, the same file and mode setStatus writes to.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus result = readStatus(contextWrapper);
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus result = readStatus(contextWrapper);
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null playlist, null or empty filename, or an IOException ends in ERROR_SAVING and an error
	 * broadcast; only a successful write sends the saved broadcast and returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a cancel can reach it, though onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the status is on disk before any broadcast that follows it
	 * is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null) {
		  SharedPreferences.Editor editor = preferences.edit();
		  if (editor != null) {
			editor.putString(PREF_STATUS, status.name());
			editor.commit();
		  }
		}
	}

	/**
	 * Reports the current status field, so each caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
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

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An active save is allowed to finish; a load is stopped by setting the loader state
		// directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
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
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l); // 1 day
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns, so a cancel that arrives during loading
					// discards even a loaded playlist; a cancelled expander left over from an
					// earlier expand in this instance also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// broadcast that playlist has been loaded
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
				            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
				            broadcast.putExtra(EXTRA_FILENAME, filename);
			                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						return;
					} else {
						// The status extra tells receivers why, for example STALE or NOT_FOUND.
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						return;
					}
				}
				// bad filename
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Local snapshot, so a setCurrentPlaylist call from another thread cannot change
				// the source during expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Missing resource extras default to id 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is kept in the field so a cancel can reach it; the
							// metadata is copied from the source playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.artist = playlist.artist;
								this.expander.album = playlist.album;
								this.expander.genre = playlist.genre;
								this.expander.link = playlist.link;
								Playlist.PlaylistExpander expander1 = this.expander;
								expandedPlaylist = expander1.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during the build wins over any result it produced.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
				            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is swapped before the broadcast, so receivers
							// read the expanded one.
							currentPlaylist = expandedPlaylist;
			                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast, so receivers get that first and
							// then a saved or error broadcast.
							savePlaylist(expandedPlaylist, filename);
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
				// A null currentPlaylist leads savePlaylist to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which is why cancel is
	 * handled here. The cancel intent is still passed to super and queued, and onHandleIntent
	 * ignores it; stopSelf ends the service, so onDestroy also runs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
