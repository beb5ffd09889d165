/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome through LocalBroadcastManager broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so static helpers such
 * as getStatus and isLoading can answer from any component without a service instance. A static
 * currentPlaylist is shared across requests: a successful load or expand replaces it, and a save
 * writes it out. Cancel intents are caught in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks after loading or expanding.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio28287_PlaylistManager extends IntentService {

    private static final String PREFERENCES_NAME = "com.mivorio.dev62321.app247539.Audio28287.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker; broadcastError and the not-loaded broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; SAVE reads it, and a successful LOAD or EXPAND
     * replaces it.
     */
    private static Playlist currentPlaylist = null;

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

	/**
	 * Written on the worker and cancelled from the main thread in onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked by the worker after loading and before expanding.
     */
    private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;

    public Audio28287_PlaylistManager() {
        super("Audio28287_PlaylistManager");
    }

	/**
	 * Returns null in four cases: the loader was cancelled or failed, the file is stale, the file
	 * was not found, or reading failed. The first case leaves the status unchanged, so it stays
	 * LOADING as set by onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
                // The clock is read before the load, so the time spent loading does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
				loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                // For example, with the one-day default of 86400000 ms, a file stamped two days
                // earlier has age 172800000, which is above the limit, so it is STALE. A timestamp
                // in the future gives a negative age and is also treated as stale. A
                // maxAgeMilliseconds of 0 or less turns the check off.
                final long playlistAge = now - loader.timestamp;
                if (maxAgeMilliseconds > 0 && (playlistAge < 0 ||
                        playlistAge > maxAgeMilliseconds)) {
                    // The playlist is too old
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before onHandleIntent checks for
				// cancellation and publishes it.
				AudioService.onPlaylistLoaded(playlist);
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
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context,
						Audio28287_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would use a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS,
                (long)0);

        return intent;
    }

    /**
     * Reads the persisted status, so it returns what the last service run recorded even after the
     * service has stopped. A stored name that matches no enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = null;

        prefs = createLoadSyncPreferences(context);

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        if(prefs != null) {
            if (prefs.contains(Audio28287_PlaylistManager.STATUS)) {
                String s = prefs.getString(Audio28287_PlaylistManager.STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }

        return status;
    }

    private static SharedPreferences createLoadSyncPreferences(ContextWrapper context) {
        SharedPreferences prefs = null;
        prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        return prefs;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev62321.app247539.Audio28287.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio28287_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it sets
     * SAVING, writes the file through a loader that wraps the playlist, and broadcasts either
     * PLAYLIST_SAVED with the filename or an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the shared loader field lets onStartCommand cancel it. onDestroy leaves it
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if(loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastedIntent = new Intent();
                broadcastedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }

        }

    }

    /**
     * Uses commit rather than apply, so the status is on disk before the worker goes on and before
     * getStatus is called from elsewhere.
     */
    private static void savePlaylistStatus(SharedPreferences prefs, PlaylistStatus status) {
        if(prefs == null) {
            return;
        }

        SharedPreferences.Editor prefse = prefs.edit();

        if(prefse == null) {
            return;
        }

        prefse.putString(Audio28287_PlaylistManager.STATUS, status.name());
        prefse.commit();
    }

    /**
     * Updates the in-memory field first, then the preferences. Callers must call this before
     * broadcastError, because the error broadcast sends the current status name.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = null;

        prefs = createLoadSyncPreferences(this);

        savePlaylistStatus(prefs, status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastedIntent = new Intent();
        broadcastedIntent.setAction(BROADCAST_ERROR);
        broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastedIntent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastedIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding (ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expand also counts as loading, so callers that wait for a load also wait for an expand.
     */
    static boolean isLoading (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING is counted as saving too, since an expand may end by saving the expanded playlist.
     */
    static boolean isSaving (ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
		// A loader is not cancelled while a save is running, so destroying the service does not
		// cut off a file write that has already started.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The status is set to LOADING before the filename is checked, so even a rejected
            // request briefly shows as loading.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
							86400000L); // one day

                if(filename != null && !"".equals(filename)) {

                    Playlist playlist =
                            loadPlaylist(filename, maxAgeMilliseconds);

                    // Checked after loadPlaylist returns. A cancel that arrived while loading
                    // overrides any result, even a successful one, and is reported as
                    // CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
                    if(cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if(playlist != null) {

                        if(playlist != null) {
                            Intent broadcastedIntent = new Intent();
                            broadcastedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;

                            broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastedIntent);
                        }
                    } else {
                        Intent broadcastedIntent = new Intent();
                        broadcastedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is whatever loadPlaylist left, for example STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        broadcastedIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

                // Expansion needs a playlist that was already loaded. With none, the request goes
                // straight to ERROR_EXPANDING with no playlist id.
                Playlist sourcePlaylist = currentPlaylist;

                if(sourcePlaylist != null) {

                    final String playlistId = sourcePlaylist.id;

					// Each array resource id comes from the intent, with 0 when the extra is
					// missing. The four arrays are passed to addTracks in the order files, titles,
					// descriptions, track types.
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename =
						intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes the empty-string test; savePlaylist then
					// rejects it with ERROR_SAVING after the expanded broadcast has gone out.
					final boolean saveExpandedPlaylist =
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) &&
							!"".equals(saveFilename);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if(sourcePlaylist != null) {

						Resources res = getResources();

						if(res != null) {
							expander =
									new Playlist.PlaylistExpander(
											sourcePlaylist.id,
											sourcePlaylist.name);

							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions =
										res.getStringArray(descriptionsResId);
								String[] trackTypes =
										res.getStringArray(trackTypesResId);

								// Copies the source playlist's metadata onto the expander, so the
								// built playlist keeps the same description, author, image and
								// artist.
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.artist = sourcePlaylist.artist;

								playlist = expander.addTracks(
										files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}

					}

					// A cancel during addTracks or build takes priority over any result, the same
					// way the load path handles it.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, and this call happens before
						// currentPlaylist is replaced by the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						if(playlist != null) {
							Intent broadcastedIntent = new Intent();
							broadcastedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;

							broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastedIntent);
						}

						// The save runs only after the EXPANDED broadcast, so receivers see the
						// expansion before any SAVED or error broadcast.
						if (saveExpandedPlaylist) {
							savePlaylist(playlist, saveFilename);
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
				// SAVING is set here and again inside savePlaylist. A null currentPlaylist or a
				// missing filename turns into ERROR_SAVING there.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, unlike onHandleIntent, so a cancel can reach work that is
        // already running instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

            // stopSelf ends the service once the queue is empty. onDestroy then cancels any
            // expander and, unless a save is running, any loader that is still pending or running.
            stopSelf();
        }

        // The cancel intent is still passed to the superclass, so it is queued and later reaches
        // the empty CANCEL branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
