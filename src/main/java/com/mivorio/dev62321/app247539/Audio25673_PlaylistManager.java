/*
 * Loads, expands and saves a single shared playlist on the IntentService worker thread, driven by
 * LOAD, EXPAND, SAVE and CANCEL intent actions. onHandleIntent dispatches each action and records
 * every status change through updateStatus into private SharedPreferences, so other components can
 * poll it with readStatus and the isLoading, isExpanding and isSaving helpers. Results go out as
 * local broadcasts. The loaded or expanded playlist lives in a static field shared across intents.
 * CANCEL is acted on in onStartCommand on the main thread, by setting a flag and cancelling the
 * active loader or expander that the running job then observes.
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

public class Audio25673_PlaylistManager extends IntentService {
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread in
	 * onHandleIntent; volatile makes that write visible across threads.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, also persisted by updateStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Kept in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
	 * cancel the task the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives a single intent; it is replaced by a successful LOAD or
	 * EXPAND and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	
	public Audio25673_PlaylistManager() {
		super("Audio25673_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.action.LOAD", null, context, Audio25673_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets the one-day default in onHandleIntent instead.
		loadIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	
	/**
	 * Returns the loaded playlist, or null with status set to STALE, NOT_FOUND or ERROR_LOADING.
	 * If the loader reports cancelled or failed, it returns null without touching status, so it
	 * stays LOADING. Example: with maxAge 86400000 and a file timestamp 90000000 ms before now,
	 * age exceeds maxAge and the result is STALE. On success it marks FRESH and notifies
	 * AudioService before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			long now;
			long age;	//Age of playlist in milliseconds
			PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
			try {
				// Captured before load, so age is measured from when loading began.
				now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (fileTask.isCancelled() || fileTask.isFailed()) {
					return playlist;
				}
				age = now - fileTask.timestamp;
				// A positive maxAge rejects playlists that are too old or dated in the future
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					newStatus = PlaylistStatus.STALE;
				} else {
					playlist = fileTask.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException fnfe) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				// Any IOException other than FileNotFoundException leaves newStatus at
				// ERROR_LOADING.
				ioe.printStackTrace();
			}
			updateStatus(newStatus);
		}
		return playlist;
	}
	
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			plStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return plStatus;
	}
	
	
	public static String getActionPrefix() {
		return "com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.";
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. Success sets SAVED and sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask != null) {
				try {
					fileTask.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent plSaved = new Intent();
					plSaved.setAction("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.broadcast.PLAYLIST_SAVED");
					plSaved.addCategory(Intent.CATEGORY_DEFAULT);
					plSaved.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(plSaved);
					// Returning here keeps the success path away from the error reporting below.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Updates the field and the shared preference together; commit writes synchronously on the
	 * calling thread before the caller broadcasts.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * Takes STATUS from the field, so callers run updateStatus first. The filename and playlist id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String plId) {
		Intent loadNotLoaded = new Intent();
		loadNotLoaded.setAction("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.broadcast.ERROR");
		loadNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		loadNotLoaded.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			loadNotLoaded.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
		}
		if (plId != null) {
			loadNotLoaded.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID", plId);
		}
		broadcaster.sendBroadcast(loadNotLoaded);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus plStatus = readStatus(context); 
		// EXPANDING counts as loading and also as saving in isSaving, so both checks are true
		// throughout an expansion.
		return (plStatus == PlaylistStatus.LOADING || plStatus == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus plStatus = readStatus(context); 
		return (plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every result path sends through broadcaster, so it has to be set here before any intent
		// is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// While SAVING, the loader is left running so a save in progress is not cut off; otherwise
		// a pending or running loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			long maxAge;
			String plId;
			Playlist playlist;
			Intent plNotLoaded;
			Intent plLoaded;
			Intent plExpanded;
			String filename;
			String action = intent.getAction();
			if ("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME");
				// Without the extra, playlists older than one day (86400000 ms) are rejected as
				// STALE.
				maxAge = intent.getLongExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading, whatever the result, so a cancelled
					// load reports CANCELLED_LOADING through the ERROR broadcast rather than
					// PLAYLIST_NOT_LOADED.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Here status already holds what loadPlaylist set (NOT_FOUND, STALE,
						// ERROR_LOADING, or LOADING after a failed loader), and it travels in the
						// broadcast.
						if (playlist == null) {
							plNotLoaded = new Intent();
							plNotLoaded.setAction("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							plNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							plNotLoaded.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS", status.name());
							plNotLoaded.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(plNotLoaded);
						} else {
							if (playlist != null) {
								plLoaded = new Intent();
								plLoaded.setAction("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.broadcast.PLAYLIST_LOADED");
								plLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before broadcasting, so
								// receivers calling getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								plLoaded.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
								plLoaded.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(plLoaded);
							}
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist != null) {
					plId = playlist.id;
					boolean save = false;
					Resources r;
					// Missing resource id extras default to 0.
					filesResId = intent.getIntExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, so with SAVE_AFTER_EXPANDING set,
					// savePlaylist later reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						save = true;
					}
					Playlist expandedPlaylist = null;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null && (r = this.getResources()) != null && ((expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null)) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] trackTypes = r.getStringArray(trackTypesResId);
						expandTask.description = playlist.description;
						expandTask.genre = playlist.genre;
						expandTask.author = playlist.author;
						expandTask.imageUrl = playlist.imageUrl;
						// The expanded playlist keeps the original id and name plus the copied
						// description, genre, author and image URL, with tracks built from the
						// four parallel string arrays.
						expandedPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
					}
					if (expandTask != null && expandTask.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else {
						if (expandedPlaylist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist object read at the start of
							// EXPAND; currentPlaylist switches to the expanded one only in the
							// lines below.
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								plExpanded = new Intent();
								plExpanded.setAction("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								plExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								plExpanded.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcaster.sendBroadcast(plExpanded);
							}
							// Saving runs after the EXPANDED broadcast, so status moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plId);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME");
				playlist = currentPlaylist;
				// Saves whatever currentPlaylist holds; if nothing has been loaded it is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as startService delivers CANCEL, even while the
		// worker is busy, so the flag and task states change immediately. The intent is still
		// queued by super and then ignored by onHandleIntent.
		if (intent != null && "com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (fileTask != null) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
