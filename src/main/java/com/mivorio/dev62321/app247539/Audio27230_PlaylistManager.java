/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static helpers can query progress from any
 * component without binding to the service. The latest loaded or expanded playlist lives in a
 * static field: load writes it, expand reads and replaces it, and save reads it. Cancel requests
 * are caught in onStartCommand, which flags the loader, the expander and a shared boolean that the
 * worker checks after its long steps.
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

public class Audio27230_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; null until a load succeeds or a caller sets it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The volatile fields are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy, or the other way round.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	public Audio27230_PlaylistManager() {
		super("Audio27230_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	//=== Static methods ======================================================
	
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, which runs only when
		// maxAge is positive, so a load built here accepts a saved playlist of any age.
		Intent intent = new Intent(Audio27230_PlaylistManager.ACTION_LOAD, null, context, Audio27230_PlaylistManager.class);
		intent.putExtra(Audio27230_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio27230_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Reads the status last committed by setStatus in private preferences; gives UNKNOWN when no
	 * status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the persisted status on each call, so they reflect the last setStatus
	 * even after the service has been destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio27230_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio27230_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio27230_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	//=== Instance methods ====================================================
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here rather than in the constructor because the service has no usable context
		// until onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone, so destroying the service does not mark a save
		// in progress as cancelled; the expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
		// so handling CANCEL here reaches a running loader or expander at once instead of waiting
		// in the queue; the intent is still queued by super, but onHandleIntent has no branch for
		// it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Stop any current operation
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which again cancels whatever loader or expander is
				// still running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			// Get parameters
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day when the extra is absent.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			Playlist playlist = null;
			// A null or empty filename fails at once with ERROR_LOADING, and the error broadcast
			// has no filename extra when it was null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// Load the playlist
				playlist = loadPlaylist(filename, maxAge);
						
				// Check if cancelled
				if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);		
				} else if (playlist != null) {
					
		    		if (playlist != null) {
						// Copy local variable into field
						Audio27230_PlaylistManager.currentPlaylist = playlist;
	    	    		
		    			Intent broadcast = new Intent();
	        	    	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	        	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        	        broadcast.putExtra(EXTRA_FILENAME, filename);
	            		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            		broadcastManager.sendBroadcast(broadcast);
		    		}				   						
				} else {
					// Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS then
					// holds the reason set there (STALE, NOT_FOUND or ERROR_LOADING), or still
					// LOADING when the loader reported failure without throwing.
					Intent broadcast = new Intent();
    	    		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	            broadcast.putExtra(EXTRA_STATUS, status.name());
    	            broadcast.putExtra(EXTRA_FILENAME, filename);
    	            broadcastManager.sendBroadcast(broadcast);								
				}
			}				
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			String errorPlaylistId = null;
			// Expansion works on the playlist left by an earlier load or set by a caller; with
			// none, it fails with ERROR_EXPANDING and no playlist id.
			Playlist playlist = Audio27230_PlaylistManager.currentPlaylist;	
			if (playlist != null) {
				errorPlaylistId = playlist.id;
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so saving may still be requested
				// and then fails in savePlaylist with ERROR_SAVING. An empty filename turns saving
				// off: "" with the flag true gives false.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);			
				
				Playlist result = null;
				// A cancel that arrived before this point skips building. One that arrives during
				// addTracks or build is caught by the expander.isCancelled check below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);				
				} else if (playlist != null) {					
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							
							// Copies the source metadata so the built playlist keeps its name,
							// author, description and image.
							expander.name = playlist.name;
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
						
							result = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}	
					}
				}
				
	    		//Check if cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, errorPlaylistId);									
				 } else if (result != null) {
					 setStatus(PlaylistStatus.EXPANDED);
					
					// Notify the service about the expanded playlist
					AudioService.onPlaylistExpanded(playlist);										
					
					// Broadcast updated playlist
					if (result != null) {
						Intent broadcast = new Intent();
			    		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            // Copy local variable into field
						Audio27230_PlaylistManager.currentPlaylist = result;
			            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
			            broadcastManager.sendBroadcast(broadcast);
			            
			            // Saving runs in the same worker call, so its SAVED or ERROR_SAVING status
			            // and broadcast follow the EXPANDED broadcast.
			            if (saveAfterExpanding) {
			            	savePlaylist(result, filename);
			            }
					}				
				} else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, errorPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);							
			}	    			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; a null playlist or a missing filename gives
			// ERROR_SAVING.
			Playlist playlist = Audio27230_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);			
		}
	}
	
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	PlaylistStatus status;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    			// Taken before loading, so the time spent reading does not count toward the
	    			// age.
	    			long now = System.currentTimeMillis();
	    			
	    			loader.load(this, filename);	
					if (!loader.isCancelled() && !loader.isFailed()) {
						
						// Check if the saved playlist is older than the allowed age
						long age = now - loader.timestamp;
						if (maxAge > 0 && (age < 0 || age > maxAge)) {		
							setStatus(PlaylistStatus.STALE);
							return null;		
						}
					    	                            	        
						// Reading complete
						playlist = loader.getPlaylist(this);
						    
						status = PlaylistStatus.FRESH;
						setStatus(status);
						
						// Set the playlist in the service
						AudioService.onPlaylistLoaded(playlist);
						return playlist;									    
					}
					// A cancelled or failed load returns null here without changing status,
					// leaving LOADING for onHandleIntent to report or replace.
					return playlist;
	    	} catch (FileNotFoundException e) {
	    		status = PlaylistStatus.NOT_FOUND;	            	       		
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		status = PlaylistStatus.ERROR_LOADING;		
	    	}
	    	// Only the two catch paths reach this line, and each of them assigns the local status
	    	// first.
	    	setStatus(status);
    	}
    	return playlist;
    }	
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist, so a cancel or onDestroy
			// acts on this save; while status is SAVING, onDestroy leaves it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
	    			Intent broadcast = new Intent();
	    	    	broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	    	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    	        broadcast.putExtra(EXTRA_FILENAME, filename);
	        		broadcastManager.sendBroadcast(broadcast);				  						
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}	
    	}
    }
    	
    /**
     * Updates the field and commits to preferences synchronously, so readStatus in any component
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString(PREFS_STATUS, newStatus.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * EXTRA_STATUS is taken from the status field, so callers set the status first; the filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);		
	}
    
	public static String getActionPrefix() {
		return "com.mivorio.dev62321.app247539.Audio27230.PlaylistManager.";
	}
    		
	/**
	 * The action prefix without its trailing dot, used as the shared preferences file name.
	 */
	private static final String PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);	
	private static final String PREFS_STATUS = "STATUS";
	
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

    /**
     * Action and broadcast names share the prefix from getActionPrefix, while the extra keys use
     * their own fixed prefix.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
    public static final String EXTRA_FILENAME = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS";
    
}
