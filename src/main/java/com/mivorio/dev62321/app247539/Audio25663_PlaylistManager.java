package com.mivorio.dev62321.app247539;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService which handles all of the work involved in asynchronously loading, expanding and saving Playlists.
 * Results are sent back as local broadcasts, and the current status is kept in the shared preferences so that
 * other components can read it.
 */
public class Audio25663_PlaylistManager extends IntentService
	{
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	
	/** The current state of the PlaylistManager for this Application */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Flag used to indicate that our work has been cancelled by a CANCEL request */
	private volatile boolean cancelled;

	/** The object we use to build our playlist */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/** The object we use to load a playlist file from or save it to */
	private volatile Playlist.PlaylistLoader playlistFile;


	/** The current playlist */
	private static Playlist currentPlaylist;

	
	
	public Audio25663_PlaylistManager()
		{
		super("Audio25663_PlaylistManager");
		}
	
	
	/** We override onCreate method to initialize the broadcast manager used
	 * to send events back to the activity
	 */
	@Override
	public void onCreate() 
		{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		}

	
	
	/*
	 * == == == == == == == == == ============================== == == == == == == == == = 
	 * public methods called by Activity or other objects to make us work
	 * == == == == == == == == == ============================== == == == == == == == == = 
	 */
	
	/** Create the Intent that starts this service to load a playlist. All parameters are contained in the Intent:
	 * FILENAME - the name of the file to load the playlist from, MAX_AGE_MILLISECS - set to 0 so that
	 * the file is loaded whatever its age.
	 * 
	 * @param context - the Context object of the activity or BroadcastReceiver which is requesting the load
	 * 
	 * @param filename - the name of the file we wish to load the playlist from
	 * 
	 * @returns the Intent to use to call startService()
	 */
	static Intent createLoadIntent(Context context, String filename)
		{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",null,context,Audio25663_PlaylistManager.class);

		// Add the meta-data for the load stored in the Intent
		intent.putExtra(getPlaylistManagerExtraPrefix() + "FILENAME",filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a load started through this
		// Intent accepts a file of any age.
		intent.putExtra(getPlaylistManagerExtraPrefix() + "MAX_AGE_MILLISECS",(long)0);
		return intent;
		}


	/** Load the specified playlist from the specified file - blocks the calling thread until done. If the
	 * passed 'age' has a value greater than zero then the playlist will not be loaded if the file is
	 * older than 'age' milliseconds.
	 * 
	 * @param filename - the name of the file we wish to load the playlist from
	 * 
	 * @param age - the maximum age of the file in milliseconds 
	 * 
	 * @returns the playlist or null if the file could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long age)
		{
		this.playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null)
			return null;
		
		Playlist playlist = null;
		try
			{
			// The time is taken before load() runs, so a slow load does not add to the file's
			// computed age.
			long now = System.currentTimeMillis();

			playlistFile.load(this,filename);

			// Stop if the loading was cancelled
			if (playlistFile.isCancelled())
				return null;

			// Stop if the loading failed
			if (playlistFile.isFailed())
				return null;

			// Calculate the age of the file
			long elapsed = now - playlistFile.timestamp;

			// If there's a maximum age on this file and the file is too old then return null
			if ((age > 0) && ((elapsed < 0) || (elapsed > age)))
				{
				setStatus(PlaylistStatus.STALE);
				return null;
				}
			
			// Finally we got it !
			playlist = playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
			
			return playlist;
			}
		catch (FileNotFoundException e)
			{
			playlist = null;
			// The status field is written directly here and then passed to setStatus below, which
			// stores it in the preferences once for both failure kinds.
			status = PlaylistStatus.NOT_FOUND;
			}
		catch (IOException e)
			{
			playlist = null;
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
			}

		// Loading failed - record the reason
		setStatus(status);
		return playlist;
		}


	/** Read the current status of the PlaylistManager from the saved preferences.
	 * 
	 * @returns the status we read, or UNKNOWN if none was saved
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
		{
		PlaylistStatus ourStatus = PlaylistStatus.UNKNOWN;

			// Make sure we have an object to read from ...
			SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev62321.app247539.Audio25663.PlaylistManager",Context.MODE_PRIVATE);
			if (preferences != null && preferences.contains("STATUS"))
				{
				// valueOf throws if the stored name matches no PlaylistStatus constant, so the
				// names written by setStatus must stay in step with the enum.
				ourStatus = PlaylistStatus.valueOf(preferences.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
				}

		return ourStatus;
		}


	/** Get the prefix used for Actions.
	 * For example:
	 * getActionPrefix() + "action.LOAD"
	 * 
	 * @returns the prefix used for matching Actions
	 */
	public static String getActionPrefix()
		{
		return "com.mivorio.dev62321.app247539.Audio25663.PlaylistManager.";
		}


	/** Get the prefix used for the names of Extras. */
	private static String getPlaylistManagerExtraPrefix()
		{
		return "com.mivorio.dev62321.app247539.PlaylistManager.extra.";
		}


	/** Replace the current playlist with the provided instance.
	 * 
	 * @param playlist - the playlist to be used by the PlaylistManager
	 */
	static void setCurrentPlaylist(Playlist playlist)
		{
		currentPlaylist = playlist;
		}


	/** Save the given playlist - blocks the calling thread until done.
	 * 
	 * @param filename - the name of the file to save the playlist in
	 */
	private void savePlaylist(Playlist playlist, String filename)
		{
		// Without a playlist or a file name there is nothing to save
		if ((playlist == null) || (filename == null) || "".equals(filename))
			{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
			}

		setStatus(PlaylistStatus.SAVING);

		// Each save replaces playlistFile, so a later CANCEL or onDestroy acts on the saver and no
		// longer on the earlier loader.
		this.playlistFile = new Playlist.PlaylistLoader(playlist);
		
		if (playlistFile == null)
			return;

		try
			{
			playlistFile.save(this,filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Tell listeners that the playlist was saved
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(getPlaylistManagerExtraPrefix() + "FILENAME",filename);
			broadcastManager.sendBroadcast(intent);
			return;
			}
		catch (IOException e)
			{
			e.printStackTrace();
			}

		// Saving failed - set the status to indicate failure
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
		}


	/** Set the current PlaylistManager status for this Application - write this status to the saved preferences
	 * so that all of the Activities and Services associated with this Application can get the current status.
	 * 
	 * @param status - the new status of our Playlist Manager
	 */
	private void setStatus(PlaylistStatus status)
		{
		this.status = status;

		// Save the current status of our playlist so others will be able to read it
		// Make sure we have a shared preferences store ...
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev62321.app247539.Audio25663.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences == null)
			return;

		// Make sure we have an editor to write to ...
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
			return;

		editor.putString("STATUS", status.name());
		// commit() writes synchronously, so other components reading the status right after this
		// call see the new value.
		editor.commit();
		}
	
	
	/** Broadcast a message back to the caller that we couldn't handle their request */
	private void broadcastError(String filename, String playlistId)
		{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getPlaylistManagerExtraPrefix() + "STATUS",status.name());
		if (filename != null)
			intent.putExtra(getPlaylistManagerExtraPrefix() + "FILENAME",filename);
		
		if (playlistId != null)
			intent.putExtra(getPlaylistManagerExtraPrefix() + "PLAYLIST_ID",playlistId);
		
		broadcastManager.sendBroadcast(intent);
		}


	/** Get the current playlist object.
	 * 
	 * @return the current playlist, or null if there is none
	 */
	static Playlist getCurrentPlaylist()
		{
		return currentPlaylist;
		}


	/** Return true if the saved status says that a playlist is being expanded, else return false */
	static boolean isExpanding(ContextWrapper context)
		{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
		}


	static boolean isLoadingOrExpanding(ContextWrapper context)
		{
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		}
	

	/** Return true if the saved status says that a playlist is being saved or expanded, else return false */
	static boolean isSavingOrExpanding(ContextWrapper context)
		{
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
		}


	@Override
	public void onDestroy()
		{
		// Stop any loader or expander that is still working
		if (status != PlaylistStatus.SAVING)
			{
			// we can abort the operation if we aren't saving
			if ((playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending()))
				{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			{
			playlistExpander.cancel();
			}

		super.onDestroy();
		}


	/** This method carries out the work of our Service. The Intent is our method of communicating with the Service. */
	@Override
	protected void onHandleIntent(Intent intent)
		{
		// Sanity check - if for some reason the OS gives us an empty Intent then do nothing
		if (intent == null)
			return;

		/*
		 * The statements below determine the action we should perform based on the Action in the Intent.
		 */
		String action = intent.getAction();
		
		if ((getActionPrefix() + "action.LOAD").equals(action))
			{
			setStatus(PlaylistStatus.LOADING);

			// Load in the meta-data for the load from the Intent
			String filename = intent.getStringExtra(getPlaylistManagerExtraPrefix() + "FILENAME");
			// Without the extra the age limit falls back to 86400000 ms, which is 24 hours, so
			// only requests that pass 0 explicitly skip the check.
			long maxAge = intent.getLongExtra(getPlaylistManagerExtraPrefix() + "MAX_AGE_MILLISECS", 86400000L);

			// If they didn't tell us what file they wanted, then report an error
			if ((filename == null) || "".equals(filename))
				{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return;
				}

			// Load the requested Playlist from the given file - or null
			Playlist playlist = loadPlaylist(filename, maxAge);

			// If we were told to stop then stop.
			if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
				{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
				return;
				}

			// Tell them that we didn't get a playlist
			if (playlist == null)
				{
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(getPlaylistManagerExtraPrefix() + "STATUS",status.name());
				notLoadedIntent.putExtra(getPlaylistManagerExtraPrefix() + "FILENAME",filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
				return;
				}

			// Make the loaded playlist current and tell them what we got
			if (playlist != null)
				{
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set only after a successful load, so a failed load keeps the
				// previous playlist.
				currentPlaylist = playlist;
				loadedIntent.putExtra(getPlaylistManagerExtraPrefix() + "FILENAME", filename);
				loadedIntent.putExtra(getPlaylistManagerExtraPrefix() + "PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(loadedIntent);
				return;
				}
			}

		/*
		 * EXPAND - expand the currently loaded Playlist from the string array resources named in the Intent:
		 * 
		 * FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID - the resource ids of the arrays
		 * FILENAME, SAVE_AFTER_EXPANDING - where to save the expanded playlist, and whether to
		 * 
		 */
		else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;

			// Take a reference to the playlist to be expanded
			Playlist unexpanded = currentPlaylist;
			String id = "";
			boolean saveAfterExpanding = false;
			int resIdFiles;
			int resIdTitles;
			int resIdDescriptions;
			int resIdTrackTypes;
			String filename = "";
			Resources resources;

			// Make sure we have a playlist to expand from - if not return an error
			if (unexpanded == null)
				{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
				return;
				}
			
			// Load the ID into ...
			if (unexpanded != null)
				id = unexpanded.id;

			// ... get the resource Ids of the arrays of resources that we are supposed to build our playlist from and ...
			resIdFiles = intent.getIntExtra(getPlaylistManagerExtraPrefix() + "FILES_RES_ID",0);
			resIdTitles = intent.getIntExtra(getPlaylistManagerExtraPrefix() + "TITLES_RES_ID",0);
			resIdDescriptions = intent.getIntExtra(getPlaylistManagerExtraPrefix() + "DESCRIPTIONS_RES_ID",0);
			resIdTrackTypes = intent.getIntExtra(getPlaylistManagerExtraPrefix() + "TRACK_TYPES_RES_ID",0);

			// ... where we're supposed to save the file before we exit - if specified ...
			filename = intent.getStringExtra(getPlaylistManagerExtraPrefix() + "FILENAME");
			// Saving needs both a non-empty file name and the flag; a null name passes this test
			// and is rejected later in savePlaylist.
			saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(getPlaylistManagerExtraPrefix() + "SAVE_AFTER_EXPANDING",false);
			
			// Now start working on filling up this bad boy from the passed resources
			if (cancelled)
				{
				// If we were cancelled then report it
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,unexpanded.id);
				}
			else if (unexpanded != null)
				{
				resources = this.getResources();
				if (resources != null)
					{
					// Instantiate a class to build our playlist from
					this.playlistExpander = new Playlist.PlaylistExpander(unexpanded.id,unexpanded.name);
					if (playlistExpander != null)
						{
						// Read the arrays to build the playlist from
						String[] files = resources.getStringArray(resIdFiles);
						String[] titles = resources.getStringArray(resIdTitles);
						String[] descriptions = resources.getStringArray(resIdDescriptions);
						String[] trackTypes = resources.getStringArray(resIdTrackTypes);

						// Carry the properties of the loaded playlist over
						playlistExpander.artist = unexpanded.artist;
						playlistExpander.album = unexpanded.album;
						playlistExpander.description = unexpanded.description;
						playlistExpander.imageUrl = unexpanded.imageUrl;

						// Build the expanded playlist
						playlist = playlistExpander.addTracks(files,titles,descriptions,trackTypes).build();
						}
					}
				}

			// If we were told to stop then stop.
			if ((playlistExpander != null) && playlistExpander.isCancelled())
				{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,id);
				return;
				}
			
			if (playlist != null)
				{
				setStatus(PlaylistStatus.EXPANDED);
				
				// The listener is told about the unexpanded playlist that was replaced, not the
				// newly built one.
				AudioService.onPlaylistExpanded(unexpanded);
				
				// Broadcast the new playlist back to the activity
				Intent expandedIntent = new Intent();
				expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// The expanded playlist replaces the current one before the save, so a later SAVE
				// writes the expanded version.
				currentPlaylist = playlist;
				expandedIntent.putExtra(getPlaylistManagerExtraPrefix() + "PLAYLIST_ID",playlist.id);
				broadcastManager.sendBroadcast(expandedIntent);

				// Save the expanded playlist if we were asked to
				if (saveAfterExpanding)
					savePlaylist(playlist,filename);
				}
			else
				{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,id);
				}

			}

		/*
		 * SAVE - Called to save the current playlist
		 */
		else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(getPlaylistManagerExtraPrefix() + "FILENAME");
			savePlaylist(currentPlaylist, filename);
			}

		/*
		 * CANCEL - handled in onStartCommand
		 */
		else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
			// Don't do anything
			}
		}
	
	
	
	/** A CANCEL Intent sets the cancelled flag, stops the current loader and expander and stops the service.
	 * Every Intent is then passed on to the IntentService.
	 */
	@Override
	public int onStartCommand(Intent startIntent, int flags, int startId)
		{
		// If the intent is null then do nothing
		if (startIntent == null)
			return super.onStartCommand(startIntent,flags,startId);
		
		String action = startIntent.getAction();
		// onStartCommand runs on the main thread while onHandleIntent is still busy, which is what
		// lets this reach a load or expansion that is running; the volatile fields make the change
		// visible to the worker thread.
		if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
			cancelled = true;
			
			// If there is a playlist file being loaded or saved then tell it to stop
			if (playlistFile != null)
				{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			
			if (playlistExpander != null)
				{
				playlistExpander.cancel();
				}
			
			// stopSelf triggers onDestroy, which also cancels the workers; the CANCEL intent is
			// still handed on and queued, where it is ignored.
			stopSelf();
			}
		
		return super.onStartCommand(startIntent,flags,startId);
		}
	}
