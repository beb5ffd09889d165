/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, choosing the job from the intent action. Each job records its progress through
 * setStatus. setStatus keeps the status in a volatile field and in shared preferences, so the
 * static readStatus, isLoading, isExpanding and isSaving helpers can query it from any
 * ContextWrapper. Results go out as local broadcasts with filename, playlist id or status extras.
 * A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then
 * work on. A CANCEL intent is acted on in onStartCommand on the main thread: it sets the cancelled
 * flag and cancels the active loader and expander, and the worker checks these after its job.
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

public class Audio25672_PlaylistManager extends IntentService
{
	/**
	 * Shared by all instances. It is set by a successful LOAD or EXPAND and by setCurrentPlaylist,
	 * and read by EXPAND and SAVE, so a SAVE before any playlist is set passes null and ends in
	 * ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;	
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirror of the persisted status. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name, and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared. After that, every later LOAD handled by this
	 * instance reports CANCELLED_LOADING, and an EXPAND skips building.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio25672_PlaylistManager()
	{
		super("Audio25672_PlaylistManager");
	}

	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(context, Audio25672_PlaylistManager.class);
		i.setAction(getActionPrefix() + "action.LOAD");
		i.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return i;
	}
	
	/**
	 * Returns the playlist only when the loader ends neither cancelled nor failed and the file is
	 * not too old; otherwise it returns null and the status gives the reason. Example: with
	 * maxAgeMillis 86400000 and a timestamp 172800000 ms before this call, the age exceeds the
	 * limit, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// This local shadows the field. It collects an exception outcome so that setStatus is
		// called once, after the try.
		PlaylistStatus status = null;
		Playlist p = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			// Taken before load, so time spent reading the file does not count toward the
			// playlist's age.
			long thisCallMillis = System.currentTimeMillis();
			
			try
			{
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long createdMillis = loader.timestamp;
					long playlistAgeMillis = thisCallMillis - createdMillis;
				
					// A negative age, meaning a timestamp later than this call, also counts as
					// stale. A maxAgeMillis of 0 or less skips the check.
					if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for cancellation and stores the playlist in currentPlaylist.
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught ahead of its superclass IOException, so a missing file gets NOT_FOUND
				// instead of ERROR_LOADING.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
		
			
			if (status != null)
			{
				setStatus(status);
			}
		}
		
		return p;
	}
	
	/**
	 * Reads the status that setStatus last wrote to the same preferences file, or UNKNOWN if none
	 * has been stored. No running service instance is needed.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences("com.mivorio.dev62321.app247539.Audio25672.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev62321.app247539.Audio25672.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * Any path that does not complete a save ends with ERROR_SAVING and an error broadcast
	 * carrying the filename. This covers a null playlist, a null or empty filename, and an
	 * IOException.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		boolean successful = false;
		
		if (p != null)
		{
			if (filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(p);
				
				if (loader != null)
				{
					try
					{
						loader.save(this, filename);
						successful = true;
						// PLAYLIST_SAVED goes out only after save returns without throwing.
						setStatus(PlaylistStatus.SAVED);
	
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		if (!successful)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
	}
	
	/**
	 * commit writes synchronously on the worker thread, so the stored status is written before
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev62321.app247539.Audio25672.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends whatever status was set last, so callers set the error status first. A null filename
	 * or id is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here, and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);	
	}
	
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);	
	}	


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any job runs, because every broadcast goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is in progress the loader is left alone; only a load's loader and the
		// expander are cancelled here.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (("" + getActionPrefix() + "action.LOAD").equals(action))
			{
				Playlist p = null;
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86400000 ms) when the extra is absent. createLoadIntent
				// supplies 0 instead.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename != null && !"".equals(filename))
				{
					p = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after the load because CANCEL only flags objects from the main
					// thread. The expander check also catches an expander left cancelled by an
					// earlier EXPAND.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (p != null)
						{
							if (p != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers that call
								// getCurrentPlaylist get this playlist.
								currentPlaylist = p;
								broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID", p.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status that loadPlaylist set, such as NOT_FOUND, STALE
							// or ERROR_LOADING.
							broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (("" + getActionPrefix() + "action.EXPAND").equals(action))
			{
				Playlist p = null;
				Playlist expanded = null;
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on whatever the last load, the last expand or setCurrentPlaylist left in
				// currentPlaylist.
				p = currentPlaylist;
				if (p != null)
				{
					String playlistId = p.id;
					
					String filename = null;
					// Each resource id defaults to 0 when absent and is passed to getStringArray
					// below.
					int filesResId = intent.getIntExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME");
					
					boolean savePlaylistAfterExpanding = false;
					// A null filename also passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename))
					{
						savePlaylistAfterExpanding = intent.getBooleanExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
	
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					}
					else if (p != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							if (expander != null)
							{
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] types = null;
				
								files = res.getStringArray(filesResId);
	
								titles = res.getStringArray(titlesResId);
	
								descriptions = res.getStringArray(descriptionsResId);
	
								types = res.getStringArray(typesResId);
	
								// The expander keeps the current playlist's metadata; the tracks
								// come from the resource arrays.
								expander.artist = p.artist;
								expander.album = p.album;
								expander.genre = p.genre;
								expander.link = p.link;
	
								// Builds a new playlist that keeps the current playlist's id and
								// name and adds the tracks from the four arrays.
								expanded = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
	
					// Cancellation takes precedence over a built result, so expanded is discarded
					// when the expander was cancelled.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// the service is told about the playlist as it was before expanding
						AudioService.onPlaylistExpanded(p);
						
						if (expanded != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist, so a later SAVE writes the expanded
							// version.
							currentPlaylist = expanded;
							broadcast.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}									
						
						if (savePlaylistAfterExpanding)
						{
							// Runs in the same job, so the status moves on from EXPANDED to SAVING
							// and then to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (("" + getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME"));
			}
			else if (("" + getActionPrefix() + "action.CANCEL").equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued, which lets a CANCEL reach a job already
	 * running on the worker. The CANCEL intent is still queued afterwards and does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			String action = intent.getAction();	
			if (("" + getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels a still-running loader or expander
				// again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
