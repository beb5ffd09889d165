/*
 * Runs playlist work on the worker thread of an IntentService, one queued intent at a time. A load
 * reads a file through a loader, checks its age, stores the result in the static current playlist
 * and tells AudioService. An expand builds a new playlist from four string-array resources plus
 * the current playlist's metadata, and can then save it. A save writes the current playlist to a
 * file. Each step records a status in a field and in shared preferences, so other components can
 * poll it through readStatus, and each outcome goes out as a local broadcast.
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
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread
 * and reports the results through local broadcasts.
 */
public class Audio31341_PlaylistManager extends IntentService {

	/**
	 * These actions pick the branch in onHandleIntent, except the cancel action, which
	 * onStartCommand handles on the main thread before the intent is queued.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev62321.app247539.Audio31341.PlaylistManager.broadcast.ERROR";

	// extras
	private static final String EXTRA_STATUS = "com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// name of the shared preferences holding the status
	private static final String PREFS_NAME = "com.mivorio.dev62321.app247539.Audio31341.PlaylistManager";

	/**
	 * Returns the prefix shared by the action and broadcast strings above but not by the extra
	 * keys, so receivers can match on it.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev62321.app247539.Audio31341.PlaylistManager."; }

	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy on the main thread
	 * reads it while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Hold the loader and expander of the operation in progress; each load, save or expand
	 * replaces them, so cancel and onDestroy can reach the current one.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * The playlist most recently loaded or expanded.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set when a cancel request arrives; pending work stops at the next check.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Assigned in onCreate; every broadcast helper uses it, which is safe because onHandleIntent
	 * only runs after onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	// top-level status stored in a shared preference
	private static final String statusKey = "STATUS";

	/**
	 * Passing zero disables the age check; an intent built without this extra would instead get
	 * the one-day default.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio31341_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means the age is not checked
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null on any failure. Age is now minus the loader's
	 * timestamp; for example, a maxAgeMillis of 86400000 with a timestamp 90000000 ms old gives
	 * STALE, and so does a timestamp in the future. Success sets FRESH and notifies AudioService.
	 * A missing file sets NOT_FOUND, and other I/O errors set ERROR_LOADING. A cancelled or failed
	 * loader returns null without touching the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return pl;
		try {
			// Taken before the load, so the time spent loading does not count toward the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long ageMillis = now - loader.timestamp;
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				pl = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

	/**
	 * Reads the persisted status without needing a service instance; a missing key gives UNKNOWN,
	 * and valueOf throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);

		if (prefs != null && prefs.contains(statusKey)) {
			result = PlaylistStatus.valueOf(prefs.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * The field is static so it outlives the service instance; load and expand replace it, while
	 * expand and save read it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without writing anything; a successful write sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so onDestroy sees this save and, while the status is SAVING,
		// leaves it running.
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Writes the field first, then persists it with commit, which writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the status name so receivers can tell which failure occurred; call it only after
	 * setStatus has recorded that failure. Filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so either check is true during
	 * an expand.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audio31341_PlaylistManager() {
		super("Audio31341_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled unless a save is under way, while a running or pending expander is
	 * cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// if saving, give it a chance to finish
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	/**
	 * @param intent the Intent to process
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread with one queued intent at a time, so the branches never
		// overlap within an instance.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the extra is missing.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist pl = loadPlaylist(filename, maxAgeMs);
				// Any cancellation seen after the load overrides the status loadPlaylist set and
				// reports CANCELLED_LOADING instead.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Covers stale, missing and unreadable files alike; the status extra tells
				// receivers which one it was.
				if (pl == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				if (pl != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(pl);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come
				// first; otherwise it fails with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = pl.id;
				// Callers must supply all four ids; a missing extra yields 0, for which
				// getStringArray throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String destFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag set and a non-empty filename; a null filename passes this
				// test, but savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(destFilename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expanded = null;
				// If a cancel has already arrived, no expander is built for this request.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
				} else if (pl != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(pl.id, pl.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copies the source playlist's metadata so the expanded playlist keeps
							// it.
							expander.description = pl.description;
							expander.artist = pl.artist;
							expander.imageUrl = pl.imageUrl;
							expander.album = pl.album;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancellation during expansion takes precedence over any result that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(pl);
					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expanded);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saves the expanded playlist, so the final status becomes SAVED or
					// ERROR_SAVING rather than EXPANDED.
					if (saveAfterExpanding) savePlaylist(expanded, destFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Writes whatever currentPlaylist holds; savePlaylist sets SAVING again or
				// replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			}
		}
	}

	/**
	 * Runs on the main thread before queuing, so a cancel reaches a loader or expander that is
	 * mid-operation. The cancel intent still goes to super and is queued, and onHandleIntent then
	 * ignores it because no branch matches.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Never reset, so later intents handled by this instance also see it set.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Asks the system to stop the service, which then calls onDestroy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
