/*
 * Shows one playlist screen that drives a bound playback service and a bound download-cache
 * service, and keeps the controls, list rows and cache flags in step with both. onStart binds both
 * services and registers local broadcast receivers, and onStop undoes all of it; the playback
 * connection reconciles the screen's playlist with the service's and then plays any pending
 * auto-play track. The playlist is either built at once from resource arrays or loaded and
 * expanded by a playlist manager service, whose broadcasts replace the playlist field and hand it
 * on to the playback service. Repeat and shuffle modes live in shared preferences and are pushed
 * into both the local playlist and the service. Row context menus lead to a track info dialog,
 * ringtone and alarm setting behind permission checks, sharing, and cache download commands.
 */
package com.mivorio.dev62321.app247539;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for every transport control and as all three adapter callbacks;
 * refreshList passes this activity to the PlaylistAdapter for each of those roles.
 */
public class Audio28287 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means the label resource is not resolved yet; onCreate fills it from
	 * AppColors.getAppNameResId, and the share paths use it to name the app when there is no track
	 * text.
	 */
	int labelId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static MivorioActivity.ActivityChecker activityChecker = new MivorioActivity.ActivityChecker();

	/**
	 * True when the track resources must be expanded by the playlist manager; it decides load
	 * versus direct build in onCreate, the save in onStop and the reload in onRestart, and
	 * survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit track is waiting, track 0 is played once both the service and the
	 * playlist are present; onServiceConnected and refreshList clear it after use so it acts at
	 * most once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set true while a configuration instance is being retained and reset on every onPause.
	 */
	private boolean wasRetained;
	/**
	 * Remembers that the refresh spinner should be shown once the refresh menu item exists;
	 * showRefreshAction sets it when the item is still null and onCreateOptionsMenu replays it.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog (id 2) is up; its OK and cancel handlers clear it, and
	 * onPrepareDialog and onSaveInstanceState only touch the dialog views while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The list the screen shows; onServiceConnected can replace it with the service's own object
	 * when the two match, so later index moves are shared.
	 */
	private Playlist playlist;
	private CacheListener cacheListener;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Taken from the binder in onServiceConnected and possibly null there; it is cleared in
	 * onDestroy but not on disconnect, so every use checks it for null.
	 */
	private AudioService audioService;
	/**
	 * Stops a second bind of playerConnection while one is still waiting for its callback; onStop
	 * resets it together with playerBound after unbinding.
	 */
	private boolean bindRequested = false;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Track info
	private View trackInfoView;
	/**
	 * The item whose info is being fetched; it is saved as a parcelable so a recreated screen
	 * knows a lookup was running, and onCreate then loads the playlist with a max age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info lookup; onDestroy and the progress dialog's cancel handler cancel it and
	 * drop the reference.
	 */
	TrackInfoTask metadataTask;
	/**
	 * The uri that isNewHtml compares against; declared volatile, so a write made on any thread is
	 * seen by the others.
	 */
	volatile String lastHtml;

	// Set ringtone
	private Toast toast = null;
	/**
	 * Sound type waiting across the settings screen or permission prompt: 1 ringtone, 2
	 * notification, 3 alarm; -1 means nothing is waiting.
	 */
	private int pendingRequestType = -1;
	/**
	 * Track index that goes with pendingRequestType; both are reset together to -1 whenever the
	 * request finishes or is refused.
	 */
	private int pendingRingtoneTrack = -1;
	private int toolbarColor;
	/**
	 * Default tint until applyThemeColors resolves a theme accent; iconColor starts with the same
	 * value.
	 */
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;

	/**
	 * The trackInfo fields feed dialog 2; showTrackInfo writes them, and onSaveInstanceState and
	 * onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the description in the info dialog; captured on save and
	 * re-applied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Last text passed to setTrackTitle; several paths compare it with the no_track string to
	 * decide whether a stopped track should blank the title.
	 */
	private String statusText;
	private boolean playerBound = false;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Feature switches for the context menu entries and the share action; the menu code reads
	 * them, and nothing shown changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Set in onCreateOptionsMenu only when refreshNeeded holds, null otherwise, so show and hide
	 * of the spinner tolerate a missing item.
	 */
	private MenuItem refreshMenuItem;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private boolean blinkVisible = false;
	/**
	 * Posts the dialog work of showTrackInfo and the lookup failure helpers back to the thread
	 * that created the activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run flips the current time view between visible and invisible, so a paused track's time
	 * blinks; the Blinker is started on the Paused state and stopped through stopBlink and
	 * onDestroy.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reads the service position into the seek bar and time label, then reposts itself after 1000
	 * ms only while the service is playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// -1 from getCurrentPosition means there is no position yet, and the label
					// falls back to 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * File name handed to the playlist manager for save, load and expand, and to the load intent
	 * packed into download-and-play requests.
	 */
	private static final String PLAYLIST_FILENAME = "Audio28287_playlist.json";
	/**
	 * Preferences file for the repeat and shuffle modes; the scroll index and player state go to
	 * getPreferences(MODE_PRIVATE) instead.
	 */
	private static final String prefName = "com.mivorio.dev62321.app247539.AudioActivity";
	private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
	private static final String PLAYLIST_INDEX_PREFERENCE = "listIndex";
	private static final String PLAYLIST_STATE_PREFERENCE = "playerState";
	private static final String PLAYLIST_CURRENT_TRACK_PREFERENCE = "currentTrack";
	/**
	 * Display rotation captured once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
	 * onServiceConnected or refreshList, whichever finds both service and playlist first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Request code for the system write settings screen, kept apart from the codes 1 to 3 used for
	 * the storage permission request.
	 */
	private static final int REQUEST_SETTINGS_PERMISSION = 50;
	private LocalBroadcastManager broadcastManager;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			playerBound = true;
			// The UI is refreshed from the service's state before the reconciliation below, which
			// may still swap the playlist object and start a track.
			updatePlayerUi();

			if (audioService != null)
			{
				// A service already paused on this playlist makes the current time blink right
				// away, as a Paused broadcast would.
				if (isPlayingCurrentPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one simply gets the screen's list without
				// auto start, so binding alone does not begin playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// A matching service playlist is adopted as the screen's own object and given
					// to the adapter, so the rows show the service's current index and state; a
					// non-matching one is left alone.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit track from the intent wins over autoPlayPending, and both are
				// cleared so the auto play happens only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are redrawn from the stored modes now that the service can also report
			// them.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			playerBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask syncTask;

	/**
	 * On connect it selects "audio_cache.dat", calls mergeAndDeleteCache with this screen's own
	 * cache file name, and only then syncs, so the flags are checked against the selected cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio28287_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag and the listener are dropped; audioCacheService keeps its last
			// reference.
			cacheBound = false;
			cacheListener = null;
		}
	};

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio28287_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// We handle the themes so don't want the base class to do it
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether the "material" parent screen can be reached from here.
		return activityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Candidate parent class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		// Dispatches on the view id; the ids are those wired up in onCreate.
		switch (v.getId())
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					// Play hands the screen's playlist to the service first, so the PLAY action
					// starts from this list's current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					playIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause:
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case R.id.prev:
			{
				// When the service is playing this playlist, previous goes through the service;
				// otherwise only the local index moves and the rows redraw, and no playback
				// starts.
				if (isPlayingCurrentPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						 .show();
				}
				break;
			}
			case R.id.next:
			{
				// Same split as previous: a service command when this playlist is playing,
				// otherwise a MANUAL advance of the local index only.
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						 .show();
				}
				break;
			}
			case R.id.indicator_shuffle:
			{
				// Any order other than SEQUENTIAL counts as shuffle on, so the toggle always lands
				// on one of the two values.
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
				{
					// Switch to Shuffle
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					// Switch to Sequential
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat:
			{
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						// Switch to Repeat One
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						// Switch to Repeat All
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						// Switch to Repeat Off
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
				break;
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// Mode 0 is MODE_PRIVATE.
		return getSharedPreferences(prefName, 0);
	}

	/**
	 * Reads the stored name with OFF as the default and converts it with valueOf, which throws
	 * IllegalArgumentException on a name not in the enum; the fallbacks to the playlist, the
	 * service and OFF only run when no preferences object is returned. With nothing stored the
	 * result is OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeStr = prefs.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeStr);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode with SEQUENTIAL as the default, so a fresh install starts in
	 * playlist order.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		Playlist.PlaybackOrder mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeStr = prefs.getString(PLAYLIST_MODE_PREFERENCE,
					Playlist.PlaybackOrder.SEQUENTIAL.name());
			mode = Playlist.PlaybackOrder.valueOf(modeStr);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.playbackOrder;
			}
			if (audioService != null)
			{
				return audioService.getPlaybackOrder();
			}
			mode = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Pushes the mode to the service and the playlist, redraws the indicator, then stores the name
	 * with commit, which writes synchronously; the menu paths pass a null message to skip the
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(REPEAT_MODE_PREFERENCE, mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The local playlist is reshuffled on every switch to SHUFFLE; the service's list is only
	 * shuffled when there is no local playlist or hasSameOrder returns false for the two.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String message)
	{
		if (playlist != null)
		{
			playlist.playbackOrder = mode;
			if (mode == Playlist.PlaybackOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.playbackOrder = mode;
			if (mode == Playlist.PlaybackOrder.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL and any other value reset the shuffle icon with the plain icon tint; SHUFFLE only
	 * tints the current drawable with the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder mode)
	{
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}

	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the
	 * accent and OFF with the plain icon colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case OFF:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// setColorFilter replaces any earlier filter, so the accent filter on the next
					// line is the one left in effect.
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * A BROADCAST_LOADED from the cache service starts a new sync, so flags follow a cache that
	 * finished loading after the bind.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction()))
			{
				syncCache();
			}
		}
	}

	/**
	 * Reconciles cache flags and playback states for every playlist item on a background thread,
	 * reading the activity's fields directly; it returns a Boolean saying whether rows changed,
	 * and onPostExecute redraws them on the main thread. activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio28287 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updateDisplay = false;

			// Mark downloaded files based on preference
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null)
			{
				// With isCachingEnabled false every exists check below is false, so cached flags
				// are cleared and DOWNLOADED items fall back to NONE; isAutoDownloadEnabled gates
				// starting QUEUED downloads.
				boolean dontDeleteCache = CachePolicy.isCachingEnabled();
				boolean onlyCacheIfPlaying = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// currentItem is AudioItem.empty() when the service is on another playlist,
					// and the per-item checks below then treat isCurrentItem accordingly.
					boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem
							.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled on each item, so the cancel issued in onStop
					// ends it early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String fileName = item.uri;
						boolean isCurrentItem = item.matches(currentItem);

						if (activity.audioCacheService.isItemDownloaded(fileName))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
							// An item flagged as cached keeps its flag only while caching is on
							// and the file returned by getItemPath exists.
							if (cacheItem.cached)
							{
								// Should not be flagged
								boolean exists = dontDeleteCache && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
										activity.audioCacheService.getItemPath(fileName))
										.exists();

								if (!exists)
								{
									activity.audioCacheService.setItemFlag(fileName, false);
									updateDisplay = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Should be Flagged
								boolean exists = dontDeleteCache && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
										activity.audioCacheService.getItemPath(fileName))
										.exists();

								if (exists)
								{
									activity.audioCacheService.setItemFlag(fileName, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(fileName,
											CacheItem.CacheState.NONE);
								}
								updateDisplay = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// QUEUED items are started only when auto download is on and the item
							// is cacheable and not a live stream.
							if (onlyCacheIfPlaying && state == CacheItem.CacheState.QUEUED)
							{
								if (!item.isCacheable() || item.type.isLiveStream())
								{
									// Can't perform download, item only
									// appeared to be cacheable
								}
								else
								{
									activity.audioCacheService.download(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
							{
								// Should not be playing or streaming
								if (!playingPlaylist || !isCurrentItem)
								{
									activity.audioCacheService.setItemStatus(fileName,
											CacheItem.CacheState.STOPPED);
									updateDisplay = true;
								}
							}
						}

						// The current item's state is set from the service, STREAMING or PLAYING
						// while playing and PAUSED while paused; this runs even for items the
						// cache does not count as downloaded.
						if (playingPlaylist && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemStatus(fileName,
											CacheItem.CacheState.STREAMING);
									updateDisplay = true;
								}
								else
								{
									activity.audioCacheService.setItemStatus(fileName,
											CacheItem.CacheState.PLAYING);
									updateDisplay = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(fileName,
										CacheItem.CacheState.PAUSED);
								updateDisplay = true;
							}
						}
					}
				}
				else
				{
					// Without a playback service only the cached flags are reconciled; no states
					// change and no downloads start.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String fileName = item.uri;

						if (activity.audioCacheService.isItemDownloaded(fileName))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
							if (cacheItem.cached)
							{
								// Should not be flagged
								boolean exists = dontDeleteCache && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
										activity.audioCacheService.getItemPath(fileName))
										.exists();

								if (!exists)
								{
									activity.audioCacheService.setItemFlag(fileName, false);
									updateDisplay = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Should be flagged
								boolean exists = dontDeleteCache && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
										activity.audioCacheService.getItemPath(fileName))
										.exists();

								if (exists)
								{
									activity.audioCacheService.setItemFlag(fileName, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(fileName,
											CacheItem.CacheState.NONE);
								}
								updateDisplay = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// The flag travels as a boxed Boolean because the task uses raw Object types.
			return new Boolean(updateDisplay);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updateDisplay = (Boolean)result;

			// A cancelled task or a missing list view skips the redraw.
			if (!isCancelled() && updateDisplay && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// The cache's flags follow the files on disk once the screen holds both its playlist and its
	// cache service.
	private void syncCache()
	{
		// Each call starts a fresh task and keeps only the newest in syncTask, which is the one
		// onStop cancels; an earlier task is not cancelled here.
		if (playlist != null && audioCacheService != null)
		{
			syncTask = new CacheSyncTask();
			syncTask.activity = this;
			syncTask.execute();
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, so a
	 * service busy with another list never touches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.STATE");
				intent.getIntExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);

				// The state extra is converted with valueOf, so a missing or unknown name throws.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					// updatePlayerUi also reposts the progress updater, which had stopped by
					// itself while not playing.
					case Playing:
					{
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinker != null)
						{
							blinker.start();
						}
						break;
					}
					case Stopped:
					{
						// The seek bar is looked up again because onStop drops the cached
						// reference.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					// Preparing shows the service's now-playing text and the pause button at once,
					// before any position exists.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					default:
					{
						break;
					}
				}
				// Every state change redraws the rows so per-track state icons follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev62321.app247539.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev62321.app247539.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Load, expand and error results from the playlist manager arrive here; each success
			// replaces the playlist and passes it on to the service.
			if ("com.mivorio.dev62321.app247539.Audio28287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// wasPlaying is computed against the old playlist before it is replaced: true when
				// a service exists and holds no playlist or one that matches.
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Modes are read before the swap so the loaded list takes the stored modes rather
				// than its own.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio28287_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;

					// The service gets the list before the rows are rebuilt, so
					// syncServicePlaylist can carry its current track into the new list.
					syncServicePlaylist(playlist);

					refreshList();
					syncCache();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A freshly loaded list is written straight back through the manager's save
					// action.
					savePlaylist();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();

					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinker != null)
								{
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev62321.app247539.Audio28287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded is rebuilt from the resource arrays instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev62321.app247539.Audio28287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like a load, except there is no save here and no player UI refresh; the
				// expand request already asked the manager to save afterwards.
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = null;
				expandedPlaylist = Audio28287_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					syncCache();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner is hidden even when the manager supplied no playlist.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev62321.app247539.Audio28287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev62321.app247539.Audio28287.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status name goes through valueOf; only ERROR_EXPANDING stops the
					// spinner, and the other statuses are left alone.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private static String getEventName()
	{
		// Builds "audio_event": "Audio" lower-cased to "audio", then "_" and "event" are appended.
		return "Audio".toLowerCase() + "_" + "event";
	}

	// Hands a newly loaded or expanded playlist to the service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service already holds the current playlist object, no index lookup is
				// needed and only the state and list are passed on.
				if (!servicePlaylist.isSameObject((Object) playlist))
				{
					// A non-matching service list means the service is busy with something else,
					// so the new list is not handed over.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// The service's current index is kept when it still points at the service's
					// current item; otherwise the item is searched in the new list first as an
					// item, then by uri, and -1 when the service has no item. For example, service
					// index 2 holding the current item gives index 2; if the index is -1 and the
					// item is at 5 in the new list, the result is 5.
					int newTrackIndex = servicePlaylist.getCurrentIndex();
					if (newTrackIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(newTrackIndex),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							newTrackIndex = newPlaylist.indexOf(currentItem);
							if (newTrackIndex == -1)
							{
								newTrackIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							newTrackIndex = -1;
						}
					}

					// An index that is invalid for the new list, such as -1, leaves the new list's
					// own index untouched.
					if (newPlaylist.isValidIndex(newTrackIndex))
					{
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				// The new list takes the service's playback state so the rows show it right away.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached both after the checks above and when the service held no playlist;
			// startIndex is reset to 0 on every hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio28287_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The controls are inflated from music_controls; NO_ID lets the inflated root keep the
			// id from its own layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// Fails if the layout lacks the recycler, since later code calls it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // This means we don't need to call
		// requestLayout() in the adapter, but
		// we DO need to call
		// notifyDataSetChanged() (or equivalent)
		// if we change the adapter data
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once; a value already set is kept.
		if (labelId == -1)
		{
			labelId = AppColors.getAppNameResId(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the dialog state, the refresh flags and expandability saved by
		// onSaveInstanceState, and puts the last status text back into the title.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent, meaning no track should start by itself.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is not already loading, a non-expandable list is built at once from the
		// four resource arrays with the stored modes and the class name as id; an expandable one
		// is requested from the saved file instead.
		if (!Audio28287_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio28287_track_types,
					R.array.Audio28287_track_files);
			if (!playlistExpandable)
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio28287/playlist_247539_62321_28287";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio28287_track_files,
						R.array.Audio28287_track_titles,
						R.array.Audio28287_track_descriptions,
						R.array.Audio28287_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.playbackOrder = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();

				refreshList();
			}
			else
			{
				refreshNeeded = true;
				// 86400000 ms is 24 * 60 * 60 * 1000, one day; a visible info dialog or a pending
				// lookup asks for 0 instead.
				long maxAgeMillis = !showingTrackInfo && !gettingTrackInfo ? 86400000 : 0;
				startPlaylistLoad(maxAgeMillis);
			}
		}
		else
		{
			// A load is already running: a fresh start computes expandability, while a recreation
			// keeps the saved value; the spinner is shown if the manager is expanding.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio28287_track_types,
						R.array.Audio28287_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio28287_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display rotatedDisplay = wm.getDefaultDisplay();
		if (rotatedDisplay != null)
		{
			rotation = rotatedDisplay.getRotation();
		}

		// -1 makes applyThemeColors resolve the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Stores the first fully visible row, 0 when there is none, plus the player state name and
	 * current index, in this activity's private preferences; refreshList reads the row back to
	 * scroll.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int index = 0;
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt(PLAYLIST_INDEX_PREFERENCE, index);
					if (playlist != null)
					{
						ed.putString(PLAYLIST_STATE_PREFERENCE, playlist.playerState.name());
						ed.putInt(PLAYLIST_CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter once with this activity as every listener and later only swaps its
	 * playlist, then scrolls to the stored row and runs any pending auto play.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio28287));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt(PLAYLIST_INDEX_PREFERENCE, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean servicePlaying = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on another playlist; a service playing or paused on this list
				// is left running, but the request is cleared anyway.
				if (audioService.isStopped() || audioService.isPaused() && !servicePlaying)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean servicePlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !servicePlaying)
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Sets the index, confirms the adapter has an item there, hands the list to the service and
	 * starts the PLAY action; when not bound yet it also binds with the same intent and leaves the
	 * UI update to onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if (!playerBound)
			{
				bindRequested = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative indexes from the adapter are ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Group ids carry the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
		// every item id carries the track index, which onContextItemSelected reads back.
		if (playlist == null || !playlist.isValidIndex(index))
		{
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0,
					R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs a phone radio, which hasTelephony reports.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, index, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}

		// The adapter appends the cache entries in groups 11 to 19 according to the item and the
		// cache service.
		PlaylistAdapter.addCacheItems(menu, index, item, audioCacheService);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		AudioItem item = null;
		// The item id is the track index set in onCreateItemContextMenu. -1 is left to the base class.
		int index = menuItem.getItemId();

		if (index == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId())
		{
			// Both branches store the item and show the progress dialog 3, whose onPrepareDialog
			// chooses the lookup by item type.
			case 6:
			{
				// Track info
				if (playlist != null)
				{
					item = playlist.getItem(index);
					if (item != null)
					{
						boolean internal = item.type.isLiveStream();
						if (internal)
						{
							pendingTrackItem = item;
							showDialog(3);
						}
						else
						{
							pendingTrackItem = item;
							showDialog(3);
						}
					}
				}
				break;
			}
			case 1:
			{
				// Ringtone
				if (ringtoneEnabled)
				{
					// Without permission to write system settings the user is first sent to the
					// settings screen; either path keeps the request in the pending fields and
					// consumes the click.
					if (canWriteSettings())
					{
						requestRingtonePermission(1, index);
					}
					else
					{
						showWriteSettingsDialog(1, index);
					}
					return true;
				}
				break;
			}
			case 2:
			{
				// Notification sound
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2,
								index);
					}
					else
					{
						showWriteSettingsDialog(2, index);
					}
					return true;
				}
				break;
			}
			case 3:
			{
				// Alarm sound
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, index);
					}
					else
					{
						showWriteSettingsDialog(3, index);
					}
					return true;
				}
				break;
			}
			case 4:
			{
				// Share
				if (shareEnabled)
				{
					// The share text falls back to an app-name message when the built text is
					// empty; a missing item or playlist shows an error toast instead of sharing.
					int stringId = 0;
					Intent intent = null;
					if (playlist != null)
					{
						item = playlist.getItem(index);
						if (item != null)
						{
							String shareString = listeningText(item);
							if (shareString.length() == 0)
							{
								shareString = getString(R.string.listening_to,
										AppColors.getAppName(this, labelId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareString);
						}
						else
						{
							stringId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						stringId = R.string.error_no_playlist;
					}

					if (stringId != 0)
					{
						Toast.makeText(this, stringId, Toast.LENGTH_LONG)
							 .show();
					}

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			// Groups 11 to 19 come from the adapter (11 to 13 and 19 through addCacheItems in
			// onCreateItemContextMenu); the item id still holds the track index.
			case 14:
			// Play now and its sibling both start the chosen track directly.
			case 15:
			{
				// Play now
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			case 16:
			{
				// Pause
				if (audioService != null && playlist != null)
				{
					// Pause is sent only when the service plays this playlist and the row is its
					// current track; the click is consumed in every case.
					if (playlist.matches(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(pauseIntent);
							return true;
						}
					}
				}
				return true;
			}
			case 17:
			{
				// Stop
				if (audioService != null && playlist != null)
				{
					if (playlist.matches(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
				}
				return true;
			}
			case 18:
			{
				// Reset progress
				if (playlist != null && audioService != null)
				{
					boolean changed = false;

					// The current track of a playing playlist seeks to 0 and has its stored
					// progress reset; any other row only has its stored progress reset, which
					// needs the cache service.
					if (playlist.matches(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(index))
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							changed = true;
							if (audioCacheService != null)
							{
								audioCacheService
										.setItemProgress(playlist.getItemUri(index), 0);
							}
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
							changed = true;
						}
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case 19:
			{
				// Delete download
				if (playlist != null)
				{
					item = playlist.getItem(index);
					if (item != null)
					{
						// When the cache service is not bound, the delete goes to it as a DELETE
						// intent carrying the uri.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
			case 13:
			{
				// Cancel download
				if (playlist != null && audioCacheService != null)
				{
					item = playlist.getItem(index);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				return true;
			}
			case 12:
			{
				// Download
				if (playlist != null)
				{
					item = playlist.getItem(index);
					// Downloads only cacheable items that are not live streams, directly or
					// through a DOWNLOAD intent with AUTOPLAY false.
					if (item != null && item.isCacheable())
					{
						if (!item.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				return true;
			}
			case 11:
			{
				// Download and play
				if (playlist != null)
				{
					item = playlist.getItem(index);
					if (item != null && item.isCacheable())
					{
						if (!item.type.isLiveStream())
						{
							// The play request becomes a PendingIntent with a fresh IdGenerator
							// code, and the load intent gets another; PendingIntents with the same
							// request code and intents differing only in extras would be matched
							// as one.
							int requestCode = IdGenerator.next();

							Playlist list = playlist;
							String title = item.title;

							Intent playIntent = new Intent("com.mivorio.dev62321.app247539.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
							if (list != null)
							{
								playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_ID", list.id);
							}
							playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_MANAGER_PREFIX",
									Audio28287_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev62321.app247539.extra.TITLE", title);
							}

							Intent loadIntent = Audio28287_PlaylistManager.createLoadIntent(this,
									Audio28287.PLAYLIST_FILENAME);
							playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent requestIntent =
								PendingIntent.getService(this, requestCode, playIntent, 0);
							// The cache service receives the PendingIntent to fire after the
							// download; a null one only shows an error toast.
							if (requestIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(item.uri, false, true,
											requestIntent);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", item.uri);
									intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY_INTENT", requestIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG)
									 .show();
								return true;
							}
						}
					}
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Returning from the write settings screen: when writing is now allowed and a request
			// is waiting, it moves on to the storage permission step; otherwise the request is
			// dropped.
			case REQUEST_SETTINGS_PERMISSION:
			{
				if (canWriteSettings())
				{
					if (pendingRequestType != -1 && pendingRingtoneTrack != -1)
					{
						requestRingtonePermission(pendingRequestType, pendingRingtoneTrack);
					}
				}
				else
				{
					pendingRequestType = -1;
					pendingRingtoneTrack = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any info lookup, stops the blink and drops the service reference; unbinding
		// already happened in onStop.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();

				handled = true;

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share:
			{
				// Shares the service's now-playing text unless it is no_track, adding a remote
				// item's uri; without a service track it falls back to the local current item, and
				// finally to the app name.
				String status = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						status = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (status.length() > 0)
						{
							status += " ";
						}
						status += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					status = listeningText(playlist.getCurrentItem());
				}

				if (status.length() == 0)
				{
					status = getString(R.string.listening_to, AppColors.getAppName(this, labelId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(intent);

				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				// This entry only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					 .show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				// Shuffle choices stay unhandled here, so the base class also sees the item.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat choices only apply when a playlist exists; otherwise they go on to the
				// base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
		}

		// Anything not handled here goes to the base class, whose answer is returned.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
		}
		else
		{
			return true;
		}

		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults)
	{
		// Codes 1 to 3 match the pending sound types; a grant sets the sound for the waiting
		// track, and the pending fields are cleared after any result, denied or not.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestType = -1;
		pendingRingtoneTrack = -1;
	}

	@Override
	protected void onPause()
	{
		// The scroll position and player state are saved on every pause.
		super.onPause();

		savePlaylistState();
		wasRetained = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed: an EXPANDED manager status expands again and
		// SAVED reloads with a one-day max age.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio28287_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Fills the info dialog each time it is shown; the title falls back to
			// track_has_no_title, and each optional section with its heading and line is shown
			// only for non-empty text.
			case 2:
			{
				// Track info
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}

						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}

						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}

						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll is applied after the view has taken the new
								// description text.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3:
			{
				// Getting track info
				AudioItem item = pendingTrackItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingTrackItem = item;
							Audio28287$16 callback = new Audio28287$16(this, item);
							MetadataTask fetcher = new MetadataTask(callback);
							metadataTask = fetcher;
							fetcher.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						pendingTrackItem = item;
						Audio28287$17 listener = new Audio28287$17(this, item);

						boolean isAsset = item.isAsset();
						if (isAsset)
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							metadataTask = assetTask;

							try
							{
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// An asset name is prefixed with the playlist folder, so folder
								// "music" and uri "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder))
								{
									fileName = folder + "/" + fileName;
								}

								assetTask.execute(new android.content.res.AssetFileDescriptor[]{getAssets().openFd(fileName)});
							}
							catch (IOException ex)
							{
								// A failed asset open clears the lookup state and posts the
								// Audio28287$18 helper instead of leaving the progress dialog
								// waiting.
								ex.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Audio28287$18(this, item));
								}
								break;
							}
						}
						else
						{
							StreamMetadataTask task = new StreamMetadataTask(listener);
							metadataTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no pending item, the Audio28287$19 helper is posted instead of starting
					// a lookup.
					if (handler != null)
					{
						handler.post(new Audio28287$19(this));
					}
				}

				break;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration instance is being retained; onPause resets it.
		wasRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle inState)
	{
		super.onSaveInstanceState(inState);

		// Keys here must match the reads in onCreate; the item is only saved while a lookup is
		// pending.
		if (pendingTrackItem != null)
		{
			inState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		inState.putString("LastBad7Html", lastHtml);
		inState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing, otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				inState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		inState.putString("TrackInfoTitle", trackInfoTitle);
		inState.putString("TrackInfoAlbum", trackInfoAlbum);
		inState.putString("TrackInfoArtist", trackInfoArtist);
		inState.putString("TrackInfoYear", trackInfoYear);
		inState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		inState.putString("TrackInfoDescription", trackInfoDescription);

		inState.putBoolean("StartProgressWhenActionReady", refreshPending);
		inState.putBoolean("NeedRefreshAction", refreshNeeded);
		inState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		inState.putString("StatusText", statusText);
	}

	private void showToast(String text)
	{
		// Null or empty text shows nothing.
		if (text == null || text.length() <= 0)
		{
			return;
		}

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Player type is re-read on each start from PodcastPreferences.
		playerType = PodcastPreferences.getPlayerType(this);

		// The playback bind happens once per start cycle; START with player type 0 creates the
		// service if needed without naming a track.
		if (!playerBound && !bindRequested)
		{
			bindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev62321.app247539.audio.action.START", null, this,
					AudioService.class);
			playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop clears the fields,
		// so registration and unregistration stay paired.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev62321.app247539.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.Audio28287.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev62321.app247539.Audio28287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev62321.app247539.Audio28287.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev62321.app247539.Audio28287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev62321.app247539.Audio28287.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date before the service connection reports.
		updatePlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving.
		if (playlistExpandable)
		{
			if (!Audio28287_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		// The sync task is cancelled so it stops touching the playlist after the services are
		// unbound.
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		if (playerBound)
		{
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next update looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Enables the seek bar and shows position, duration and title only while the service plays
	 * this playlist; otherwise it resets every control to the empty state and redraws the rows.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the current one only when no title view is cached
					// or the status is empty or no_track, so error text stays until a new track
					// title arrives.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int endPos = audioService.getDuration();
					if (endPos != -1)
					{
						setTotalTime(TimeFormatter.format(endPos));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Starts the once-a-second progress loop only while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBarParam, int progress,
							boolean fromUser)
					{
						// Only user drags seek, and only while this playlist is still the one
						// playing; the label follows the drag regardless.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBarParam)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBarParam)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager through setCurrentPlaylist, and the SAVE action only names
	 * the file to write.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio28287.PlaylistManager.action.SAVE", null,
				this,
				Audio28287_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", Audio28287.PLAYLIST_FILENAME);
		Audio28287_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service's playlist matches this screen's list.
		return (audioService != null) &&
				(playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean state)
	{
		// Play and pause are mutually exclusive, and pause shows only when the caller says playing
		// and this playlist is the one playing.
		boolean playing = state && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTime(String text)
	{
		// Views are looked up lazily and cached; onStop clears only some of these caches.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accentColor)
	{
		// -1 means no toolbar colour came with the swatch, so the controls background is left as
		// it is.
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	private void applyThemeColors(int accentColor)
	{
		// With -1 the accent comes from the toolbar theme's primary colour; without a toolbar
		// theme attribute the previous accent stays, starting at the field default.
		if (accentColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColor(this, toolbarTheme));
				this.accentColor = accentColor;
			}
		}
		else
		{
			this.accentColor = accentColor;
		}

		// The icon tint is the theme's secondary colour measured against the accent, or the accent
		// itself when there is no toolbar theme.
		iconColor = this.accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, toolbarTheme), this.accentColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView stopButton = (ImageView)findViewById(R.id.pause);
		if (stopButton != null)
		{
			stopButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.accentColor);
		}

		TextView trackTime = (TextView)findViewById(R.id.time_current);
		if (trackTime != null)
		{
			trackTime.setTextColor(this.accentColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(this.accentColor);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is updated even when the title view is missing, so later comparisons still
		// see the latest text.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void showRefreshAction()
	{
		// Without the menu item the request is remembered in refreshPending and replayed by
		// onCreateOptionsMenu.
		boolean pending;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		refreshPending = pending;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Builds the share text: a titled item gives the title plus artist, album and year in
	 * brackets, then the uri for remote items; an untitled item gives only its uri. For example
	 * title "Song", artist "Band", year "1999" gives "Song (Band, 1999)". The result is always
	 * wrapped in the listening_to string.
	 */
	private String listeningText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			if (item.title == null || item.title.length() <= 0)
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					text = item.uri;
				}

			}
			else
			{
				text = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
						{
							text += ", " + album;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						text += album;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}

				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.uri;
				}
			}
		}

		text = getString(R.string.listening_to, text);

		return text;
	}

	private boolean hasTelephony()
	{
		// A missing telephony service counts as having telephony; only PHONE_TYPE_NONE reports
		// none.
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager == null)
		{
			return true;
		}

		int type = manager.getPhoneType();
		if (type == TelephonyManager.PHONE_TYPE_NONE)
		{
			return false;
		}

		return true;
	}

	private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs Settings.System.canWrite; earlier versions
		// always pass.
		if (Build.VERSION.SDK_INT >= 23)
		{
			if (!Settings.System.canWrite(this))
			{
				return false;
			}
		}

		return true;
	}

	private void showWriteSettingsDialog(int requestCode, int trackIndex)
	{
		// Stores the request so onActivityResult can resume it; OK opens the system write settings
		// screen for this package, and any other button or a cancel drops the request.
		pendingRequestType = requestCode;
		pendingRingtoneTrack = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev62321.app247539"));
						startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
						break;
					}
					default:
					{
						pendingRequestType = -1;
						pendingRingtoneTrack = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingRingtoneTrack = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
				cancelListener);
	}

	private void requestRingtonePermission(final int requestCode, final int trackIndex)
	{
		// With storage permission already granted the sound is set at once and the request
		// cleared; otherwise a rationale dialog or a direct request follows, using the sound type
		// as the request code that onRequestPermissionsResult maps back.
		pendingRequestType = requestCode;
		pendingRingtoneTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED)
		{
			switch (requestCode)
			{
				case 1:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestType = -1;
			pendingRingtoneTrack = -1;
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is read from pendingRequestType when the button
								// is pressed, not from the parameter.
								ActivityCompat
										.requestPermissions(Audio28287.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
								break;
							}
							default:
							{
								pendingRequestType = -1;
								pendingRingtoneTrack = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingRingtoneTrack = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener,
						cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, that the playlist and a valid item exist,
	 * that the item is not a live stream, and that a ringtone has a phone radio; only then does
	 * SetRingtoneService get the item, its folder and the type.
	 */
	private void setRingtone(int trackIndex, int soundType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG)
				 .show();
			return;
		}

		AudioItem item = null;
		if (playlist != null)
		{
			item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					 .show();
				return;
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				 .show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG)
				 .show();
			return;
		}

		boolean telephony = hasTelephony();
		if (!telephony && soundType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
					.show();
			return;
		}

		Intent service = new Intent(this, SetRingtoneService.class);
		service.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_ITEM", item);
		service.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		service.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(service);
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value.
	 */
	private String getSoundTypeName(int type)
	{
		String stringValue = null;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				stringValue = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringValue = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				stringValue = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return stringValue;
	}

	void stopBlink()
	{
		// The blink is stopped only when the time view has been looked up; the view is then forced
		// visible so it cannot stay hidden.
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is shown always as an action with its icon, or removed entirely; the
		// refresh item stays only when refreshNeeded holds, and a waiting spinner is replayed.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry matching the stored modes: anything but SEQUENTIAL checks
		// shuffle on, and anything but ONE_TRACK or ALL_TRACKS checks repeat off.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				int id;
				switch (getShuffleMode())
				{
					case SEQUENTIAL:
					{
						id = R.id.shuffle_mode_off;
						break;
					}
					default:
					{
						id = R.id.shuffle_mode_on;
						break;
					}
				}
				MenuItem menuItem = subMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				int id = R.id.repeat_mode_off;

				switch (getRepeatMode())
				{
					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}
				MenuItem menuItem = subMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private boolean isNewHtml(String url)
	{
		// True for a non-null url that differs from lastHtml; it does not update lastHtml itself.
		return url != null && !url.equals(lastHtml);
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both OK and Cancel, so the listener must tell them apart by the
		// button value.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,
				listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();

	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		// Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
		// onSaveInstanceState; dialog 3 is the indeterminate progress shown while a lookup runs.
		switch (id)
		{
			case 2:
			{
				// Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;
			}
			case 3:
			{
				// Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the lookup and removes dialog 3,
						// so the next request creates it again.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	private void expandPlaylist()
	{
		// A seed playlist with the path, stored modes and class name id is placed in the manager's
		// holder, then EXPAND is sent with the four resource array ids, the file name and
		// save-after-expanding; the answer comes back as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio28287.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio28287_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio28287/playlist_247539_62321_28287";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio28287_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID", R.array.Audio28287_track_files);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio28287_track_titles);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio28287_track_descriptions);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio28287_track_types);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", Audio28287.PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	private void startPlaylistLoad(long maxAgeMillis)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
		// an expand.
		Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio28287.PlaylistManager.action.LOAD", null,
				this,
				Audio28287_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", Audio28287.PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 results)
	{
		// The lookup state is cleared on the calling thread, while all dialog work is posted to
		// the handler.
		pendingTrackItem = null;
		metadataTask = null;

		if (handler == null)
		{
			return;
		}

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);

				String artist = "";
				String album = "";
				String year = "";
				String shoutcast = "";

				// Empty results are detected by identity with TrackInfo2.empty(); then the title
				// is the item's own and the listener section stays empty.
				if (results == null || results == TrackInfo2.empty())
				{
					trackInfoTitle = item.title;
					shoutcast = "";
				}
				else
				{
					// A song title is placed under the item title with a blank line between, using
					// the platform line separator; for example "Station" and "Tune" give
					// "Station", an empty line, then "Tune".
					String newline = System.getProperty("line.separator");
					trackInfoTitle = results.getSongTitle().length() > 0 ?
							item.title + newline + newline + results.getSongTitle() :
							item.title;

					// A non-zero status counts as online; listener counts and bitrate follow on
					// separate lines.
					String status = getString(results.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline);

					shoutcast = status + newline;
					shoutcast += getString(R.string.metadata_current_listeners,
							results.currentListeners, results.uniqueListeners) + newline;
					shoutcast += getString(R.string.metadata_peak_listeners,
							results.peakListeners) + newline;
					shoutcast += getString(R.string.metadata_max_listeners,
							results.maxListeners) + newline;
					shoutcast += getString(R.string.metadata_bitrate,
							results.bitrate);

				}

				trackInfoShoutcast = shoutcast;
				// Artist, album and year are always empty here, so those sections stay hidden in
				// the dialog.
				trackInfoArtist = artist;
				trackInfoAlbum = album;
				trackInfoYear = year;
				trackInfoDescription = item.description;

				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(item.uri);
			}
		});
	}

	// The track info helpers (Audio28287$17 and $18) reach these: the finished lookup is dropped,
	// and a new track's info opens scrolled to the top.
	void clearTrackInfo()
	{
		pendingTrackItem = null;
		metadataTask = null;
	}

	void refreshTrackInfo()
	{
		// Reset so the next info dialog opens at the top of its description.
		trackInfoScrollY = 0;
	}
}
