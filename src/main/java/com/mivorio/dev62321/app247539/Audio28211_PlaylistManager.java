/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome through local broadcasts. Every
 * step records a PlaylistStatus both in the status field and in private shared preferences, so
 * other components can query progress through the static readStatus helpers. The last loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE read, so EXPAND needs an
 * earlier successful LOAD or a setLoadedPlaylist call. A CANCEL intent is handled on the main
 * thread in onStartCommand, which flags the worker and cancels any loader or expander.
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

public class Audio28211_PlaylistManager extends IntentService {

	/**
	 * Shared by the static accessors and every instance, it outlives the service between requests;
	 * successful LOAD and EXPAND requests overwrite it.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * These fields are written by the worker thread in onHandleIntent and read or changed from the
	 * main thread in onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader fileLoader = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;

	public Audio28211_PlaylistManager() {
		super("Audio28211_PlaylistManager");
	}

	/**
	 * Common prefix for actions and broadcasts; with its trailing dot removed it is also the
	 * shared preferences file name used by readStatus and saveStatus.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev62321.app247539.Audio28211.PlaylistManager.";
	}

	/**
	 * Returns null when the loader is cancelled or failed, when the file is stale, or on an I/O
	 * error; inside the try only the stale and success paths save a status, and the catches lead
	 * to NOT_FOUND or ERROR_LOADING being saved afterwards.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		// This local shadows the field and stays UNKNOWN unless a catch sets it, so the closing
		// saveStatus runs only after an exception.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null)
			return playlist;

		try {
			// Taken before load, so the age is measured from the start of the request.
			final long now = System.currentTimeMillis();
			fileLoader.load(this, filename);

			if (fileLoader.isCancelled() || fileLoader.isFailed())
				return null;

			final long age = now - fileLoader.timestamp;
			// Example: with the 24-hour default of 86,400,000 ms and a timestamp 25 hours old, age
			// is 90,000,000, so the file is STALE; a future timestamp gives a negative age and is
			// also stale, and a maxAgeMillis of 0 or less skips the check.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				saveStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = fileLoader.getPlaylist(this);
			saveStatus(PlaylistStatus.FRESH);

			// AudioService hears of the playlist here, before onHandleIntent checks for
			// cancellation, so it may be told of a playlist that is then reported as cancelled.
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException fnfe) {
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}

		if (!status.equals(PlaylistStatus.UNKNOWN))
			saveStatus(status);

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was saved; Enum.valueOf throws for a name that isn't a
	 * constant, but saveStatus only stores constant names.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences saveState = contextWrapper.getSharedPreferences(
				getActionPrefix().substring(0,
						getActionPrefix().length() - 1), MODE_PRIVATE);
		if (saveState != null && saveState.contains("STATUS"))
			status = PlaylistStatus.valueOf(saveState.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		// The intent names this class explicitly, so it reaches the LOAD branch of onHandleIntent.
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Audio28211_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
		// a max age of 0 disables the staleness check
		final long maxAgeMillis = 0L;
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up here because the service has a usable context only from onCreate on; every
		// broadcast sent from onHandleIntent depends on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any component
	 * without a running service instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; otherwise a running or pending loader is
		// marked CANCELLED, while a running or pending expander is cancelled in both cases.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null
					&& (fileLoader.isRunning() || fileLoader.isPending())) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a CANCEL can stop work already running on the worker; the
		// intent is still queued by super, and onHandleIntent ignores it.
		if (intent != null
				&& (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null)
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			// LOADING is saved first so isLoadingOrExpanding reports true for the whole request.
			saveStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(
					"com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME");
			// A missing extra means a 24-hour limit, 1000*60*60*24 = 86,400,000 ms;
			// createLoadIntent sends 0, which turns the check off.
			final long maxAgeMillis = intent.getLongExtra(
					"com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);

			if (filename == null || "".equals(filename)) {
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Checked after loading, so a cancel during the load wins over a loaded playlist,
			// which is then neither stored nor announced as loaded.
			if (cancelled
					|| (fileLoader != null && fileLoader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				saveStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					final Intent loadIntent = new Intent();
					loadIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_LOADED");
					loadIntent.addCategory("android.intent.category.DEFAULT");
					loadedPlaylist = playlist;
					loadIntent.putExtra(
							"com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
					loadIntent.putExtra(
							"com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(loadIntent);
				}
			} else {
				// The status extra is the field as loadPlaylist left it: STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING when the loader reported failure without an
				// exception.
				final Intent loadIntent = new Intent();
				loadIntent.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_NOT_LOADED");
				loadIntent.addCategory("android.intent.category.DEFAULT");
				loadIntent.putExtra(
						"com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS", status.name());
				loadIntent.putExtra(
						"com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(loadIntent);
			}

		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			saveStatus(PlaylistStatus.EXPANDING);

			// EXPAND works on the playlist left by the last successful LOAD, EXPAND or
			// setLoadedPlaylist call; without one it fails at once.
			final Playlist sourcePlaylist = loadedPlaylist;
			Playlist playlist = null;
			if (sourcePlaylist == null) {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = sourcePlaylist.id;
			// Each resource ID defaults to 0 when its extra is absent and is passed on unchanged
			// to getStringArray.
			int filesResId = intent.getIntExtra(
					"com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					"com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			String filename = intent.getStringExtra(
					"com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, so savePlaylist may receive null and then report
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(
							"com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
			} else if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
							sourcePlaylist.name);
					if (expander != null) {
						String[] rawTrackFilenames = resources
								.getStringArray(filesResId);
						String[] trackTitles = resources
								.getStringArray(titlesResId);
						String[] trackDescriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);

						// Copies the metadata so the expanded playlist keeps the source's artist,
						// album, genre and link.
						Playlist.PlaylistExpander currentExpander = expander;
						currentExpander.artist = sourcePlaylist.artist;
						currentExpander.album = sourcePlaylist.album;
						currentExpander.genre = sourcePlaylist.genre;
						currentExpander.link = sourcePlaylist.link;

						playlist = currentExpander
								.addTracks(rawTrackFilenames, trackTitles,
										trackDescriptions, trackTypes).build();
					}
				}
			}

			// Checked again because onStartCommand or onDestroy can cancel the expander while
			// addTracks and build run.
			if (expander != null && expander.isCancelled()) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				saveStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the source playlist, while the expanded one replaces
				// loadedPlaylist below.
				AudioService.onPlaylistExpanded(sourcePlaylist);

				if (playlist != null) {
					final Intent expandIntent = new Intent();
					expandIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_EXPANDED");
					expandIntent.addCategory("android.intent.category.DEFAULT");
					loadedPlaylist = playlist;
					expandIntent.putExtra(
							"com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(expandIntent);
				}

				// Saving runs after the EXPANDED broadcast, so listeners get PLAYLIST_EXPANDED
				// before PLAYLIST_SAVED or an error.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);

			} else {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			saveStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(
					"com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME");
			// Saves whatever loadedPlaylist holds at this moment; a null playlist or filename ends
			// in ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);

		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

			// do nothing, it will cause onDestroy() to be called

		}
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {

			saveStatus(PlaylistStatus.SAVING);

			// A new loader wraps the playlist for writing and replaces fileLoader, so onDestroy
			// sees it but leaves it running because status is SAVING.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null)
				return;

			try {
				fileLoader.save(this, filename);
				saveStatus(PlaylistStatus.SAVED);

				final Intent saveIntent = new Intent();
				saveIntent.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED");
				saveIntent
						.addCategory("android.intent.category.DEFAULT");
				saveIntent.putExtra(
						"com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(saveIntent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			// Reached only after an IOException, since the success path returns.
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set before persisting so broadcastError, which reads the field, reports the new
	 * status; commit writes synchronously, so a readStatus right after sees the value.
	 */
	private void saveStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences saveState = getSharedPreferences(
				getActionPrefix().substring(0,
						getActionPrefix().length() - 1), MODE_PRIVATE);
		if (saveState != null) {
			SharedPreferences.Editor saveStateEditor = saveState.edit();
			if (saveStateEditor != null) {
				saveStateEditor.putString("STATUS", newStatus.name());
				saveStateEditor.commit();
			}
		}
	}

	/**
	 * Callers save a status first because the STATUS extra copies the current field; filename and
	 * playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix()
				+ "broadcast.ERROR");
		errorIntent.addCategory("android.intent.category.DEFAULT");
		errorIntent.putExtra(
				"com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra(
					"com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra(
					"com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

}
