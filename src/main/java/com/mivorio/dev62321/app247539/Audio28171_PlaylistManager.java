/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each of these actions records a
 * PlaylistStatus in a volatile field and also in private shared preferences, so other components
 * can poll it through the static readStatus helpers. The loaded or expanded playlist is kept in a
 * static field shared by all instances, and the expand and save actions read it from there. Cancel
 * requests bypass the queue in onStartCommand by flagging the running loader or expander, and
 * onDestroy does the same for unfinished work.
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

//
// Class used to load & manage playlists
//
public class Audio28171_PlaylistManager extends IntentService {
	
	/**
	 * Name of the private preferences file that holds the persisted status under the key STATUS.
	 */
	private static final String PREFS = "com.mivorio.dev62321.app247539.Audio28171.PlaylistManager";
	/**
	 * Every extra is keyed with this prefix, for example FILENAME, MAX_AGE_MILLISECS, PLAYLIST_ID
	 * and STATUS.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev62321.app247539.PlaylistManager.extra.";

	public static final String ACTION_PREFIX = "com.mivorio.dev62321.app247539.Audio28171.PlaylistManager.action.";
	public static final String BROADCAST_PREFIX = "com.mivorio.dev62321.app247539.Audio28171.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	/**
	 * Shared by every instance of the service. It is replaced after a successful load or
	 * expansion, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager = null;

	public Audio28171_PlaylistManager() {
		super("Audio28171_PlaylistManager");
	}
	
	/**
	 * Builds a load request with MAX_AGE_MILLISECS set to 0, which makes loadPlaylist accept the
	 * file at any age. An intent without that extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio28171_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", file);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and its timestamp
	 * passes the age check. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING.
	 * If the loader failed or was cancelled, the caller's LOADING status is left unchanged.
	 */
	private Playlist loadPlaylist(String file, long maxAgeInMillis) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the load started.
				long now = System.currentTimeMillis();

				loader.load(this, file);

				if (! (loader.isCancelled() || loader.isFailed())) {
					long age = now - loader.timestamp;
					// A limit of 0 or less disables the check. Example with the 86,400,000 ms
					// default: a timestamp 2 hours old gives an age of 7,200,000 and is FRESH, and
					// one 25 hours old is STALE. A timestamp later than now gives a negative age
					// and is also STALE.
					if ((maxAgeInMillis <= 0L) || ((age >= 0L) && (age <= maxAgeInMillis))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	//
	// Retrieve the current status of the playlist manager
	//
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// Defaults to UNKNOWN when nothing has been stored yet. A stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	public static String getPrefix() {
		return "com.mivorio.dev62321.app247539.Audio28171.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
		
	/**
	 * Success ends in SAVED and a PLAYLIST_SAVED broadcast. A null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist p, String file) {
		
		if ((p != null) && (file != null) && (! "".equals(file))) {
			setStatus(PlaylistStatus.SAVING);

			// The loader field also serves saving, which is why onDestroy skips cancelling it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, file);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_PREFIX + "FILENAME", file);
					broadcastManager.sendBroadcast(broadcast);
					
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);
	}
	
	/**
	 * Writes both the in-memory field and the preferences. commit is synchronous, so the value is
	 * stored before the next step runs.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers must call setStatus first for the broadcast to
	 * carry the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work from any component without a reference
	 * to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Only unfinished work is cancelled, and a save in progress is left alone.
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

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String file = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Without the extra, the age limit is 24 hours: 1000 × 60 × 60 × 24 = 86,400,000
				// ms.
				long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 1000L * 60L * 60L* 24L);
				Playlist p = null;
				
				if ((file == null) || ("".equals(file))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
				else {
					p = loadPlaylist(file, maxAge);

					// Any cancel, whether from the flag or from the loader or expander state, wins
					// over a loaded result and is reported as CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					}
					else {
						if (p != null) {
							if (p != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = p;
								broadcast.putExtra(EXTRA_PREFIX + "FILENAME", file);
								broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", p.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}

						else {
							// A null result is reported with the status loadPlaylist left, such as
							// STALE or NOT_FOUND, so receivers can tell why.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
							broadcast.putExtra(EXTRA_PREFIX + "FILENAME", file);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}

			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist p = null;
				if (currentPlaylist != null) {
					// Captured before the playlist is replaced, so error broadcasts name the
					// playlist being expanded.
					String playlistId = currentPlaylist.id;
					// Each resource ID defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					String file = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A null filename passes the empty-string test, so the flag can still be true.
					// In that case savePlaylist ends in ERROR_SAVING.
					boolean saveAfterExpanding = ((! "".equals(file)) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}

					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The expander keeps the current playlist's metadata; the tracks
								// come from the resource arrays.
								expander.artist = currentPlaylist.artist;
								expander.album = currentPlaylist.album;
								expander.genre = currentPlaylist.genre;
								expander.link = currentPlaylist.link;

								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}

					else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist as it was before expansion, because
						// currentPlaylist is replaced with p only afterwards.
						AudioService.onPlaylistExpanded(currentPlaylist);
						
						if (p != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", p.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Saving runs after the expanded broadcast, so receivers first get
						// EXPANDED and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(p, file);
						}
					}

					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reports ERROR_SAVING for a null current
				// playlist or a null or empty filename.
				setStatus(PlaylistStatus.SAVING);
				String file = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				savePlaylist(currentPlaylist, file);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion already running on the worker thread. The cancel intent itself is still queued
		// and does nothing in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation for any unfinished
				// loader or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
