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
public class Audio28216_PlaylistManager extends IntentService {

  /**
   * An event broadcast by the Playlist Manager notifying the Activity that the Playlist
   * was successfully loaded. The FILENAME and PLAYLIST_ID extras will be set on the Intent.
   */
  private static final String PLAYLIST_LOADED_EVENT = "com.mivorio.dev62321.app247539.Audio28216.PlaylistManager.broadcast.PLAYLIST_LOADED";

  /**
   * An event broadcast by the Playlist Manager notifying the Activity that a Playlist
   * was successfully saved. The FILENAME extra will be set on the Intent.
   */
  private static final String PLAYLIST_SAVED_EVENT = "com.mivorio.dev62321.app247539.Audio28216.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * An event broadcast by the Playlist Manager notifying the Activity that a Playlist
   * could not be loaded successfully. The STATUS and FILENAME extras will be set
   * on the Intent.
   */
  private static final String PLAYLIST_NOT_LOADED_EVENT = "com.mivorio.dev62321.app247539.Audio28216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /**
   * An event broadcast by the Playlist Manager notifying the Activity that a Playlist
   * was successfully expanded. The PLAYLIST_ID extra will be set on the Intent.
   */
  private static final String PLAYLIST_EXPANDED_EVENT = "com.mivorio.dev62321.app247539.Audio28216.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * An event broadcast by the Playlist Manager notifying the Activity that an operation
   * failed or was cancelled. The STATUS extra is always set; the FILENAME and PLAYLIST_ID
   * extras will be set on the Intent if available.
   */
  private static final String PLAYLIST_EXPANDER_ERROR_EVENT = "com.mivorio.dev62321.app247539.Audio28216.PlaylistManager.broadcast.ERROR";

  /**
   * The preferences file where the manager's status is stored.
   */
  private static final String PLAYLIST_MANAGER_SETTINGS = "com.mivorio.dev62321.app247539.Audio28216.PlaylistManager";

  /**
   * The Intent Action used to load a playlist from a file.
   */
  private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

  /**
   * The Intent Action used to expand a list of file specs.
   */
  private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

  /**
   * The Intent Action used to save a Playlist.
   */
  private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

  /**
   * The Intent Action used to cancel any expander or loader tasks that are in progress.
   */
  private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

  /**
   * The default maximum age of a saved playlist in milliseconds before it is considered
   * stale: 86400000 is 24 hours.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

  /**
   * The filename extra used by the LOAD action and is returned by the PLAYLIST_LOADED_EVENT
   * to indicate the filename that was loaded.
   */
  private static final String ACTION_LOAD_EXTRA_FILENAME = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME";

  /**
   * The maximum age extra used by the LOAD action to indicate the maximum age of the filename
   * before it should be reloaded.
   */
  private static final String ACTION_LOAD_MAX_AGE_MILLISECS = "com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * The resource id of the array used for file specs.
   */
  private static final String ACTION_EXPAND_EXTRA_FILES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID";

  /**
   * The resource id of the array used for titles.
   */
  private static final String ACTION_EXPAND_EXTRA_TITLES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID";

  /**
   * The resource id of the array used for descriptions.
   */
  private static final String ACTION_EXPAND_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /**
   * The resource id of the array used for track types.
   */
  private static final String ACTION_EXPAND_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Set to true if the playlist should be saved after it has been expanded.
   */
  private static final String ACTION_EXPAND_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Filename to use to save the playlist with. May be omitted if SAVE_AFTER_EXPANDING is false.
   */
  private static final String ACTION_EXPAND_EXTRA_FILENAME = "com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME";

  /**
   * The status extra used by the PLAYLIST_NOT_LOADED_EVENT and error broadcasts to indicate
   * the status of the last faulting operation.
   */
  private static final String PLAYLIST_NOT_LOADED_EXTRA_STATUS = "com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS";
  /**
   * Error broadcasts reuse the NOT_LOADED status key, so receivers read one extra name for both
   * events.
   */
  private static final String PLAYLIST_ERROR_EXTRA_STATUS = PLAYLIST_NOT_LOADED_EXTRA_STATUS;

  /**
   * The filename extra used by the PLAYLIST_NOT_LOADED_EVENT event to indicate which
   * filename was not loaded.
   */
  private static final String PLAYLIST_NOT_LOADED_EXTRA_FILENAME = ACTION_LOAD_EXTRA_FILENAME;

  /**
   * The filename extra used by the PLAYLIST_SAVED_EVENT event to indicate which
   * filename was saved to.
   */
  private static final String PLAYLIST_SAVED_EXTRA_FILENAME = ACTION_LOAD_EXTRA_FILENAME;

  /**
   * The filename extra used by the error broadcast to indicate which filename had
   * a saving or loading error. It is the same type as SAVED or NOT_LOADED filenames.
   */
  private static final String PLAYLIST_ERROR_EXTRA_FILENAME = ACTION_LOAD_EXTRA_FILENAME;

  /**
   * The filename extra used by the PLAYLIST_LOADED_EVENT event.
   */
  private static final String PLAYLIST_LOADED_EXTRA_FILENAME = ACTION_LOAD_EXTRA_FILENAME;

  /**
   * The playlist id extra used by the PLAYLIST_LOADED_EVENT, PLAYLIST_EXPANDED_EVENT and
   * error broadcasts.
   */
  private static final String PLAYLIST_LOADED_EXTRA_PLAYLIST_ID = "com.mivorio.dev62321.app247539.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * Shares the key with the loaded and expanded events, so a receiver reads the playlist id the
   * same way from all three.
   */
  private static final String PLAYLIST_ERROR_EXTRA_PLAYLIST_ID = PLAYLIST_LOADED_EXTRA_PLAYLIST_ID;

  /**
   * Boolean set to true when the Service has been cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Responsible for loading and saving a playlist file.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Responsible for expanding file specs into Playlists.
   */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * The internal status of the current maintenance operation, if any.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Broadcast manager to use for sending status events.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so the playlist outlives this service instance and can be read by callers through
   * getCurrentPlaylist; it is replaced only by a successful load or expand, or by
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Helper method for clients to construct the Intent to pass to the Service to load
   * a local playlist file.
   *
   * @return Intent that may be passed to startService().
   */
  static Intent buildLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio28216_PlaylistManager.class);
    intent.putExtra(ACTION_LOAD_EXTRA_FILENAME, filename);
    // A max age of 0 disables the staleness check, so intents built here load the file whatever
    // its age; the 24 hour default applies only when the extra is absent.
    intent.putExtra(ACTION_LOAD_MAX_AGE_MILLISECS, (long)0);
    return intent;
  }

  /**
   * Loads the playlist from a file, if one is found. Returns null if the file is missing,
   * cannot be read, or is older than the allowed maximum age.
   *
   * @param maxAgeMillis the maximum age of the playlist file before it should be reloaded. Set to 0
   *                     or less to load any version.
   * @return the loaded list, or null
   */
  private Playlist load(final String filename, final long maxAgeMillis) {
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isFailed() && !loader.isCancelled()) {
          // Age is measured from the time taken before reading, so slow reads do not count against
          // the limit.
          final long age = now - loader.timestamp;
          // A negative age (file time in the future) counts as stale unless maxAgeMillis is 0 or
          // less. Example: with the 24 hour default, a file written 25 hours ago gives age
          // 90000000, above 86400000, so it is STALE.
          if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
            final Playlist playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    // Reached when the file is missing, unreadable, stale, or the loader failed or stopped; the
    // status written above says which, and a failed or stopped loader leaves LOADING in place.
    return null;
  }

  /**
   * Returns current status from SharedPreferences, if any.
   */
  static PlaylistStatus readStatus(final ContextWrapper ctx) {
    PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      // valueOf throws if the stored text names no PlaylistStatus constant.
      retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return retval;
  }

  public Audio28216_PlaylistManager() {
    super("Audio28216_PlaylistManager");
  }

  public static String getPrefix() {
    return "com.mivorio.dev62321.app247539.Audio28216.PlaylistManager.";
  }

  /**
   * Returns the current playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns true if the PlaylistManager is currently expanding.
   */
  static boolean isExpanding(ContextWrapper ctx) {
    final PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if the PlaylistManager is currently loading or expanding.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    final PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Returns true if the PlaylistManager is currently saving or expanding.
   */
  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    final PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Saves the playlist to disk.
   */
  private void save(final Playlist playlist, final String filename) {
    // Null or empty playlist or filename skips saving and falls through to ERROR_SAVING with an
    // error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          final Intent saved = new Intent();
          saved.setAction(PLAYLIST_SAVED_EVENT);
          saved.addCategory(Intent.CATEGORY_DEFAULT);
          saved.putExtra(PLAYLIST_SAVED_EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(saved);
          // Returning here keeps the error path below for failures only.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Write the Status into persistent storage.
   */
  private void setStatus(final PlaylistStatus status) {
    // The in-memory copy feeds the STATUS extra of broadcasts; the preference copy lets readStatus
    // answer from other components.
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a readStatus call after setStatus returns sees the new
        // value.
        editor.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId) {
    final Intent error = new Intent();
    error.setAction(PLAYLIST_EXPANDER_ERROR_EVENT);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra(PLAYLIST_ERROR_EXTRA_STATUS, status.name());
    if (filename != null) {
      error.putExtra(PLAYLIST_ERROR_EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      error.putExtra(PLAYLIST_ERROR_EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(error);
  }

  /**
   * Sets the current playlist.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    Audio28216_PlaylistManager.currentPlaylist = playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // When the service is destroyed, cancel an active loader unless it is saving, and stop any running expander.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   * When all requests have been handled, the IntentService stops itself,
   * so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *               android.content.Context#startService(android.content.Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(ACTION_LOAD_EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(ACTION_LOAD_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = load(filename, maxAge);
          // Any cancel request, a failed loader, or a cancelled expander turns the load into
          // CANCELLED_LOADING, even if a playlist was built.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              final Intent ready = new Intent();
              ready.setAction(PLAYLIST_LOADED_EVENT);
              ready.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before broadcasting so receivers calling getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = playlist;
              ready.putExtra(PLAYLIST_LOADED_EXTRA_FILENAME, filename);
              ready.putExtra(PLAYLIST_LOADED_EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(ready);
            }
          } else {
            final Intent ready = new Intent();
            ready.setAction(PLAYLIST_NOT_LOADED_EVENT);
            ready.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries NOT_FOUND, STALE or ERROR_LOADING from load, or LOADING if the loader failed
            // or stopped without one.
            ready.putExtra(PLAYLIST_NOT_LOADED_EXTRA_STATUS, status.name());
            ready.putExtra(PLAYLIST_NOT_LOADED_EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(ready);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expanding needs a playlist already loaded; with none, status becomes ERROR_EXPANDING
        // with no id.
        final Playlist source = Audio28216_PlaylistManager.getCurrentPlaylist();
        String playlistId = null;
        if (source != null) {
          playlistId = source.id;
          // A missing extra gives resource id 0, and getStringArray then throws.
          final int filesResId = intent.getIntExtra(ACTION_EXPAND_EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(ACTION_EXPAND_EXTRA_TITLES_RES_ID, 0);
          final int descResId = intent.getIntExtra(ACTION_EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesResId = intent.getIntExtra(ACTION_EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(ACTION_EXPAND_EXTRA_FILENAME);
          // A null filename still passes this test; save then rejects it and reports ERROR_SAVING.
          final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(ACTION_EXPAND_EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist playlist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
          } else if (source != null) {
            final Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(source.id, source.name);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descResId);
                final String[] types = resources.getStringArray(typesResId);

                // Inherit these pieces from the source.
                expander.artist = source.artist;
                expander.album = source.album;
                expander.genre = source.genre;
                expander.link = source.link;

                playlist = expander.addTracks(files, titles, descriptions, types).build();
              }
            }
          }

          // Checked after expanding so a cancel arriving mid-expansion wins over a built playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the source playlist, not the expanded one.
            AudioService.onPlaylistExpanded(source);

            if (playlist != null) {
              final Intent expanded = new Intent();
              expanded.setAction(PLAYLIST_EXPANDED_EVENT);
              expanded.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaces the current playlist before broadcasting, so later EXPAND requests start
              // from the expanded result.
              currentPlaylist = playlist;
              expanded.putExtra(PLAYLIST_LOADED_EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(expanded);
            }

            if (shouldSave) {
              // Runs after the EXPANDED broadcast, so receivers get a separate SAVED or error
              // event later.
              save(playlist, filename);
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
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = Audio28216_PlaylistManager.getCurrentPlaylist();
        String filename = intent.getStringExtra(ACTION_LOAD_EXTRA_FILENAME);
        save(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Runs on the main thread as the intent arrives, so work already running on the worker
        // thread sees it; the flag is never cleared for this instance.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stops the service once the current intent finishes, dropping queued requests.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
