/*
 * Runs playlist jobs one queued intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from lastPlaylist plus four
 * string-array resources, and SAVE writes lastPlaylist to a file. Each step records its
 * PlaylistStatus in a volatile field and in private shared preferences, so the static query
 * methods can read it through any ContextWrapper without the service instance. Results reach
 * listeners only as local broadcasts. A CANCEL intent is acted on in onStartCommand on the calling
 * thread, so it can flag a job that is already running.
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

public class Audio25661_PlaylistManager extends IntentService
{
	/**
	 * Returns the prefix that the action and broadcast names in this class begin with.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev62321.app247539.Audio25661.PlaylistManager.";
	}
	
	/**
	 * Changed only through setStatus, which also persists it; volatile because onDestroy reads it
	 * on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Points at the current job's loader, or at the saver in savePlaylist, so the main thread can
	 * mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and not reset in this class, so it applies to every later LOAD and EXPAND
	 * handled by this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared across service instances; written after a successful load or expand,
	 * read by EXPAND as its source and by SAVE as what to write.
	 */
	private static Playlist lastPlaylist;
	
	public Audio25661_PlaylistManager()
	{
		super("Audio25661_PlaylistManager");
	}
	
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it reflects the last setStatus call
	 * even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Falls back to UNKNOWN when nothing is stored yet; a stored string must match a
	 * PlaylistStatus constant name, because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String rc = null;
		
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev62321.app247539.Audio25661.PlaylistManager", MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			rc = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(rc);
		}
		
		return status;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// onHandleIntent is still busy with an earlier job.
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev62321.app247539.Audio25661.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf asks the system to destroy the service, which leads to onDestroy.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, but onHandleIntent has no branch for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only loading and expanding are cancelled on
		// destroy.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev62321.app247539.Audio25661.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME");
				// Defaults to one day (24 * 60 * 60 * 1000 = 86,400,000 ms) when the extra is
				// absent; buildLoadIntent passes 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A result counts only if neither the CANCEL flag nor the loader or expander
				// reports cancellation; otherwise the status becomes CANCELLED_LOADING.
				if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev62321.app247539.Audio25661.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast goes out, so receivers can fetch the
							// playlist through getLastPlaylist.
							lastPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// The reason comes from loadPlaylist's status, such as STALE or NOT_FOUND,
						// or LOADING if the loader failed without an exception; it travels in the
						// STATUS extra.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev62321.app247539.Audio25661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev62321.app247539.Audio25661.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				
				Playlist playlist = null;
				Playlist srcPlaylist = null;
				String srcPlaylistId = null;
				int filesId = 0;
				int titlesId = 0;
				int descriptionsId = 0;
				int trackTypesId = 0;
				String filename = null;
				
				// The source is whatever LOAD or an earlier EXPAND left in lastPlaylist; without
				// one the job ends at once with ERROR_EXPANDING.
				srcPlaylist = lastPlaylist;
				if (srcPlaylist != null)
				{
					srcPlaylistId = srcPlaylist.id;
					
					// Missing resource-id extras default to 0.
					filesId = intent.getIntExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesId = intent.getIntExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsId = intent.getIntExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesId = intent.getIntExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test; savePlaylist rejects it later with
					// ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
	
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
					}
					else if (srcPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
								
							// The expander keeps the source's id, copies its name, description,
							// artist and image URL, and adds tracks from the four resource arrays.
							expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
							if (expander != null)
							{
								files = resources.getStringArray(filesId);
								titles = resources.getStringArray(titlesId);
								descriptions = resources.getStringArray(descriptionsId);
								trackTypes = resources.getStringArray(trackTypesId);
								
								expander.name = srcPlaylist.name;
								expander.description = srcPlaylist.description;
								expander.artist = srcPlaylist.artist;
								expander.imageUrl = srcPlaylist.imageUrl;
								
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Checked after building, so a cancel that arrives mid-expansion reports
				// CANCELLED_EXPANDING instead of a result.
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylistId);
					return;
				}
				
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, not the expanded one.
					AudioService.onPlaylistExpanded(srcPlaylist);
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev62321.app247539.Audio25661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// The save runs in the same job after the EXPANDED broadcast, moving the
					// status to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, srcPlaylistId);
				}
			}
			else if ("com.mivorio.dev62321.app247539.Audio25661.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = null;
				filename = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME");
				// Writes whatever lastPlaylist holds now; if nothing has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);
			}
		}
	}
	
	/**
	 * Returns the playlist only when the load was not cancelled, did not fail and passes the age
	 * check; every other path returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist rc = null;
		
		// Kept in the field so onStartCommand and onDestroy can cancel this load.
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null)
			return rc;
		
		try
		{
			long ts = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed())
			{
				// A non-positive max age disables the staleness check
				long age = ts - loader.timestamp;
				// Example: with maxAgeMillis 86,400,000, a file stamped 90,000,000 ms before ts
				// gives STALE; a timestamp after ts gives a negative age and is also STALE.
				if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					rc = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(rc);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return rc;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// The loader field now holds this saver, so a CANCEL during the save marks it rather than
		// an earlier loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		
		try
		{
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev62321.app247539.Audio25661.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcast);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously on the worker thread, so readStatus in another component sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev62321.app247539.Audio25661.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries the current status, so callers set the failure status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev62321.app247539.Audio25661.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio25661.PlaylistManager.action.LOAD", null, context, Audio25661_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, so a playlist loaded this way is accepted
		// whatever its timestamp.
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
						
		return intent;
	}
}
