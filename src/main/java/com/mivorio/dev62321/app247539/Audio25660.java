/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView, drives a bound
 * AudioService from the player controls, and keeps a bound AudioCacheService's per-track flags in
 * step with the files on disk and with playback. The playlist is built directly from resource
 * arrays, or, when expandable, loaded or expanded by the Audio25660_PlaylistManager service, whose
 * results come back as local broadcasts. onStart binds both services and registers four local
 * receivers, and onStop writes the playlist back, unbinds and unregisters them, so every service
 * and receiver reference is valid only between those two calls. Shuffle and repeat modes live in
 * SharedPreferences and are pushed into the screen's playlist and the service's. Long-pressing a
 * track opens a context menu for track info, sharing, download and delete, setting the track as a
 * ringtone, notification or alarm sound, and the play, pause, stop and seek-to-start actions.
 */
package com.mivorio.dev62321.app247539;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the PlaylistAdapter's item and
 * context-menu listener, so every list and control event comes back to methods of this activity.
 */
public class Audio25660 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one checker; only isParentReachable reads it.
	 */
	private static ActivityChecker appHelper = new ActivityChecker();

	/**
	 * Returns "audio_event": the prefix "Audio" is lowercased and "_event" is appended.
	 */
	private static String getEventName() {
		final String prefix = "Audio";
		return prefix.toLowerCase()+"_event";
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;
	/**
	 * Both colours start at the same value and are replaced by applyColorTheme whenever the
	 * toolbar theme attribute resolves or a body colour is passed in; activeColor tints the
	 * transport controls and time texts, inactiveColor the shuffle and repeat indicators when they
	 * are off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Stays -1 until onCreate fills it from AppColors.getAppNameResId; share actions pass it to
	 * AppColors.getAppName when no track text is available.
	 */
	int accentColor = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; it is played
	 * once, either when the player service connects or when refreshPlaylistView runs with a bound
	 * service, and is then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Hold the pending sound request (1 ringtone, 2 notification, 3 alarm) and its track across
	 * the permission dialogs, the system settings screen and the runtime permission callback; -1
	 * means nothing is pending and each outcome path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The list on screen; it may be replaced by the playlist manager's result or by the service's
	 * own instance when the two match, so other code must not hold on to an older reference.
	 */
	private Playlist playlist;
	private PlaylistLoadTask pendingTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, or null when the menu has no refresh action or is not built yet.
	 */
	private MenuItem refreshItem;
	/**
	 * True when showRefreshProgress ran before refreshItem existed; onCreateOptionsMenu then shows
	 * the progress once the item is found.
	 */
	private boolean progressStarted;
	/**
	 * Whether the options menu keeps its refresh action; it is set when the playlist is expandable
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;
	
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once the service connects or the playlist view refreshes;
	 * autoPlayTrack wins when both are pending.
	 */
	private boolean resumePending;
	
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a title is stale.
	 */
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * True from the moment the track info dialog is shown until its OK button or cancel clears it;
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	
	/**
	 * Stops onStart from binding the player again while a bind is already pending; onStop clears
	 * it after unbinding.
	 */
	private boolean bindRequested = false;
	
	private int displayRotation = -1;
	
	private boolean retainingConfig;

	/**
	 * Switches for the context-menu and options-menu entries; each is read before an entry is
	 * added or its action runs.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blinkTimer tick; it decides whether the next tick shows or hides the
	 * current-time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so its looper is the main thread's; background info-task
	 * callbacks post through it to touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Contents of the track info dialog: filled by handleTrackMetadata and the info callbacks,
	 * read by onPrepareDialog, and saved and restored under the "TrackInfo*" keys.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	/**
	 * Builds the share text for one item. With title "Song", album "A", no artist and year "1999"
	 * the text is "Song (A, 1999)"; remote items get a space and their uri appended. A missing
	 * title falls back to the uri alone, and the result is passed as the argument of the
	 * listening_to string.
	 */
	private String describeItem (AudioItem item) {
		String result = "";
		
		if (item != null) {
			String text = item.title;
			if ((text != null) && (text.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String shoutcast = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
				// The bracketed part lists album, artist and item.year in that order, joined by ",
				// ", and is added only when at least one of the three is non-empty.
				if (hasAlbum || hasArtist || hasShoutcast) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasShoutcast)
							text += ", " + shoutcast;
					} else {
						if (hasArtist) {
							text += artist;
							if (hasShoutcast)
								text += ", " + shoutcast;
						} else {
							if (hasShoutcast)
								text += shoutcast;
						}
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
				result = text;
			} else {
				// With no title, the uri alone becomes the text; when both are empty, an empty
				// string goes into the format argument.
				if ( (text = item.uri) != null && (text.length() > 0)) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Second step of setting a sound, after the write-settings check: stores the request, then
	 * either asks for WRITE_EXTERNAL_STORAGE, with an explanation dialog first when the platform
	 * asks for one, or, when already granted, hands the track straight to setTrackAsSound. The
	 * sound type doubles as the permission request code, so onRequestPermissionsResult can tell
	 * the three requests apart.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The listener runs later, so it reads the request code from
									// the field rather than from the parameter; both hold the same
									// value at this point.
									ActivityCompat.requestPermissions(Audio25660.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								// showPermissionDialog attaches this listener to the Cancel button
								// as well, so any button other than OK drops the pending request.
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
						);
			} else {
		        // No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// request codes 1, 2 and 3 map to ringtone, notification and alarm sound types
			switch (pendingRequestCode) {
			case 1:
				setTrackAsSound(pendingTrackIndex, 1);
				break;
			case 2:
				setTrackAsSound(pendingTrackIndex, 2);
				break;
			// Alarm requests use code 3 but sound type 4; getSoundTypeName accepts only 1, 2 and
			// 4.
			case 3:
				setTrackAsSound(pendingTrackIndex, 4);
				break;
			}
			// Clearing here keeps a later onActivityResult from replaying a request that has
			// already been carried out.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting it only if it
	 * is no older than maxLagMillisecs; the outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and the latter falls back
	 * to expandPlaylist.
	 */
	private void loadPlaylist (long maxLagMillisecs) {
		Intent service = new Intent(
				"com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.action.LOAD",
				null,
				this,
				Audio25660_PlaylistManager.class);
		service.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25660_playlist.json");
		service.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLagMillisecs);
		startService(service);
	}

	/**
	 * Item whose info is being fetched; it is set before the progress dialog is shown, read by
	 * onPrepareDialog, and saved as "GettingTrackInfo" so a recreated activity keeps it.
	 */
	AudioItem pendingItem;
	
	/**
	 * The running info task; it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask infoTask;
	
	/**
	 * A uri compared by isNewHtml; volatile makes a write on one thread visible to others, and it
	 * is saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	/**
	 * Called with a finished info result. The request fields are cleared at once, while the dialog
	 * and view work is posted to the main thread through handler, which removes the progress
	 * dialog, fills the track info fields and shows the info dialog.
	 */
	void handleTrackMetadata (final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					String shoutcastInfo = "";
					// The comparison is by reference with TrackInfo2.empty(), so only the shared
					// empty instance takes the plain-title branch.
					if ((info != null) && (info != TrackInfo2.empty())) {
						String eol = System.getProperty("line.separator");
						// A non-empty song title is put under the item title after a blank line,
						// for example "Station", line break, line break, "Artist - Song".
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						// A status of 0 selects the offline text and any other value the online
						// text; the listener, peak, max and bitrate lines follow, each on its own
						// line.
						shoutcastInfo += getString(info.status == 0? R.string.metadata_status_offline : R.string.metadata_status_online) + eol;
						shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
						shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
						shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked so values from a previously shown track
					// cannot appear in this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// The track info helpers (MetadataCallback, TrackInfoLoadedCallback, ShowTrackInfoRunnable)
	// are classes of their own and reach the activity through these.
	void clearRequestProperties() {
		// With both cleared, the next showing of the progress dialog starts a fresh request
		// instead of resuming this one.
		infoTask = null;
		pendingItem = null;
	}

	// A new track's info opens scrolled to the top.
	void setTrackInfoText() {
		trackInfoScrollY = 0;
	}

	void startTrackInfoTimeout() {
		// Only asks the framework to rebuild the options menu, which runs onPrepareOptionsMenu
		// again.
		invalidateOptionsMenu();
	}

	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Last started cache reconciliation task; onStop cancels it.
	 */
	private CacheUpdateTask cacheTask;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Each tick toggles the current-time text, which makes it blink while playback is paused;
	 * stopTrackBlink stops it and forces the text visible so it cannot be left hidden.
	 */
	private Blinker blinkTimer = new Blinker (new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Null until the player connection delivers the service, and set back to null in onDestroy.
	 */
	private AudioService audioService;
	private boolean playerBound = false;

	/**
	 * On connect, the UI is synced first, the time starts blinking when the service is paused on
	 * this list, and then the two playlists are reconciled: a service with no or an empty playlist
	 * gets this one without auto-start, while a matching one replaces the screen's copy so both
	 * share one current index. Any pending autoplay runs last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)(binder.serviceReference.get());
			playerBound = true;
			syncPlayerUi();
			if ((audioService != null) && isPlayingPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				boolean paused = (state == AudioService.PlaybackState.Paused);
				if (paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.matches(currentPlaylist)) {
					// Adopting the service's instance lets the list show the service's current
					// track and state instead of a separate copy.
					playlist = currentPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(currentPlaylist);
				}
				
				// autoPlayTrack wins over resumePending, and both are cleared so the play runs
				// only once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumePending = false;
				} else if (resumePending) {
					playTrack(0);
					resumePending = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)(binder.serviceReference.get());
			cacheBound = true;
			// The cache file is selected first, then the screen's own cache file goes to
			// mergeAndDeleteCache, and only then does syncCache start a task against the service.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio25660_cache.dat");
			syncCache();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The service is gone, so any task tied to it is dropped.
			pendingTask = null;
		}
	};

	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Reconciles the cache service's entries for every playlist item on a worker thread and
	 * returns whether any entry changed; onPostExecute then redraws the list on the main thread.
	 * syncCache sets activity before execute, and the task reads the activity's fields directly.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio25660 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			// Becomes true whenever an entry's flag or status is rewritten; only then is the list
			// redrawn.
			boolean changed = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// With caching disabled, every flagged entry is unflagged and every DOWNLOADED
				// entry is reset to NONE in the loop below, because both keep-checks start with
				// doCleanup.
				boolean doCleanup = CachePolicy.isCachingEnabled();
				boolean keepDownloadedTracks = CachePolicy.isAutoDownloadEnabled();
				AudioService currentService = activity.audioService;
				if (currentService != null) {
					boolean playingList = activity.playlist.matches(
							currentService.getPlaylist());
					// When the service plays some other list, currentItem is the empty item, and
					// every later use of currentTrack is also guarded by playingList.
					AudioItem currentItem = playingList?
							currentService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					// Checking isCancelled on each pass lets onStop end a long list early.
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String key = item.uri;
							boolean currentTrack = item.matches(currentItem);
							if (activity.cacheService.isItemDownloaded(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								// A flagged entry keeps its flag only when caching is on, it has a
								// file name and the file exists at getItemPath; otherwise the flag
								// is cleared.
								if (cacheItem.cached) {
									boolean okToDelete = doCleanup && 
											cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& (new File(activity.cacheService.getItemPath(key))).exists();
									if (!okToDelete) {
										activity.cacheService.setItemFlag(key, false);
										changed = true;
									}
								} else {
									// A downloaded but unflagged entry is flagged when its file is
									// present and caching is on, and reset to NONE otherwise.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean doKeep = doCleanup &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0
												&& (new File(activity.cacheService.getItemPath(key))).exists();
										if (doKeep)
											activity.cacheService.setItemFlag(key, true);
										else
											activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a QUEUED entry restarts its download, but
								// only for cacheable items that are not live streams.
								if (keepDownloadedTracks && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.cacheService.download(item.uri);
								} else if ((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING status left on any item other than
									// the service's current track of this list is marked STOPPED.
									if (!playingList || !currentTrack) {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live service state, whether or not it is downloaded; a stopped
							// current track keeps its old status.
							if (playingList && currentTrack) {
								if (currentService.isPlaying()) {
									if (currentService.isStreaming())
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (currentService.isPaused()) {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no player bound, only the file-backed flags are reconciled and playback
					// statuses are left as they are.
					int n = activity.playlist.size();
					for (int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String key = item.uri;
							if (activity.cacheService.isItemDownloaded(key)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								if (cacheItem.cached) {
									boolean okToDelete = doCleanup && 
											cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& (new File(activity.cacheService.getItemPath(key))).exists();
									if (!okToDelete) {
										activity.cacheService.setItemFlag(key, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean doKeep = doCleanup &&
												cacheItem.fileName != null && cacheItem.fileName.length() > 0
												&& (new File(activity.cacheService.getItemPath(key))).exists();
										if (doKeep)
											activity.cacheService.setItemFlag(key, true);
										else
											activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The worker's Boolean is unboxed; a cancelled task or an unchanged cache leaves the
			// list as it is.
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed) {
				// update the adapter
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// The cache's flags follow the files on disk once the screen holds both its playlist and its
	// cache service.
	private void syncCache() {
		// Both the playlist and the cache service must be present, so whichever arrives last, from
		// the cache connection or a playlist broadcast, triggers the sync.
		if (playlist != null && cacheService != null) {
			cacheTask = new CacheUpdateTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}
	
	@Override
	public final void onItemClick(int index) {
		// Negative positions are ignored.
		if (index < 0)
			return;

		playTrack(index);
		
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each added item uses the track index as its item id and the action as its group id; the
		// header falls back to a generic title when the item is null.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is added only on devices that hasTelephony accepts.
			if (ringtoneEnabled && hasTelephony())
				menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(MENU_GROUP_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);

			// The cache-related entries come from PlaylistAdapter.addCacheItems and depend on the
			// item and the cache service.
			PlaylistAdapter.addCacheItems(menu, index, playlist.getItem(index), cacheService);
		}
	}
	
	/**
	 * Groups 1 to 6 are added in onCreateItemContextMenu; the remaining groups are only handled in
	 * onContextItemSelected, which decodes all of them.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE_TRACK = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK = 11;
	private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
	private static final int MENU_GROUP_DELETE_TRACK = 13;
	private static final int MENU_GROUP_PLAY_TRACK = 14;
	private static final int MENU_GROUP_PLAY_CACHED_TRACK = 15;
	private static final int MENU_GROUP_PAUSE_TRACK = 16;
	private static final int MENU_GROUP_STOP_TRACK = 17;
	private static final int MENU_GROUP_SEEK_TRACK_TO_BEGINNING = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOAD_TRACK = 19;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio25660_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the key "material".
		return appHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the request code requestWriteSettingsPermission uses for the system
		// write-settings screen; on return the permission is checked again, and if granted the
		// pending request moves on to the storage permission step.
		switch (requestCode) {
		case 50:
			if (canWriteSystemSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}			
		// The superclass still gets every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();
			// Play hands this playlist to the service and starts its play action at the playlist's
			// current index, or 0 without a playlist; nothing happens while the service is
			// unbound.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent service = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					service.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", trackIndex);
					service.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
					startService(service);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				// Pause and stop only forward the service's own actions and do nothing while it is
				// unbound.
				if (audioService != null) {
					Intent service = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(service);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent service = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(service);
				}
			} else if (viewId == R.id.prev) {
				// While the service plays this list, previous and next go to the service;
				// otherwise only the local cursor moves and the list is redrawn, and a missing
				// playlist gets a toast.
				if (isPlayingPlaylist()) {
					Intent service = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(service);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent service = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(service);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				Playlist.PlaybackOrder currentMode = getShuffleMode();
				if (currentMode == Playlist.PlaybackOrder.SEQUENTIAL)
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the track index, and the group id selects the action, as set in
		// onCreateItemContextMenu. An id of -1 goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			// Only the item is stored before the progress dialog is shown; onPrepareDialog for
			// that dialog starts the actual fetch.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			// Setting a sound takes two permissions: the write-settings screen first when
			// canWriteSystemSettings says no, and the storage permission in
			// setRingtoneWithPermission; 1, 2 and 3 tag the request through both steps.
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSystemSettings())
						setRingtoneWithPermission(1, trackIndex);
					else
						requestWriteSettingsPermission(1, trackIndex);
					return true;
				}
				break;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSystemSettings())
						setRingtoneWithPermission(2, trackIndex);
					else
						requestWriteSettingsPermission(2, trackIndex);
					return true;
				}
				break;
			case MENU_GROUP_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSystemSettings())
						setRingtoneWithPermission(3, trackIndex);
					else
						requestWriteSettingsPermission(3, trackIndex);
					return true;
				}
				break;
			// The share text comes from describeItem with the app name as fallback; without a
			// playlist or an item a toast is shown and no chooser starts.
			case MENU_GROUP_SHARE_TRACK:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String text = describeItem(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			// Both play groups call playTrack and record the event name and title.
			case MENU_GROUP_PLAY_TRACK:
			case MENU_GROUP_PLAY_CACHED_TRACK:
				playTrack(trackIndex);
				
				getEventName();
				getActivityTitleForAnalytics();
				
				return true;
			case MENU_GROUP_PAUSE_TRACK:
				// Pause, stop and seek act only on the service's current track of this playlist;
				// for any other track the case breaks and still ends in the final return true.
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrent = playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex);
					if (isCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
						
						return true;
					}
				}
				break;
			case MENU_GROUP_STOP_TRACK:
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrent = playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex);
					if (isCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
						
						return true;
					}
				}
				break;
			// For the current track the service seeks to 0 and the stored progress is reset; for
			// any other track only the stored progress is reset, which needs the cache service.
			// The list is redrawn whenever either happened.
			case MENU_GROUP_SEEK_TRACK_TO_BEGINNING:
				if ((audioService != null) && (playlist != null)) {
					boolean isCurrent = playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex);
					if (isCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
						}
						isCurrent = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
							isCurrent = true;
						}
					}
				    if (isCurrent) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						return true;
				    }
				}
				break;
			// Downloads only cacheable, non-live items; a bound cache service is called directly,
			// otherwise a DOWNLOAD intent with AUTOPLAY false starts AudioCacheService.
			case MENU_GROUP_DOWNLOAD_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent(
								"com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						return true;
					}
				}
				break;
			// Cancelling a download needs the bound cache service; without it the case breaks.
			case MENU_GROUP_DELETE_TRACK:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			// Builds a PLAY intent for AudioService carrying the track index, playlist id, manager
			// preference prefix, title and a PendingIntent that reloads the saved playlist, wraps
			// it in a PendingIntent and hands it to the cache service with the download request.
			case MENU_GROUP_DOWNLOAD_AND_PLAY_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// PendingIntents whose intents differ only in extras are treated as the
						// same, so IdGenerator.next gives each one its own request code and a new
						// request cannot replace an earlier one.
						int requestCode = IdGenerator.next();
						Playlist sourcePlaylist = playlist;
						String autoPlayTitle = audioItem.title;
						
						Intent playIntent = new Intent(
								"com.mivorio.dev62321.app247539.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
						if (sourcePlaylist != null)
							playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_ID", sourcePlaylist.id);
						playIntent.putExtra(
								"com.mivorio.dev62321.app247539.extra.PLAYLIST_MANAGER_PREFIX", 
								Audio25660_PlaylistManager.getPreferenceKeyPrefix());
						if (autoPlayTitle != null && !autoPlayTitle.isEmpty())
							playIntent.putExtra("com.mivorio.dev62321.app247539.extra.TITLE", autoPlayTitle);
						
						Intent loadIntent = Audio25660_PlaylistManager.createLoadIntent(this, "Audio25660_playlist.json");
						playIntent.putExtra(
								"com.mivorio.dev62321.app247539.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(
										this, 
										IdGenerator.next(), loadIntent, 0));
						
						PendingIntent pendingIntnet = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntnet != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, pendingIntnet);
							} else {
								Intent cacheIntent = new Intent(
									"com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY_INTENT", pendingIntnet);
								startService(cacheIntent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
							
							return true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			// A bound cache service deletes the file directly; otherwise a DELETE intent starts
			// AudioCacheService.
			case MENU_GROUP_DELETE_DOWNLOAD_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
							return true;
						}
						Intent cacheIntent = new Intent(
							"com.mivorio.dev62321.app247539.AudioCache.action.DELETE", 
							null, 
							getApplicationContext(), 
							AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		
        // Any case that breaks lands here, so a known group id is reported as handled even when
        // its action was skipped.
        return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls are inflated and wired first, saved state is restored next,
		// and only then is the playlist loaded or built, so the restored flags can choose how it
		// is loaded.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio25660_activity_title);

		// The controls layout is inflated into the stub; NO_ID keeps the id set in the inflated
		// layout instead of replacing it, and the stub is hidden if nothing inflates.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
				viewStub.setLayoutResource(R.layout.music_controls);
				viewStub.setInflatedId(View.NO_ID);
				if (viewStub.inflate() == null) {
					viewStub.setVisibility(View.GONE);
				}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton loopButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (loopButton != null) {
			loopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean trackInfoShowing = false;
		boolean gettingTrackInfo = false;

		// Filled only on the first creation of this instance, while the field is still -1.
		if (accentColor == -1) {
			accentColor = AppColors.getAppNameResId(this);
		}
		// Restores the track info dialog contents, the item whose info was being fetched, the
		// title text and the refresh flags, using the keys written by onSaveInstanceState.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoShowing;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem item = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (item != null) {
				gettingTrackInfo = true;
			}
			pendingItem = item;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// No resume is requested on creation; only the intent's autoplay track can start playback.
		resumePending = false;
		    				
		// When the manager is idle, an expandable playlist is loaded from its saved JSON with a
		// maximum age of 0 if the track info dialog was open or being fetched, and 86400000 ms,
		// which is 24 hours, otherwise.
		if (!Audio25660_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio25660_track_types, R.array.Audio25660_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((trackInfoShowing || gettingTrackInfo? 0 : 86400000L));
			} else {
				// A non-expandable playlist is built right away from the track resource arrays
				// with the stored modes and shown without any service round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio25660/playlist_247539_62321_25660";
				expander = expander.addTracks(this, 
						R.array.Audio25660_track_files, 
						R.array.Audio25660_track_titles, 
						R.array.Audio25660_track_descriptions, 
						R.array.Audio25660_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.playbackOrder = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, its result arrives later through PlaylistManagerReceiver;
			// here the flags are recomputed only on a fresh start, and the refresh progress is
			// shown while it expands.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio25660_track_types, R.array.Audio25660_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio25660_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the colours from the theme until onToolbarSwatchReady supplies a real body
		// colour.
		applyColorTheme(-1);
	}

	/**
	 * Ids of the two managed dialogs, created in onCreateDialog and filled in onPrepareDialog
	 * before each showing.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling while a task runs stops it, forgets the item and removes the
					// dialog, so the next request creates and prepares a fresh one.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// A disabled share entry is removed from the inflated menu rather than hidden.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only when the playlist is expandable; a progress request made
		// before the menu existed is applied now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStarted)
				showRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The info task is cancelled so its callback cannot post to a destroyed activity; services
		// are unbound earlier, in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		
		blinkTimer.stop();
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Items this switch leaves unhandled go to the superclass.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// Always answers with the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			{
				// The list position is saved before the expand request, which replaces the
				// playlist when it finishes.
				savePlaybackPosition();
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
		case R.id.share:
			{
				String text = "";
				AudioItem audioItem;
				// The service's now-playing text wins, unless it is empty or equal to the no_track
				// text; remote tracks get their uri appended.
				if (audioService != null && audioService.hasTrack() ) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null) { 
						if (audioItem.isRemote()) {
							if (text.length() > 0)
								text += " ";
							text += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a current service track, the playlist's current item is described,
					// if it has one.
					audioItem = playlist.getCurrentItem();
					text = describeItem(audioItem);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
		case R.id.shuffle_mode_on:
			// The shuffle items leave handled false, so the selection also reaches the superclass
			// after the mode changes.
			setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.repeat_mode_off:
			// The repeat items count as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}

		if (!handled) {
			boolean superHandled = super.onOptionsItemSelected(item);
			if (superHandled)
				return true;
			return false;
		}
		
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Every pause stores the list scroll position and playlist state, which
		// refreshPlaylistView and later launches read back.
		savePlaybackPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each of the five sections is shown only when its text is non-empty; otherwise its
			// heading, rule and text are hidden.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(
								(trackInfoTitle != null && trackInfoTitle.length() > 0)?
										trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View view = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null)
							view.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					view = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null)
							view.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					view = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null)
							view.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null)
							view.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					view = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has been laid
								// out; before that, scrollTo would have no content height to work
								// with.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (view != null)
							view.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			// Chooses how to fetch info for the pending item: live streams go to MetadataTask,
			// assets to AssetInfoTask, and other items to StreamMetadataTask; every task reports
			// through its callback object.
			if ((pendingItem != null)) {
				final AudioItem item = pendingItem;
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml skips the fetch and shows the
					// dialog with the empty info.
					if (isNewHtml(item.uri)) {
						String html = item.uri;
						pendingItem = item;
						MetadataTask.Callback callbacks = new MetadataCallback(this, item);
						MetadataTask task = new MetadataTask(callbacks);
						infoTask = task;
						task.execute(new String[]{html});
					} else {
						handleTrackMetadata(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback callbacks = new TrackInfoLoadedCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callbacks);
						infoTask = task;
						try {
							String path = item.uri;
							// Asset paths are prefixed with the playlist folder when it is set, so
							// folder "music" and uri "a.mp3" open "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							// When the asset cannot be opened, the request is cleared and the
							// dialog is shown from the item alone.
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						StreamMetadataTask task = new StreamMetadataTask(callbacks);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, for example after a recreation that lost it, an error
				// runnable is posted instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.PlaybackOrder currentMode;
		
		// Ticks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is shown.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
			if (shuffleSubmenu != null) {
				currentMode = getShuffleMode();
				int checkedItemId = (currentMode == Playlist.PlaybackOrder.SEQUENTIAL?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem modeMenuItem = shuffleSubmenu.findItem(checkedItemId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
			if (repeatModeSubmenu != null) {
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				int checkedItemId = R.id.repeat_mode_off;
				switch(currentRepeatMode) {
				case OFF:
					checkedItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedItemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem modeMenuItem = repeatModeSubmenu.findItem(checkedItemId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}

		boolean superResult = super.onPrepareOptionsMenu(menu);
		return superResult;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, 
		String[] permissions, int[] grantResults) {
		// Codes 1, 2 and 3 are the sound types used as request codes by setRingtoneWithPermission;
		// alarm code 3 becomes sound type 4.
		switch (requestCode) {
		case 1: 
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, 1);
				}
			}
			break;
		case 2: 
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, 2);
				}
			}
			break;
		case 3: 
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, 4);
				}
			}
			break;
		default:
		    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// The pending request is cleared for every result, including codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable playlist re-reads the manager's status: EXPANDED starts a new
		// expand and SAVED reloads the saved file with the 24-hour limit.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio25660_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set during a configuration-change retain and reset by the next onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys must match the ones onCreate reads; the pending item is written only when a
		// fetch is running.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is not written and onCreate reads the default 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// bindRequested prevents a second bind while the first is still pending; the bind intent
		// carries the START action and player type 0.
		if (!playerBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev62321.app247539.audio.action.START",								
					null,								
					this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, so the two calls stay paired.
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev62321.app247539.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
				broadcastManager.registerReceiver(serviceReceiver, filter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		// Runs before any service has connected, so the controls begin in the disabled, no-track
		// state until the connection syncs again.
		syncPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is written out before the activity stops, unless the manager
		// is saving or expanding it.
		if (playlistExpandable && !Audio25660_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// The cache task, both bindings and all four receivers are released in the reverse of
		// onStart's setup.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (playerBound) {
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Dropping the title view makes syncPlayerUi set the title again, because it refreshes
		// whenever trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
		// -1 means no swatch colour, and the controls background is left as it is.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(bodyColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void setShuffleMode(Playlist.PlaybackOrder newMode, String message) {
		// The screen's list is reordered whenever shuffle is chosen, while the service's list is
		// reshuffled only when its order differs from the screen's, so a shared instance is not
		// shuffled twice.
		if (playlist != null) {
			playlist.playbackOrder = newMode;
			if (newMode == Playlist.PlaybackOrder.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null) {
			p.playbackOrder = newMode;
			if (newMode == Playlist.PlaybackOrder.SHUFFLE) {
				boolean reshuffle = true;
				if (playlist != null)
					reshuffle = !p.hasSameOrder(playlist);
				if (reshuffle)
					p.shuffle();
			}
		}
		
		updateShuffleIcon(newMode);
		
		// commit writes the preference synchronously, so getShuffleMode reads the new mode at
		// once.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		
		// Menu paths pass null and change the mode silently; the toggle button passes a message.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// One Toast is reused, so quick taps replace its text instead of queueing several
			// toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		// The service and the screen's playlist both get the new mode, then the icon and the
		// stored "REPEAT_MODE" are updated.
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.repeatMode = newMode;
		updateRepeatIcon(newMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	private boolean canWriteSystemSettings () {
		boolean canWrite = true;
		// Below API level 23 there is no separate write-settings grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// First step for a sound request when settings cannot be written: explain, then open the
		// system write-settings screen for this package with request code 50, which
		// onActivityResult picks up.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev62321.app247539")); 
						startActivityForResult(settingsIntent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
			);
	}
	
	private void showPermissionDialog(String message, 
		DialogInterface.OnClickListener clickListener, 
		DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves OK and Cancel and tells them apart by the button id.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons (boolean playing) {
		// The play button shows unless the service is playing this playlist, and the pause button
		// shows only then, so exactly one of the two is visible.
		playing = playing && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playing? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(playing? View.VISIBLE : View.GONE);
	}

	private void applyColorTheme(int bodyColor) {
		// With -1 the theme's primary colour becomes active when the toolbar theme attribute
		// resolves, and otherwise activeColor is left unchanged; any other value becomes active
		// directly. The inactive colour is then derived from the theme and the active colour.
		if (bodyColor == -1) {
			int swatchTheme = ThemeUtils.resolveResourceId(this, 
					R.attr.toolbar_theme);
			if (swatchTheme != 0) {
				bodyColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColor(this, swatchTheme));
				activeColor = bodyColor;
			}
		} else {
			activeColor = bodyColor;
		}
			
		inactiveColor = activeColor;
		int swatchTheme = ThemeUtils.resolveResourceId(this, 
				R.attr.toolbar_theme);
		if (swatchTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemeColor(this, swatchTheme), 
					activeColor);
		}

		final ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView trackTitleWidget = (TextView)findViewById(R.id.track_title);
		if (trackTitleWidget != null)
			trackTitleWidget.setTextColor(activeColor);
		
		TextView currentTimeWidget = (TextView)findViewById(R.id.time_current);
		if (currentTimeWidget != null)
			currentTimeWidget.setTextColor(activeColor);

		final ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		final ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		final ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		final ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		TextView totalTimeWidget = (TextView)findViewById(R.id.time_total);
		if (totalTimeWidget != null)
			totalTimeWidget.setTextColor(activeColor);
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
		// false.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((manager == null) ||
				(manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		// Hands one track to SetRingtoneService with the playlist folder and sound type, after
		// rejecting unmounted external storage, live streams and ringtones on devices without
		// telephony.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String s = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, s, Toast.LENGTH_LONG).show();
						return;
					}
					if ((!hasTelephony()) && (ringtoneType == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent service = new Intent(this, SetRingtoneService.class);
					service.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_ITEM", item);
					service.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					service.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(service);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String s = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int ringtoneType) {
		// Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException.
		int resId = 0;
		switch (ringtoneType) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private void setTotalTime (String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void playTrack(int trackIndex) {
		// The playlist's current index is set first, so the list highlights the track even when no
		// service is bound.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			item = (AudioItem)adapter.getItem(trackIndex);
		
		if (item != null) {
			// Playback needs a bound service; the service gets this playlist without auto-start
			// and then a play intent for the index.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				
				Intent service = new Intent(
						audioService.getPlayAction(),
						null,
						Audio25660.this,
						audioService.getClass());
				service.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", trackIndex);
				startService(service);
				
				// Forgetting the title view makes the following syncPlayerUi refresh the title.
				trackTitleView = null;
				
				if (!playerBound) {
					bindRequested = true;
					bindService(service, playerConnection, BIND_AUTO_CREATE);
				} else {
					syncPlayerUi();
				}
			}
		}
	}

	private void setCurrentTime (String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private Toast toast = null;
	
	private void setTrackTitle (String title) {
		// statusText is updated even when the title view is missing, so the text survives into
		// saved state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void expandPlaylist() {
		Intent service = new Intent(
				"com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio25660_PlaylistManager.class);
		
		// Puts a playlist built without tracks, but with the path, modes and id, into the
		// manager's shared slot, then asks the manager to fill it from the track resource arrays
		// and save it; the PLAYLIST_EXPANDED broadcast ends the progress shown here.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio25660/playlist_247539_62321_25660";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio25660_PlaylistManager.setCurrentPlaylist(expander.build());
		
		service.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25660_track_files);
		service.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25660_track_titles);
		service.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25660_track_descriptions);
		service.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25660_track_types);
		service.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25660_playlist.json");
		service.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(service);
		showRefreshProgress();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		// The adapter is created once and afterwards only gets the new playlist, so its listeners
		// stay wired.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, 
							R.layout.audio_list_row_audio25660));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scrolls back to the "listIndex" row written by savePlaybackPosition, with 0 when none is
		// stored.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on another list, so
				// it never interrupts playback already running on this list; the flags are cleared
				// either way.
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				resumePending = false;
			} else if (resumePending) {
				boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
				resumePending = false;
			}
		}
		
	}

	private void updateShuffleIcon (Playlist.PlaybackOrder shuffleMode) {
		final ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			int color = -1;
			// SEQUENTIAL uses the inactive colour and SHUFFLE the active one; any other value
			// falls back to the inactive look.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon (Playlist.RepeatMode repeatMode) {
		final ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int color = -1;
			// ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the active
			// colour and OFF with the inactive one.
			switch (repeatMode) {
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);			
		}
	}

	private SharedPreferences getAppPreferences() {
		// Shared by every instance of this screen, so the modes stored here persist across
		// launches.
		return Audio25660.this.getSharedPreferences("com.mivorio.dev62321.app247539.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		
		Playlist.RepeatMode prefRepeatMode = null;
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// Enum.valueOf throws IllegalArgumentException for a stored string that names no
			// constant and never returns null, so the fallback below runs only when no preferences
			// object is returned.
			prefRepeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", 
							Playlist.RepeatMode.OFF.name()));
		}

		if (prefRepeatMode == null) {
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			prefRepeatMode = Playlist.RepeatMode.OFF;
		}
		
		return prefRepeatMode;
	}
	
	private Playlist.PlaybackOrder getShuffleMode() {
		
		Playlist.PlaybackOrder prefPlaylistMode = null;
		
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			prefPlaylistMode = Playlist.PlaybackOrder.valueOf(
					prefs.getString("PLAYLIST_MODE", 
							Playlist.PlaybackOrder.SEQUENTIAL.name()));
		}
		
		if (prefPlaylistMode == null) {
			if (playlist != null)
				return playlist.playbackOrder;
			if (audioService != null)
				return audioService.getPlaybackOrder();
			prefPlaylistMode = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		
		return prefPlaylistMode;
	}

	private void savePlaybackPosition() {
		if (layoutManager == null)
			return;

		// The first fully visible row is stored, with -1 (no such row) turned into 0, together
		// with the playlist's player state and current index.
		int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (newIndex == -1)
			newIndex = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", newIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when both exist and the service's playlist matches this one; receivers and
		// controls use it to ignore playback of other lists.
		return ((audioService != null) && (playlist != null) &&
				playlist.matches(audioService.getPlaylist()));
	}
	
	private void showRefreshProgress () {
		// With the refresh item present the progress shows at once and nothing stays pending;
		// without it progressStarted records the request for onCreateOptionsMenu.
		boolean started = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			started = false;
		}
		progressStarted = started;
	}
	
	private boolean isNewHtml(String html) {
		// Null is never new, and a uri equal to lastBadHtml is not new either.
		return html != null && !html.equals(lastBadHtml);
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStarted = false;
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void syncPlayerUi () {
		// The seek bar is looked up again each time because onStop drops the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isCurrent = (audioService != null) &&
					isPlayingPlaylist();
			if (isCurrent) {
				seekBar.setEnabled(true);
				// With a track loaded, the maximum is the duration, position -1 shows "0:00", and
				// a playing service starts the one-second progress ticker.
				boolean itemReady = audioService.hasTrack();
				if (itemReady) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is replaced only when it was never set, shows no_track, or its
					// view was dropped.
					if ((trackTitleView == null) || (statusText == null) ||
							statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					setTotalTime((duration != -1) ?
							TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this list;
						// programmatic progress changes are ignored.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// When the service is not on this list, the controls are disabled and zeroed, the
				// title shows no_track, the blink stops and the list is redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTrackBlink();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
	        public void run() {
	        	// Reschedules itself every 1000 ms while the service plays; it stops once the
	        	// service is gone, onStop has dropped seekBar, or playback is no longer running.
	        	if (audioService == null)
	        		return;
		        if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					
		        	if (audioService.isPlaying())
		        		seekBar.postDelayed(progressUpdater, 1000);
		        }
	        }
	};

	private void savePlaylist() {
		// The playlist goes through the manager's shared slot, so it is set before the SAVE
		// request starts the service.
		Intent service = new Intent(
				"com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.action.SAVE",
				null,
				this,
				Audio25660_PlaylistManager.class);
		service.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25660_playlist.json");
		
		Audio25660_PlaylistManager.setCurrentPlaylist(playlist);
		startService(service);
	}

	private void attachPlaylistToService(Playlist newPlaylist) {
		// Gives the service a new playlist. If the service holds a list other than the screen's
		// current object, the new one must match it, otherwise nothing is attached, and the
		// service's current track is carried over: the old index is kept when it still holds that
		// track, otherwise the track is looked up by item and then by uri. For example, index 3
		// holding a different item leads to a search that may find it at 5.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.isSameObject(playlist)) {
					if (!oldPlaylist.matches(newPlaylist))
						return;
					// keep the track the service is on when it is still in the new list
					int index = oldPlaylist.getCurrentIndex();
					if ((index == -1) ||
							!AudioItem.areSame(oldPlaylist.getItem(index), 
									audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							index = newPlaylist.indexOf(oldItem);
							if (index == -1) {
								index = newPlaylist.indexOf(oldItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state whenever the service already had
				// a list.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void stopTrackBlink () {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context receiver, Intent intent) {
			final String action = intent.getAction();
			
			// Broadcasts are ignored unless the service is playing this screen's playlist.
			if (!isPlayingPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED".equals(action)) {
				String strState = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.STATE");
				intent.getIntExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
				// The STATE extra holds a PlaybackState name; an unknown name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
				switch (state) {
				// Preparing shows the title, shows the pause button and zeroes the progress;
				// Stopped resets and clears the title unless it already reads no_track; Playing
				// runs a full sync; Paused starts the blink.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTrackBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTrackBlink();
					
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");

					break;
				case Playing:
					syncPlayerUi();
					updatePlayPauseButtons(true);
					stopTrackBlink();
					
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
						blinkTimer.start();
					
					break;
				}

				// Every state change redraws the list so the row states follow the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev62321.app247539.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingStatus = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the service is stopped and a title is
				// already shown, the title is blanked instead of showing stale text.
				if ((nowPlayingStatus == null) || (nowPlayingStatus.length() == 0))
					nowPlayingStatus = getString(R.string.no_track);
				else
					if ((audioService != null) && (audioService.getState() ==
							AudioService.PlaybackState.Stopped) && (statusText != null) &&
							!statusText.equals(getString(R.string.no_track)))
						nowPlayingStatus = "";
				setTrackTitle(nowPlayingStatus);
			} else if ("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev62321.app247539.broadcast.ERROR".equals(action)) {
				// Errors replace the track title rather than showing a toast.
				String errorMessage = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
			return;
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context receiver, Intent intent) {
			// A loaded cache reruns the reconciliation so the rows reflect it.
			if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) {
				syncCache();
			}
			return;
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context receiver, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR".equals(action)) {
			}

			return;
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context receiver, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's list with
				// the old one: true when the service has no list or was on this screen's list.
				boolean currentList = (audioService != null) && 
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist));
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The manager's shared slot holds the result; the stored modes are applied, the
				// list is attached and shown, and the cache is synced.
				Playlist p = Audio25660_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					syncCache();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back at once, then the service is pointed at it
					// if it was on the old list.
					savePlaylist();
					
					if (currentList) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					}
					
					syncPlayerUi();
					
					if ((audioService != null) && isPlayingPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						boolean paused = (state == AudioService.PlaybackState.Paused);
						if (paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean currentList = (audioService != null) && 
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().matches(playlist));
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist p = Audio25660_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					syncCache();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (currentList) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
						}
					}
				}
				// The refresh progress ends even when the manager's slot was empty.
				hideRefreshProgress();
			} else if ("com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				;
			} else if ("com.mivorio.dev62321.app247539.Audio25660.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only ERROR_EXPANDING needs handling, because it is the only status that
					// leaves the refresh progress running.
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					}
				}
			}
			
			return;
		}
	}
	
}
