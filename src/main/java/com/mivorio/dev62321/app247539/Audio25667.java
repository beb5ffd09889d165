/*
 * Runs a playlist screen that builds or loads a playlist, binds to a playback service and a cache
 * service, and shows their state in a transport bar, a seek bar and a track list. onStart binds
 * both services and registers four local broadcast receivers, and onStop saves, cancels, unbinds
 * and unregisters them again. The connection callbacks either give the service this screen's
 * playlist or adopt the service's matching instance. Load and expand results come back as
 * broadcasts from the playlist manager service; each replaces the playlist field and then resyncs
 * the service, the list and the cache flags. Context menu actions set ringtones after permission
 * checks, share text, open a track info dialog and drive downloads, while shuffle and repeat modes
 * persist in shared preferences and are read back on each use.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

public class Audio25667 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * The playlist this screen shows. A load or expand broadcast replaces it, and
	 * onServiceConnected swaps in the service's own instance when the two have matching content,
	 * so both then share one current index.
	 */
	private Playlist playlist ;
	/**
	 * True when the track arrays must be expanded by the playlist manager rather than built
	 * directly. It gates saving in onStop and reloading in onRestart, and it is kept across
	 * recreation in the saved state.
	 */
	private boolean playlistExpandable ;
	private static boolean enabled = true ;
	/**
	 * Shared by every instance of this screen; isParentReachable passes it this activity and the
	 * key "material".
	 */
	private static MivorioActivity.ActivityChecker checker = new MivorioActivity.ActivityChecker() ;

	@Override
	protected boolean isParentReachable()
	{
		return checker.isReachable(this, "material") ;
	}

	/**
	 * Context menu group ids. onContextItemSelected switches on the group and reads the track
	 * position back from the item id; the same switch also handles the numeric groups 11 to 19.
	 */
	private static final int
		ID_GROUP_RINGTONE = 1,
		ID_GROUP_NOTIFICATION = 2,
		ID_GROUP_ALARM = 3,
		ID_GROUP_SHARE = 4,
		ID_GROUP_TRACK_INFO = 6 ;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int PERMISSION_WRITE_SETTINGS = 50 ;
	/**
	 * Storage permission request codes. Each also picks the ringtone type in applyRingtoneRequest
	 * and onRequestPermissionsResult.
	 */
	private static final int
		SET_RINGTONE_REQUEST_CODE = 1,
		SET_NOTIFICATION_REQUEST_CODE = 2,
		SET_ALARM_REQUEST_CODE = 3 ;

	private int toolbarColor ;

	/**
	 * -1 means not yet resolved. onCreate fills it from AppColors, and the share fallback text
	 * passes it to AppColors.getAppName.
	 */
	int appColor = -1 ;

	/**
	 * The pending ringtone request: the request code and the track position. -1 means none. Every
	 * path that finishes, denies or cancels a request resets both values.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;

	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, compared
	 * against the no_track string, and restored after recreation.
	 */
	private String statusText ;

	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM ;
	private AudioService audioService ;
	private LocalBroadcastManager broadcastManager ;
	private PlaylistManagerReceiver playlistReceiver ;
	private AudioServiceReceiver audioReceiver ;
	private SetRingtoneReceiver ringtoneReceiver ;
	private AudioCacheServiceReceiver cacheReceiver ;
	private AudioCacheService cacheService ;
	/**
	 * True between the cache connection callback and onStop or a disconnect. onStart binds only
	 * while it is false.
	 */
	private boolean cacheBound ;
	private PlaylistLoadTask cacheBinding ;
	private CacheSyncTask cacheTask ;
	/**
	 * refreshPending means the expand spinner should start once the refresh menu item exists.
	 * refreshNeeded decides whether that menu item is kept at all. Both are saved across
	 * recreation.
	 */
	private boolean refreshPending, refreshNeeded ;
	/**
	 * An autoplay request that has not run yet. autoPlayTrack holds an explicit track (-1 for
	 * none) and takes priority over autoPlayPending, which means track 0. The service connection
	 * callback and updateList consume them.
	 */
	private boolean autoPlayPending ;
	private int autoPlayTrack = -1 ;
	private boolean configChanging ;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1 ;
	private Toast toast = null ;
	/**
	 * Tint colours for the controls. applyTheme replaces both; the shuffle and repeat indicators
	 * use the inactive colour when off.
	 */
	private int activeColor = 0xdfffffff ;
	private int inactiveColor = 0xdfffffff ;
	/**
	 * Together these stop double binding: onStart binds only when both are false, playTrack sets
	 * bindRequested before its own bind, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false ;
	private boolean bindRequested = false ;
	/**
	 * Feature switches that decide which context menu entries appear and whether the share action
	 * is shown in the toolbar.
	 */
	private boolean ringtoneEnabled = true ;
	private boolean notificationEnabled = true ;
	private boolean alarmEnabled = true ;
	private boolean shareEnabled = true ;
	private boolean shareMenuEnabled = true ;
	/**
	 * The visibility the blinker applies on its next tick.
	 */
	private boolean blinkOn = false ;
	/**
	 * Created with the activity on the main thread, so runnables posted from metadata callbacks
	 * run there and may touch dialogs.
	 */
	private final Handler handler = new Handler() ;
	/**
	 * Receives the playback service and reconciles playlists with it. It runs on every bind,
	 * including the bind started by playTrack.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder holds a reference to the service. If that reference yields null, the null
			// checks below skip all playlist work.
			audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get() ;
			serviceBound = true ;
			// Controls are refreshed before playlist reconciliation, so they reflect whatever the
			// service was already playing.
			refreshControls () ;
			if (audioService != null)
			{
				// Restores the blinking time display for a track that was already paused when the
				// screen rebinds.
				if (isCurrentPlaylistPlaying ())
				{
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start() ;
					}
				}
			}
			if ((playlist != null) && (audioService != null))
			{
				final Playlist svc_playlist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this screen's playlist but
				// does not start on its own.
				if ((svc_playlist == null) || (svc_playlist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else
				{
					// Same content: adopt the service's instance so its current index and player
					// state show here, and point the adapter at it.
					if (playlist.matches(svc_playlist))
					{
						playlist = svc_playlist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter () ;
						if (adapter != null)
							adapter.setPlaylist(playlist) ;
					}
				}
				// A pending autoplay runs once: an explicit track first, otherwise track 0, and
				// both flags are cleared so a later reconnect does not replay it.
				if (autoPlayTrack >= 0)
				{
					playTrack (autoPlayTrack) ;
					autoPlayTrack = -1 ;
					autoPlayPending = false ;
				}
				else if (autoPlayPending)
				{
					playTrack (0);
					autoPlayPending = false ;
				}
			}
			// Indicators are set from preferences, because the service playlist may have been
			// swapped in above.
			updateShuffleIndicator (getShuffleMode ()) ;
			updateRepeatIndicator (getRepeatMode ()) ;
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
		  // Only the flag is cleared; the audioService reference stays until onDestroy.
		  serviceBound = false ;
		}
	};

	/**
	 * Receives the cache service. It selects the shared cache file, merges a per-screen cache file
	 * into it, then reconciles flags with syncCache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get() ;
			cacheBound = true ;
			cacheService.selectCache ("audio_cache.dat") ;
			cacheService.mergeAndDeleteCache ("Audio25667_cache.dat") ;
			syncCache () ;
		}
		@Override
		public final void onServiceDisconnected (ComponentName name)
		{
			// Clears the binding task reference along with the flag, so a later onStart binds
			// again.
			cacheBound = false ;
			cacheBinding = null ;
		}
	};

	/**
	 * Looked up lazily by updatePlayPauseButtons and onCreate, because the controls come from an
	 * inflated ViewStub.
	 */
	private ImageButton
		playButton, pauseButton ;
	private SeekBar seekBar ;
	private View trackInfoView ;
	protected LinearLayoutManager layoutManager ;
	protected RecyclerView recyclerView ;
	private MenuItem refreshItem ;

	/**
	 * Each tick flips the current-time label between visible and invisible; stopBlink stops it and
	 * leaves the label visible.
	 */
	private Blinker blinker = new Blinker (new Runnable() {
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	}) ;

	/**
	 * Cached views. titleView is cleared in onStop and in playTrack so the next setTrackTitle
	 * looks it up again.
	 */
	private TextView
		currentTimeView, totalTimeView,
		titleView ;

	/**
	 * Builds the "listening to" text for sharing: the title, then a bracket holding whichever of
	 * album, artist and year are non-empty in that order, then the uri for remote items. An item
	 * without a title uses its uri instead, and a null item gives an empty body. Example: title
	 * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
	 */
	private final String describeTrack (AudioItem item)
	{
		String result = "" ;
		if (item != null)
		{
			String title = item.title ;
			if ((title != null) && (title.length () > 0))
			{
				String
					album = item.album,
					artist = item.artist,
					year = item.year ;
				boolean
					has_album = ((album != null) && (album.length () > 0)),
					has_artist = ((artist != null) && (artist.length () > 0)),
					has_year = ((year != null) && (year.length () > 0)) ;
				// The bracket is added only when at least one of the three parts is present, so
				// "Song" alone stays "Song".
				if (has_album || has_artist || has_year)
				{
					String album_artist = title + " (" ;
					if (has_album)
					{
						album_artist += album ;
						if (has_artist)
							album_artist += ", " + artist ;
						if (has_year)
							album_artist += ", " + year ;
					}
					else if (has_artist)
					{
						album_artist += artist ;
						if (has_year)
							album_artist += ", " + year ;
					}
					else if (has_year)
						album_artist += year ;
					album_artist += ")" ;
					title = album_artist ;
				}
				// Remote items also carry their uri, separated by one space from the title.
				if (item.isRemote ())
				{
					if (title.length () > 0)
						title += " " ;
					title += item.uri ;
				}
				result = title ;
			}
			else
			{
				// An untitled item with no uri leaves result empty.
				String url = item.uri ;
				if ((url != null) && (url.length () > 0))
					result = item.uri ;
			}
		}
		return getString (R.string.listening_to, result) ;
	}

	/**
	 * Carries out a ringtone, notification or alarm request for the track at position. Without
	 * storage permission it stores the request and asks for the permission, first through an
	 * explanation dialog if the platform says one should be shown; the answer arrives in
	 * onRequestPermissionsResult under the same request code. With permission it applies the
	 * request at once and clears the pending state.
	 */
	private void applyRingtoneRequest (int requestcode, final int position)
	{
		this.permissionRequestCode = requestcode;
		this.permissionRequestType = position;
		// The request is stored in fields first, because the dialog listener runs later and reads
		// permissionRequestCode from there.
		if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showPermissionDialog (getString (R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick (DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions (Audio25667.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							// The negative button shares this listener, so any button other than
							// OK drops the pending request.
							default:
								permissionRequestCode = -1;
								permissionRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel (DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionRequestType = -1;
					}
				}) ;
			else
				ActivityCompat.requestPermissions (Audio25667.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestcode);
		}
		else
		{
			// Maps the request code to a RingtoneManager type. An unknown code does nothing but
			// still clears the pending request.
			switch (requestcode)
			{
				case SET_RINGTONE_REQUEST_CODE:
					setAsRingtone (position, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_REQUEST_CODE:
					setAsRingtone (position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_REQUEST_CODE:
					setAsRingtone (position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionRequestType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxage milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver; NOT_LOADED triggers expandPlaylist.
	 */
	private final void loadPlaylist (long maxage)
	{
		Intent loadIntent = new Intent ("com.mivorio.dev62321.app247539.Audio25667.PlaylistManager.action.LOAD", null, this, Audio25667_PlaylistManager.class) ;
		loadIntent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25667_playlist.json") ;
		loadIntent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage) ;
		startService (loadIntent) ;
	}

	// Fills the track info fields from the item and its stream status.
	private void setTrackInfo (AudioItem item, TrackInfo2 info)
	{
		String shoutcast ;
		// The shared empty TrackInfo2 counts as no stream data, so only real results add the
		// listener and bitrate block. Example: song title "X" on item "Radio" gives "Radio", two
		// line separators, then "X".
		if ((info != null) && (info != TrackInfo2.empty ()))
		{
			String separator = System.getProperty ("line.separator") ;
			trackInfoTitle = (info.getSongTitle ().length () > 0)
				? item.title + separator + separator + info.getSongTitle () : item.title ;
			shoutcast = new StringBuilder ()
				.append (getString ((info.status != 0) ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append (separator)
				.append (getString (R.string.metadata_current_listeners,
					Integer.valueOf (info.currentListeners), Integer.valueOf (info.uniqueListeners))).append (separator)
				.append (getString (R.string.metadata_peak_listeners,
					Integer.valueOf (info.peakListeners))).append (separator)
				.append (getString (R.string.metadata_max_listeners,
					Integer.valueOf (info.maxListeners))).append (separator)
				.append (getString (R.string.metadata_bitrate,
					Integer.valueOf (info.bitrate))).toString () ;
		}
		else
		{
			trackInfoTitle = item.title ;
			shoutcast = "" ;
		}
		trackInfoShoutcast = shoutcast ;
		// Only stream data is filled here; artist, album and year are blanked, so onPrepareDialog
		// hides those sections.
		trackInfoArtist = "" ;
		trackInfoAlbum = "" ;
		trackInfoYear = "" ;
		trackInfoDescription = item.description ;
	}

	/**
	 * Completion point for every metadata task. It clears the task state at once, then on the main
	 * thread swaps the progress dialog for the track info dialog, filled by setTrackInfo with the
	 * scroll position reset to the top.
	 */
	void showTrackInfo (final AudioItem item, final TrackInfo2 info)
	{
		infoTask = null ;
		pendingInfoItem = null ;
		if (handler != null)
		{
			handler.post (new Runnable ()
			{
				@Override
				public final void run ()
				{
					removeDialog (GET_META_DATA_DIALOG) ;
					setTrackInfo (item, info) ;
					trackInfoScrollY = 0 ;
					showingTrackInfo = true ;
					showDialog (TRACK_INFO_DIALOG) ;
					differsFromLastHtml (item.uri) ;
				}
			}) ;
		}
	}

	/**
	 * Both buttons share listener l, which tells them apart through its which argument; dismissing
	 * with back goes to cancel.
	 */
	private void showPermissionDialog (String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cancel)
	{
		new android.support.v7.app.AlertDialog.Builder (this).setMessage(message).setPositiveButton(android.R.string.ok, l)
			.setNegativeButton(android.R.string.cancel, l).setOnCancelListener(cancel).create ().show () ;
	}

	/**
	 * Shows exactly one of play and pause. Playing counts only when the service holds this
	 * screen's playlist, so playback of another screen's playlist shows play here.
	 */
	private void updatePlayPauseButtons (boolean playing)
	{
		boolean is_playing = playing && isCurrentPlaylistPlaying () ;
		ImageButton button ;
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById (R.id.play) ;
		}
		button = playButton ;
		if (button != null)
			button.setVisibility (is_playing ? View.GONE : View.VISIBLE) ;
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById (R.id.pause) ;
		}
		button = pauseButton;
		if (button != null)
			button.setVisibility (is_playing ? View.VISIBLE : View.GONE) ;
	}

	/**
	 * True for any non-null value that differs from lastHtml; a null lastHtml makes every non-null
	 * value differ, and null input is never different.
	 */
	private boolean differsFromLastHtml (String html)
	{
		return (html != null) && !html.equals (lastHtml) ;
	}

	/**
	 * Opens the system page for this package's write-settings permission. The return lands in
	 * onActivityResult with PERMISSION_WRITE_SETTINGS, which resumes the stored request through
	 * applyRingtoneRequest if access was granted.
	 */
	private void requestWriteSettingsPermission (int requestcode, final int position)
	{
		permissionRequestCode = requestcode ;
		permissionRequestType = position ;
		showPermissionDialog (getString (R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick (DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData (Uri.parse ("package:com.mivorio.dev62321.app247539"));
						startActivityForResult (intent, PERMISSION_WRITE_SETTINGS);
						break ;
					default:
						permissionRequestCode = -1 ;
						permissionRequestType = -1 ;
						break ;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel (DialogInterface dialog)
			{
				permissionRequestCode = -1 ;
				permissionRequestType = -1 ;
			}
		}) ;
	}

	/**
	 * One Toast is reused, so quick toggles replace the text instead of queueing several toasts.
	 * Null or empty messages are ignored.
	 */
	private void showToast (String message)
	{
		if ((message != null) && (message.length () > 0))
		{
			if (toast == null)
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT) ;
			if (toast != null)
			{
				toast.setText (message) ;
				toast.show () ;
			}
		}
	}

	/**
	 * -1 means take the primary colour from the toolbar theme attribute; if the theme cannot be
	 * resolved, activeColor keeps its previous value. The inactive colour is the theme's secondary
	 * colour relative to the active one, or equals it without a theme. Transport buttons and times
	 * get the active tint, shuffle and repeat the inactive one.
	 */
	private void applyTheme (int color)
	{
		if (color == -1)
		{
			int themeid = ThemeUtils.resolveResourceId (this, R.attr.toolbar_theme) ;
			if (themeid != 0)
			{
				color = ThemeUtils.getPrimaryColor (ThemeUtils.getThemeColor (this, themeid)) ;
				activeColor = color ;
			}
		}
		else
			activeColor = color ;
		inactiveColor = activeColor ;
		{
			int theme_id = ThemeUtils.resolveResourceId (this, R.attr.toolbar_theme) ;
			if (theme_id != 0)
				inactiveColor = ThemeUtils.getSecondaryColor (ThemeUtils.getThemeColor (this, theme_id), activeColor) ;
		}
		final ImageView playview = (ImageView) findViewById (R.id.play) ;
		if (playview != null)
		{
			playview.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseview = (ImageView) findViewById (R.id.pause) ;
		if (pauseview != null)
		{
			pauseview.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleview = (TextView)findViewById (R.id.track_title);
		if (titleview != null)
			titleview.setTextColor (activeColor) ;
		TextView current = (TextView)findViewById (R.id.time_current);
		if (current != null)
			current.setTextColor (activeColor) ;
		ImageView pausefood = (ImageView)findViewById (R.id.prev) ;
		if (pausefood != null)
		{
			pausefood.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
		}
		pausefood = (ImageView)findViewById (R.id.next) ;
		if (pausefood != null)
		{
			pausefood.setColorFilter (activeColor, PorterDuff.Mode.SRC_IN);
		}
		pausefood = (ImageView)findViewById (R.id.indicator_shuffle) ;
		if (pausefood != null)
		{
			pausefood.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		pausefood = (ImageView)findViewById (R.id.indicator_repeat) ;
		if (pausefood != null)
		{
			pausefood.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalview = (TextView)findViewById (R.id.time_total);
		if (totalview != null)
			totalview.setTextColor (activeColor) ;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, that the device has a phone. Each failure
	 * shows its own toast. On success it hands the item, the playlist folder and the type to
	 * SetRingtoneService, which reports back by broadcast.
	 */
	private void setAsRingtone (int track, int file_type)
	{
		String state = android.os.Environment.getExternalStorageState () ;
		if (android.os.Environment.MEDIA_MOUNTED.equals (state))
		{
			Playlist play_list = playlist ;
			if (play_list != null)
			{
				AudioItem item = (!play_list.isValidIndex (track)) ? null : play_list.getItem (track) ;
				if (item != null)
				{
					if (item.type.isLiveStream ())
						Toast.makeText (Audio25667.this,
							getString (R.string.unable_to_set_live_stream, getRingtoneTypeName (file_type)),
							Toast.LENGTH_LONG).show () ;
					else
					{
						// Devices with PHONE_TYPE_NONE cannot take a ringtone but may still set
						// notification and alarm sounds.
						if (!hasPhone () && file_type == RingtoneManager.TYPE_RINGTONE)
							Toast.makeText (Audio25667.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show () ;
						else
						{
							Intent serviceIntent = new Intent (Audio25667.this, SetRingtoneService.class) ;
							serviceIntent.putExtra ("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_ITEM", item) ;
							serviceIntent.putExtra ("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_FOLDER", play_list.folder) ;
							serviceIntent.putExtra ("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_TYPE", file_type) ;
							startService (serviceIntent) ;
						}
					}
				}
				else
					Toast.makeText (Audio25667.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show () ;
			}
			else
				Toast.makeText (Audio25667.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show () ;
		}
		else
			Toast.makeText (Audio25667.this,
				getString (R.string.unable_to_set_no_external_storage, getRingtoneTypeName (file_type)), Toast.LENGTH_LONG).show () ;
	}

	// True if the cached file for this path exists on disk.
	private boolean isResolvedPathValid (String path)
	{
		// A missing cache service or an empty path counts as invalid without touching the disk.
		return (cacheService != null) && (path != null) && (path.length () > 0)
			&& new File (cacheService.getItemPath (path)).exists () ;
	}

	/**
	 * Reconciles the cache service's records for every playlist item with the files on disk and
	 * with live playback, on a background thread. It reads the activity's fields directly, returns
	 * whether any record changed, and onPostExecute repaints the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio25667 activity ;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist current_playlist = activity.playlist ;
			boolean updated = false ;
			// Both are required. With no cache service the task does nothing and reports no
			// change.
			if ((current_playlist != null) && (activity.cacheService != null))
			{
				boolean cachingenabled = CachePolicy.isCachingEnabled() ;
				boolean autocache = CachePolicy.isAutoDownloadEnabled() ;

				// With a connected service the loop also records play, stream and pause states.
				// Without one it only reconciles the file flags (the branch below).
				if (activity.audioService != null)
				{
					// active means the service holds this playlist. Otherwise current is the empty
					// item, so no row is treated as the playing one.
					boolean active = activity.playlist.matches(activity.audioService.getPlaylist()) ;
					AudioItem current = (active) ? activity.audioService.getCurrentItem() : AudioItem.empty() ;
					int item_count = activity.playlist.size() ;
					for (int i = 0; i < item_count; ++i)
					{
						if (isCancelled())
							break ;
						AudioItem item = activity.playlist.getItem(i) ;
						if (item != null)
						{
							String itemid = item.uri ;
							boolean current_item = item.matches(current) ;
							// Only items the cache lists as downloaded get their cached flag and
							// state checked.
							if (activity.cacheService.isItemDownloaded(itemid))
							{
								CacheItem cache_item = activity.cacheService.getCacheItem(itemid) ;
								// A cached item loses its flag when caching is turned off or its
								// file no longer exists.
								if (cache_item.cached)
								{
									final boolean keepFile = cachingenabled &&
										activity.isResolvedPathValid(itemid);
									if (!keepFile)
									{
										activity.cacheService.setItemFlag(itemid, false);
										updated = true;
									}
								}
								else if (cache_item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachingenabled && activity.isResolvedPathValid(itemid))
										activity.cacheService.setItemFlag(itemid, true);
									else
									{
										activity.cacheService.setItemStatus(itemid, CacheItem.CacheState.NONE);
									}
									updated = true ;
								}
								final CacheItem.CacheState cacheState = cache_item.state ;
								// With auto download on, queued items start downloading, but only
								// if cacheable and not live streams.
								if (autocache && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.cacheService.download (item.uri) ;
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
									&& (!active || !current_item))
								{
									activity.cacheService.setItemStatus(itemid, CacheItem.CacheState.STOPPED);
									updated = true ;
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves it
							// unchanged.
							if (active && current_item)
							{
								if (activity.audioService.isPlaying())
								{
									activity.cacheService.setItemStatus(itemid, (activity.audioService.isStreaming())
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									updated = true ;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(itemid, CacheItem.CacheState.PAUSED);
									updated = true ;
								}
							}
						}
					}
				}
				else
				{
					int item_count = activity.playlist.size() ;
					for (int i = 0; i < item_count; ++i)
					{
						if (isCancelled())
							break ;
						AudioItem item = activity.playlist.getItem(i) ;
						if (item != null)
						{
							String itemid = item.uri ;
							if (activity.cacheService.isItemDownloaded(itemid))
							{
								CacheItem cache_item = activity.cacheService.getCacheItem(itemid) ;
								if (cache_item.cached)
								{
									boolean keepFile = cachingenabled &&
										activity.isResolvedPathValid(itemid);
									if (!keepFile)
									{
										activity.cacheService.setItemFlag(itemid, false);
										updated = true;
									}
								}
								else if (cache_item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachingenabled && activity.isResolvedPathValid(itemid))
										activity.cacheService.setItemFlag(itemid, true);
									else
									{
										activity.cacheService.setItemStatus(itemid, CacheItem.CacheState.NONE);
									}
									updated = true ;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cache_service = activity.cacheService ;
			}
			// Read by onPostExecute to decide whether the list needs repainting.
			return new Boolean (updated) ;
		}
		@Override
		protected final void onCancelled ()
		{
		}
		@Override
		protected final void onPostExecute (Object result)
		{
			Boolean updated = (Boolean)result ;
			// Cancelled tasks, including those cancelled in onStop, skip the repaint.
			if (!isCancelled () && updated.booleanValue () && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter () ;
				if (adapter != null)
					adapter.notifyDataSetChanged () ;
			}
		}
	}

	// The cache's flags follow the files on disk once the screen holds both its playlist and its
	// cache service.
	private void syncCache ()
	{
		// The field holds only the latest task, which is the one onStop cancels.
		if ((playlist != null) && (cacheService != null))
		{
			cacheTask = new CacheSyncTask () ;
			cacheTask.activity = this ;
			cacheTask.execute () ;
		}
	}

	/**
	 * Gives "audio_event": the prefix plus "_event", lower-cased.
	 */
	private static String eventKey ()
	{
		String prefix = "Audio" ;
		String event = prefix + "_event" ;
		return event.toLowerCase () ;
	}

	/**
	 * Label for a RingtoneManager type, used in toast messages. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName (int type)
	{
		int id ;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone ;
				break ;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound ;
				break ;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound ;
				break ;
			default:
				throw new IllegalArgumentException ("Invalid type: " + type) ;
		}
		return getString (id) ;
	}

	/**
	 * statusText is set even when the view is missing, so the title can be restored after
	 * recreation.
	 */
	private void setTrackTitle (String title)
	{
		statusText = title ;
		if (titleView == null)
			titleView = (TextView)findViewById (R.id.track_title) ;
		if (titleView != null)
			titleView.setText (title) ;
	}

	private void setCurrentTime (String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById (R.id.time_current) ;
		if (currentTimeView != null)
			currentTimeView.setText (time) ;
	}

	private void setTotalTime (String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById (R.id.time_total) ;
		if (totalTimeView != null)
			totalTimeView.setText (time) ;
	}

	/**
	 * Sets the playlist's current index, then plays only if the adapter has an item at position
	 * and the service is connected. It hands over the playlist and sends a play intent with the
	 * index. When not yet bound it also binds and returns early, and the connection callback
	 * refreshes the controls instead.
	 */
	private void playTrack (int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex (position) ;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter () ;
		if (((adapter != null) ? (AudioItem) adapter.getItem (position) : null) != null && (audioService != null))
		{
			audioService.setPlaylist (playlist) ;
			audioService.startIndex = 0 ;
			audioService.setAutoStart (false) ;
			Intent playIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ()) ;
			playIntent.putExtra ("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", position) ;
			startService (playIntent) ;
			// Forces the next setTrackTitle to look the view up again.
			titleView = null ;
			if (!serviceBound)
			{
				bindRequested = true ;
				bindService (playIntent, playbackConnection, Context.BIND_AUTO_CREATE) ;
				return ;
			}
			refreshControls () ;
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the active tint. SEQUENTIAL and any other order
	 * reset the icon and use the inactive tint.
	 */
	private void updateShuffleIndicator (Playlist.PlaybackOrder order)
	{
		ImageButton button = (ImageButton)findViewById (R.id.indicator_shuffle) ;
		if (button != null)
		{
			int color ;
			switch (order)
			{
				case SEQUENTIAL:
					button.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp)) ;
					color = inactiveColor ;
					break ;
				case SHUFFLE:
					color = activeColor ;
					break ;
				default:
					button.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp)) ;
					button.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN) ;
					return ;
			}
			button.setColorFilter (color, PorterDuff.Mode.SRC_IN) ;
		}
	}

	/**
	 * Applies the order to this screen's playlist and to the service's playlist, then the
	 * indicator, preferences and an optional toast. The service copy is reshuffled only when its
	 * order differs from this playlist's, or when there is no local playlist to compare. Menu
	 * callers pass a null message, so no toast.
	 */
	private void setShuffleMode (Playlist.PlaybackOrder order, String message)
	{
		if (playlist != null)
		{
			playlist.playbackOrder = order ;
			if (order == Playlist.PlaybackOrder.SHUFFLE)
				playlist.shuffle () ;
		}
		Playlist svc_playlist = (audioService != null) ? audioService.getPlaylist () : null ;
		if (svc_playlist != null)
		{
			svc_playlist.playbackOrder = order ;
			if ((order == Playlist.PlaybackOrder.SHUFFLE) && ((playlist != null) ? !svc_playlist.hasSameOrder (playlist) : true))
				svc_playlist.shuffle () ;
		}
		updateShuffleIndicator (order) ;
		SharedPreferences prefs = getActivityPrefs () ;
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit () ;
			if (editor != null)
			{
				// Stored by enum name, which getShuffleMode reads back through valueOf.
				editor.putString ("PLAYLIST_MODE", order.name ()) ;
				editor.commit () ;
			}
		}
		if ((message != null) && (message.length () > 0))
			showToast (message) ;
	}

	/**
	 * OFF shows the repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
	 * active tint, and ALL_TRACKS the repeat icon with the active tint. Any other value falls back
	 * to the OFF look and returns early.
	 */
	private void updateRepeatIndicator (Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById (R.id.indicator_repeat) ;
		if (view != null)
		{
			int color ;
			switch (mode)
			{
				case OFF:
					view.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp)) ;
					color = inactiveColor ;
					break ;
				case ONE_TRACK:
					view.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_one_black_24dp)) ;
					color = activeColor ;
					break ;
				case ALL_TRACKS:
					view.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp)) ;
					view.setColorFilter (ThemeUtils.resolveColor (this, R.attr.colorPrimary)) ;
					color = activeColor ;
					break ;
				default:
					view.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp)) ;
					view.setColorFilter (inactiveColor, PorterDuff.Mode.SRC_IN) ;
					return ;
			}
			view.setColorFilter (color, PorterDuff.Mode.SRC_IN) ;
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator, stores it as
	 * REPEAT_MODE and shows the optional message.
	 */
	private void setRepeatMode (Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode (mode) ;
		if (playlist != null)
			playlist.repeatMode = mode ;
		updateRepeatIndicator (mode) ;
		SharedPreferences prefs = getActivityPrefs () ;
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit () ;
			if (editor != null)
			{
				editor.putString ("REPEAT_MODE", mode.name ()) ;
				editor.commit () ;
			}
		}
		if ((message != null) && (message.length () > 0))
			showToast (message) ;
	}

	// Hands the loaded playlist to the service, keeping its current track when it is the same playlist.
	private void syncServicePlaylist (Playlist loaded)
	{
		// With no service playlist the loaded one is simply handed over. If the service holds a
		// different object with other content, the method returns and the service keeps its own
		// playlist.
		if ((audioService != null) && (loaded != null))
		{
			Playlist svcPlaylist = audioService.getPlaylist () ;
			if (svcPlaylist != null)
			{
				Playlist.prepare () ;
				if (!svcPlaylist.isSameObject (playlist))
				{
					if (!svcPlaylist.matches (loaded))
						return ;
					// The service's own index is trusted only if it points at the service's
					// current item. Otherwise the current item is searched in the loaded list,
					// first as an item and then by uri.
					int index = svcPlaylist.getCurrentIndex () ;
					if ((index == -1) || !AudioItem.areSame (svcPlaylist.getItem (index), audioService.getCurrentItem ()))
					{
						AudioItem current_item = audioService.getCurrentItem () ;
						if (current_item != null)
						{
							index = loaded.indexOf (current_item) ;
							if (index == -1)
								index = loaded.indexOf (current_item.uri) ;
						}
						else
							index = -1 ;
					}
					// A -1 result leaves the loaded playlist's own index unchanged.
					if (loaded.isValidIndex (index))
						loaded.setCurrentIndex (index) ;
				}
				// The player state is copied so rows can show paused or playing correctly.
				loaded.playerState = audioService.getState () ;
			}
			audioService.setPlaylist (loaded) ;
			audioService.startIndex = 0 ;
		}
	}

	/**
	 * Publishes a fresh expander playlist to the manager through its static setter, then asks the
	 * manager service to rebuild the playlist from the resource arrays and save it as JSON.
	 * Completion arrives as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and either one stops
	 * the spinner started here.
	 */
	private void expandPlaylist ()
	{
		Intent expand_intent = new Intent ("com.mivorio.dev62321.app247539.Audio25667.PlaylistManager.action.EXPAND", null,
			getApplicationContext (), Audio25667_PlaylistManager.class) ;
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this) ;
		expander.path = "Audio25667/playlist_247539_62321_25667";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playbackOrder = getShuffleMode ();
		expander.repeatMode = getRepeatMode ();
		expander.id = getClass ().getName () ;
		Audio25667_PlaylistManager.setCurrentPlaylist (expander.build()) ;
		expand_intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25667_track_files);
		expand_intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25667_track_titles);
		expand_intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25667_track_descriptions);
		expand_intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25667_track_types) ;
		expand_intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25667_playlist.json") ;
		expand_intent.putExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true) ;
		startService (expand_intent) ;
		startRefreshProgress () ;
	}

	/**
	 * Creates the adapter the first time and later just points it at the current playlist. It
	 * restores the scroll position saved by savePlaybackPosition, then serves a pending autoplay
	 * once the service is connected. Without a service the request stays pending for the
	 * connection callback.
	 */
	private void updateList()
	{
		RecyclerView recycler = recyclerView ;
		if (recycler == null)
			return ;
		RecyclerView.Adapter adapter = recycler.getAdapter () ;
		if (adapter == null)
		{
			recycler.setAdapter (new PlaylistAdapter (this, this, this, playlist, R.layout.audio_list_row_audio25667));
		}
		else
		{
			PlaylistAdapter playlist_adapter = (PlaylistAdapter)recycler.getAdapter () ;
			if (playlist_adapter != null)
			{
				playlist_adapter.setPlaylist(playlist) ;
			}
		}
		SharedPreferences prefs = getPreferences (MODE_PRIVATE) ;
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition (listIndex) ;
		}
		if (playlist != null)
		{
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					final Playlist svc_playlist = audioService.getPlaylist();
					final boolean same_playlist = playlist.matches(svc_playlist);
					// Playback starts only if the service is stopped, or paused on another
					// playlist. Paused on this playlist means nothing is started, yet the request
					// is still cleared.
					if (audioService.isStopped() || (audioService.isPaused() && !same_playlist))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					final Playlist svc_playlist = audioService.getPlaylist();
					final boolean same_playlist = playlist.matches(svc_playlist);
					if (audioService.isStopped() || (audioService.isPaused() && !same_playlist))
						playTrack(0);
				} else
					return;
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Named preferences file for shuffle and repeat modes, separate from the getPreferences file
	 * that holds the list position.
	 */
	private SharedPreferences getActivityPrefs ()
	{
		return getSharedPreferences ("com.mivorio.dev62321.app247539.AudioActivity", MODE_PRIVATE) ;
	}

	/**
	 * Reads REPEAT_MODE with a default of OFF; an unknown stored name makes valueOf throw. The
	 * fallback chain below runs only when no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode ()
	{
		Playlist.RepeatMode mode = null ;
		SharedPreferences pref = getActivityPrefs () ;
		if (pref != null)
			mode = Playlist.RepeatMode.valueOf (pref.getString ("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name())) ;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode ;
			else if (audioService != null)
				mode = audioService.getRepeatMode() ;
			else
				mode = Playlist.RepeatMode.OFF ;
		}
		return mode ;
	}

	/**
	 * Same scheme as getRepeatMode, for PLAYLIST_MODE with a default of SEQUENTIAL.
	 */
	private Playlist.PlaybackOrder getShuffleMode()
	{
		Playlist.PlaybackOrder order = null ;
		SharedPreferences pref = getActivityPrefs () ;
		if (pref != null)
			order = Playlist.PlaybackOrder.valueOf (pref.getString ("PLAYLIST_MODE",
				Playlist.PlaybackOrder.SEQUENTIAL.name())) ;
		if (order == null) {
			if (playlist != null)
				order = playlist.playbackOrder;
			else if (audioService != null)
				order = audioService.getPlaybackOrder() ;
			else
				order = Playlist.PlaybackOrder.SEQUENTIAL ;
		}
		return order ;
	}

	/**
	 * Saves the first fully visible row (0 when none), and the player state and current index when
	 * a playlist exists. It runs in onPause and before a refresh; updateList reads back listIndex.
	 */
	private void savePlaybackPosition ()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition() ;
			if (position == RecyclerView.NO_POSITION)
				position = 0 ;
			final SharedPreferences prefs = getPreferences (MODE_PRIVATE) ;
			if (prefs != null)
			{
				SharedPreferences.Editor prefs_editor = prefs.edit() ;
				if (prefs_editor != null)
				{
					prefs_editor.putInt("listIndex", position);
					if (playlist != null) {
						prefs_editor.putString("playerState", playlist.playerState.name());
						prefs_editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefs_editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist matching this one, whether or not it is actually
	 * playing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below API 23 the permission needs no runtime grant, so the result is always true there.
	 */
	private boolean canWriteSettings ()
	{
		boolean canset = true ;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canset = Settings.System.canWrite (this);
		}
		return canset ;
	}

	/**
	 * A device with no TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE means
	 * no phone.
	 */
	private boolean hasPhone ()
	{
		boolean phone = true ;
		TelephonyManager manager = (TelephonyManager)getSystemService (TELEPHONY_SERVICE) ;
		if (manager != null)
		{
			if (manager.getPhoneType () == TelephonyManager.PHONE_TYPE_NONE)
				phone = false ;
		}
		return phone ;
	}

	/**
	 * Before the options menu exists there is no item to expand, so the request is remembered and
	 * onCreateOptionsMenu starts it.
	 */
	private void startRefreshProgress ()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView (refreshItem) ;
			refreshPending = false ;
		}
		else
			refreshPending = true ;
	}

	private void stopRefreshProgress ()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView (refreshItem) ;
		refreshPending = false ;
	}

	/**
	 * Looks up the seek bar again on each call, since onStop clears it. With the service holding
	 * this playlist it enables seeking and copies duration, position, title and button state.
	 * Otherwise it resets every control to the no-track state and repaints the list.
	 */
	private void refreshControls ()
	{
		seekBar = (SeekBar)findViewById (R.id.seekbar) ;
		if (seekBar != null)
		{
			if ((audioService != null) && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown or the
					// placeholder is showing, so an error message set earlier stays.
					if ((titleView == null) || (statusText == null) || statusText.equals (getString (R.string.no_track)))
						setTrackTitle (audioService.getNowPlayingText ()) ;
					final int restorePos = audioService.getCurrentPosition() ;
					// -1 means the service has no position yet; the bar shows 0 and "0:00".
					if (restorePos != -1)
					{
						seekBar.setProgress (restorePos) ;
						setCurrentTime (TimeFormatter.format (restorePos)) ;
					}
					else
					{
						seekBar.setProgress (0) ;
						setCurrentTime ("0:00") ;
					}
					int duration = audioService.getDuration() ;
					setTotalTime ((duration != -1) ? TimeFormatter.format (duration) : "0:00");
					// Starts the once-a-second progress loop, which stops itself when playback
					// stops.
					if (audioService.isPlaying())
						seekBar.postDelayed (progressUpdater, 1000) ;
				}
				else
					seekBar.setProgress(0) ;
				// A new listener is installed on each refresh. User drags seek the service only
				// while it holds this playlist, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
					@Override
					public void onStartTrackingTouch (SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch (SeekBar seekBar) {}
					@Override
					public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime (TimeFormatter.format (progress)) ;
						}
					}
				}) ;
				updatePlayPauseButtons (audioService.isPlaying()) ;
			}
			else
			{
				seekBar.setEnabled(false) ;
				seekBar.setProgress (0) ;
				updatePlayPauseButtons(false) ;
				setCurrentTime ("0:00") ;
				setTotalTime ("0:00") ;
				setTrackTitle (getString (R.string.no_track)) ;
				stopBlink() ;
				RecyclerView.Adapter adapter = recyclerView.getAdapter () ;
				if (adapter != null)
				{
					adapter.notifyDataSetChanged () ;
				}
			}
		}
	}
	/**
	 * Copies the service position to the bar and label, then posts itself again after 1000 ms
	 * while the service is playing. A paused or stopped service ends the loop until
	 * refreshControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run ()
		{
			if (audioService == null)
				return ;
			SeekBar seekBar = Audio25667.this.seekBar ;
			if (seekBar != null) {
				final int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress (pos) ;
					setCurrentTime ("0:00") ;
				}
				if (audioService.isPlaying())
					seekBar.postDelayed (progressUpdater, 1000);
			}
		}
	};

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE intent, and
	 * the service writes it to the same JSON file that loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		Intent saveIntent =
			new Intent("com.mivorio.dev62321.app247539.Audio25667.PlaylistManager.action.SAVE", null, this, Audio25667_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25667_playlist.json");
		Audio25667_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Does nothing until the time view has been looked up, so the blinker may keep running until
	 * then.
	 */
	private void stopBlink()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		eventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses the track position as its item id, which onContextItemSelected reads back.
	 * The ringtone entry appears only on devices with a phone, and cache entries come from
	 * PlaylistAdapter.addCacheItems.
	 */
	@Override
	public final void onCreateItemContextMenu (ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex (position))
			{
				final AudioItem item = playlist.getItem (position) ;
				if (item != null)
				{
					menu.setHeaderTitle (item.title) ;
					menu.add (ID_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info) ;
				}
				else
					menu.setHeaderTitle (R.string.audio_context_menu_title) ;
				if (ringtoneEnabled && hasPhone ())
					menu.add (ID_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone) ;
				if (notificationEnabled)
					menu.add (ID_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound) ;
				if (alarmEnabled)
					menu.add (ID_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound) ;
				if (shareEnabled)
					menu.add (ID_GROUP_SHARE, position, 0, R.string.audio_context_menu_share) ;
				PlaylistAdapter.addCacheItems (menu, position, playlist.getItem (position), cacheService) ;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics ()
	{
		return getString (R.string.Audio25667_activity_title) ;
	}

	@Override
	protected String getActivityTypeForAnalytics ()
	{
		return "Audio" ;
	}

	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return false ;
	}

	@Override
	public String[] getParentClassNamesArray ()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity ()
	{
		return false ;
	}

	@Override
	protected boolean isToolbarEnabled ()
	{
		return true ;
	}

	/**
	 * Back from the write-settings screen: if access is now granted, the stored request resumes
	 * and may still ask for storage permission; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case PERMISSION_WRITE_SETTINGS:
				if (canWriteSettings ())
				{
					if ((permissionRequestCode != -1) && (permissionRequestType != -1))
						applyRingtoneRequest (permissionRequestCode, permissionRequestType) ;
				}
				else
				{
					permissionRequestCode = -1 ;
					permissionRequestType = -1 ;
				}
				break ;
		}
		super.onActivityResult (requestCode, resultCode, data) ;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport bar. Play hands the playlist to the service with the current index.
	 * Prev and next go through the service when it holds this playlist, otherwise they move the
	 * local index and repaint. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
	 * OFF again.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			final int viewid = v.getId();
			if (viewid == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the service is told to start at track 0.
					playIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
					startService (playIntent);
					eventKey () ;
					getActivityTitleForAnalytics () ;
				}
			}
			else if (viewid == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService (pauseIntent);
				}
			}
			else if (viewid == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService (stopIntent);
				}
			}
			else if (viewid == R.id.prev)
			{
				// Not playing this playlist: the selection moves locally and no playback starts.
				if (isCurrentPlaylistPlaying())
				{
					Intent skipIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService (skipIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter () ;
					if (adapter != null)
					{
						adapter.notifyDataSetChanged () ;
					}
				}
				else
					Toast.makeText (Audio25667.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show () ;
			}
			else if (viewid == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService (nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter () ;
					if (adapter != null)
					{
						adapter.notifyDataSetChanged () ;
					}
				}
				else
					Toast.makeText (Audio25667.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show () ;
			}
			else if (viewid == R.id.indicator_shuffle)
			{
				Playlist.PlaybackOrder mode = getShuffleMode ();
				if (mode == Playlist.PlaybackOrder.SEQUENTIAL)
					setShuffleMode (Playlist.PlaybackOrder.SHUFFLE, getString (R.string.audio_shuffle_is_on));
				else
					setShuffleMode (Playlist.PlaybackOrder.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
			}
			else if (viewid == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode ();
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The group picks the action and the item id is the track position; an id of -1 goes to super.
	 * Ringtone groups first check write-settings access. A group that matches but cannot act falls
	 * through to break and is still reported as handled.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		final int
			groupid = item.getGroupId (),
			itemid = item.getItemId () ;
		if (itemid != -1)
		{
			Intent intent ;
			RecyclerView.Adapter adapter ;
			switch (groupid)
			{
				case ID_GROUP_RINGTONE:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							applyRingtoneRequest(SET_RINGTONE_REQUEST_CODE, itemid);
						else
							requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, itemid);
						return true;
					}
					break;
				case ID_GROUP_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
							applyRingtoneRequest(SET_ALARM_REQUEST_CODE, itemid);
						else
							requestWriteSettingsPermission(SET_ALARM_REQUEST_CODE, itemid);
						return true;
					}
					break;
				case ID_GROUP_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
							applyRingtoneRequest(SET_NOTIFICATION_REQUEST_CODE, itemid);
						else
							requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST_CODE, itemid);
						return true;
					}
					break;
				case ID_GROUP_SHARE:
					if (shareEnabled)
					{
						intent = null;
						// Missing playlist or item shows a toast, and intent stays null, so
						// nothing is started.
						if (playlist != null)
						{
							final AudioItem item_0 = playlist.getItem (itemid) ;
							if (item_0 != null) {
								String text = describeTrack(item_0);
								if (text.length () == 0)
									text = getString(R.string.listening_to, AppColors.getAppName(this, appColor));
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", text);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					break;
				// Stores the item and shows the progress dialog; onPrepareDialog then starts the
				// metadata task that fits the item.
				case ID_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem info_item = playlist.getItem (itemid) ;
						if (info_item != null)
						{
							info_item.type.isLiveStream () ;
							pendingInfoItem = info_item ;
							showDialog (GET_META_DATA_DIALOG) ; // calls onCreateDialog and starts task
						}
					}
					return true ;
				// Download then play. A pending play intent carries the index, playlist id,
				// manager prefix, title and a pending load intent so the service can reload this
				// playlist. The cache service fires it after the download, reached directly when
				// bound or by a DOWNLOAD intent with autoplay extras. Separate IdGenerator request
				// codes keep the two pending intents distinct.
				case 11: // download, then play
					if (playlist != null)
					{
						AudioItem track_0 = playlist.getItem (itemid) ;
						if ((track_0 != null) && track_0.isCacheable () && !track_0.type.isLiveStream ())
						{
							int request_code = IdGenerator.next () ;
							Playlist play_list = playlist ;
							String title = track_0.title ;
							Intent play_intent = new Intent ("com.mivorio.dev62321.app247539.audio.action.PLAY", null,
								Audio25667.this, AudioService.class) ;
							play_intent.putExtra ("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", itemid) ;
							play_intent.putExtra ("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0) ;
							if (play_list != null)
								play_intent.putExtra ("com.mivorio.dev62321.app247539.extra.PLAYLIST_ID", play_list.id) ;
							play_intent.putExtra ("com.mivorio.dev62321.app247539.extra.PLAYLIST_MANAGER_PREFIX", Audio25667_PlaylistManager.getActionPrefix ()) ;
							if ((title != null) && !title.isEmpty ())
								play_intent.putExtra ("com.mivorio.dev62321.app247539.extra.TITLE", title) ;
							Intent load_intent = Audio25667_PlaylistManager.createLoadIntent (this, "Audio25667_playlist.json") ;
							play_intent.putExtra ("com.mivorio.dev62321.app247539.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService (this, IdGenerator.next (), load_intent, 0)) ;
							PendingIntent pending_play_intent = PendingIntent.getService (this, request_code,
								play_intent, 0) ;
							if (pending_play_intent != null)
							{
								if (cacheService != null)
								{
									cacheService.startDownload (track_0.uri,
										false,
										true,
										pending_play_intent);
								}
								else
								{
									Intent serviceIntent = new Intent (
										"com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									serviceIntent.putExtra(
										"com.mivorio.dev62321.app247539.extra.FROM_URI",
										track_0.uri);
									serviceIntent.putExtra(
										"com.mivorio.dev62321.app247539.extra.AUTOPLAY",
										true);
									serviceIntent.putExtra(
										"com.mivorio.dev62321.app247539.extra.AUTOPLAY_INTENT",
										pending_play_intent);
									startService(serviceIntent);
								}
								eventKey () ;
								getActivityTitleForAnalytics () ;
								return true ;
							}
							Toast.makeText (this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show () ;
							return true ;
						}
					}
					break ;
				// Plain download with autoplay off, through the bound cache service or a DOWNLOAD
				// intent.
				case 12: // download
					if (playlist != null)
					{
						AudioItem track_01 = playlist.getItem (itemid) ;
						if ((track_01 != null) && track_01.isCacheable() && !track_01.type.isLiveStream ())
						{
							if (cacheService != null)
							{
								cacheService.download(track_01.uri);
								return true ;
							}
							intent = new Intent ("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD",
									null, getApplicationContext (), AudioCacheService.class) ;
							intent.putExtra ("com.mivorio.dev62321.app247539.extra.FROM_URI", track_01.uri) ;
							intent.putExtra ("com.mivorio.dev62321.app247539.extra.AUTOPLAY", false) ;
							startService (intent) ;
							return true ;
						}
					}
					break ;
				case 13: // cancel download
					// Cancelling needs the bound cache service; without it the choice falls
					// through as handled.
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem track_02 = playlist.getItem (itemid) ;
						if (track_02 != null)
						{
							cacheService.cancelDownload (track_02.uri) ;
							return true ;
						}
					}
					break ;
				case 14:
				case 15: // play
					playTrack (itemid) ;
					eventKey () ;
					getActivityTitleForAnalytics () ;
					return true ;
				case 16: // pause
					// Pause and stop act only on the service's current track of this same
					// playlist.
					if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemid))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				case 17: // stop
					if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemid))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					break;
				case 18: // reset progress
					// On the current track it also seeks to 0. For other tracks only the stored
					// progress is reset, and that needs the cache service; either way the list is
					// repainted.
					if ((audioService != null) && (playlist != null))
					{
						boolean reset = false ;
						if (playlist.matches (audioService.getPlaylist ()) && playlist.isCurrentIndex (itemid))
						{
							audioService.startIndex = 0 ;
							audioService.setAutoStart (false) ;
							audioService.seekTo (0) ;
							if (cacheService != null)
								cacheService.setItemProgress (playlist.getItemUri (itemid), 0) ;
							reset = true ;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getItemUri(itemid), 0);
								reset = true ;
							}
						}
						if (reset)
						{
							adapter = recyclerView.getAdapter () ;
							if (adapter != null)
							{
								adapter.notifyDataSetChanged () ;
								return true ;
							}
						}
					}
					break ;
				// Deletes the cached file, through the bound service or a DELETE intent.
				case 19: // delete cached file
					if (playlist != null)
					{
						AudioItem item_00 = playlist.getItem (itemid) ;
						if (item_00 != null) {
							if (cacheService != null)
							{
								cacheService.deleteCached(item_00.uri);
								return true ;
							}
							intent = new Intent ("com.mivorio.dev62321.app247539.AudioCache.action.DELETE",
								null, getApplicationContext (), AudioCacheService.class);
							intent.putExtra ("com.mivorio.dev62321.app247539.extra.FROM_URI", item_00.uri);
							startService (intent);
							return true ;
						}
					}
					break ;
				default:
					return super.onContextItemSelected (item);
			}
			return true;
		}
		else
			return super.onContextItemSelected (item);
	}

	/**
	 * Sets up the controls stub, listeners and list, restores dialog and refresh state, and reads
	 * an AutoPlayTrack extra. It then picks the playlist source: while the manager is busy it
	 * waits for its broadcast; a non-expandable playlist is built at once from resource arrays;
	 * otherwise the saved JSON is loaded and the refresh action shown.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState) ;
		broadcastManager = LocalBroadcastManager.getInstance(this) ;
		setToolbarTitle (R.string.Audio25667_activity_title) ;
		ViewStub viewstub = (ViewStub)findViewById (R.id.music_controls) ;
		if (viewstub != null)
		{
			viewstub.setLayoutResource (R.layout.music_controls) ;
			// NO_ID keeps the inflated layout's own id, so later lookups of R.id.music_controls
			// find it.
			viewstub.setInflatedId (View.NO_ID) ;
			View inflated = viewstub.inflate() ;
			if (inflated == null)
				viewstub.setVisibility (View.GONE) ;
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById (R.id.play) ;
		}
		if (playButton != null)
		{
			playButton.setOnClickListener (Audio25667.this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById (R.id.pause) ;
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener (Audio25667.this);
		}
		ImageButton button = (ImageButton)findViewById (R.id.prev);
		if (button != null)
		{
			button.setOnClickListener (this);
		}
		button = (ImageButton)findViewById (R.id.next);
		if (button != null)
		{
			button.setOnClickListener (this);
		}
		button = (ImageButton)findViewById (R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener (this);
		}
		button = (ImageButton)findViewById (R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener (this);
		}
		recyclerView = (RecyclerView)findViewById (R.id.recycler) ;
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appColor == -1)
			appColor = AppColors.getAppNameResId (this) ;
		boolean needGetTrackInfo = false ;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean (SHOWING_TRACK_INFO) ;
			lastHtml = savedInstanceState.getString (LAST_BAD7_HTML) ;
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable (PENDING_META_DATA_ITEM) ;
			if (pendingInfoItem != null)
				needGetTrackInfo = true ;
			trackInfoTitle = savedInstanceState.getString (TRACK_INFO_TITLE) ;
			trackInfoAlbum = savedInstanceState.getString (TRACK_INFO_ALBUM) ;
			trackInfoArtist = savedInstanceState.getString (TRACK_INFO_ARTIST) ;
			trackInfoYear = savedInstanceState.getString (TRACK_INFO_YEAR) ;
			trackInfoShoutcast = savedInstanceState.getString (TRACK_INFO_SHOUTCAST) ;
			trackInfoDescription = savedInstanceState.getString (TRACK_INFO_DESCRIPTION) ;
			trackInfoScrollY = savedInstanceState.getInt (TRACK_INFO_SCROLL_Y, 0) ;
			statusText = savedInstanceState.getString (STATUS_TEXT) ;
			if (statusText != null)
				setTrackTitle(statusText) ;
			refreshPending = savedInstanceState.getBoolean (START_PROGRESS_WHEN_ACTION_READY) ;
			refreshNeeded = savedInstanceState.getBoolean (NEED_REFRESH_ACTION) ;
			playlistExpandable = savedInstanceState.getBoolean (PLAYLIST_IS_EXPANDABLE) ;
		}
		Intent startIntent = getIntent() ;
		if (startIntent != null)
		{
			autoPlayTrack = startIntent.getIntExtra ("AutoPlayTrack", -1) ;
			startIntent.getBooleanExtra ("fromNotification", false);
		}
		autoPlayPending = false ;
		if (!Audio25667_PlaylistManager.isLoadingOrExpanding (this))
		{
			// The assignment records expandability for later saves and restarts while choosing the
			// branch.
			if (!(playlistExpandable = Playlist.isExpandable (this, R.array.Audio25667_track_types, R.array.Audio25667_track_files)))
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this) ;
				expander.path = "Audio25667/playlist_247539_62321_25667";
				expander = expander.addTracks (this, R.array.Audio25667_track_files,
					R.array.Audio25667_track_titles, R.array.Audio25667_track_descriptions,
					R.array.Audio25667_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.playbackOrder = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build ();
				updateList() ;
			}
			else
			{
				refreshNeeded = true ;
				// 86400000 ms is 24 hours. A max age of 0 is used when track info state was
				// restored.
				long max_age = 86400000 ;
				if (showingTrackInfo || needGetTrackInfo)
					max_age = 0 ;
				loadPlaylist (max_age) ;
			}
		}
		else
		{
			// A recreated screen keeps the flags restored from the bundle; only a fresh start
			// computes them here.
			if (savedInstanceState == null)
			{
				playlistExpandable = refreshNeeded =
					Playlist.isExpandable (this, R.array.Audio25667_track_types, R.array.Audio25667_track_files) ;
			}
			// A running expand gets its spinner back, started later if the menu is not built yet.
			if (Audio25667_PlaylistManager.isExpanding (this))
				startRefreshProgress () ;
		}
		setVolumeControlStream (AudioManager.STREAM_MUSIC);
		LinearLayout content = (LinearLayout) findViewById (R.id.contentAdLayout) ;
		AdManager.loadContentAd (this, content) ;
		Display display = ((WindowManager)getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay () ;
		if (display != null)
			rotation = display.getRotation () ;
		// Initial tint from the theme; onToolbarSwatchReady may recolour later.
		applyTheme (-1) ;
	}

	/**
	 * Managed dialog ids used with showDialog, removeDialog and onPrepareDialog.
	 */
	private static final int
		TRACK_INFO_DIALOG = 2,
		GET_META_DATA_DIALOG = 3 ;

	/**
	 * The track info dialog inflates a fresh view each time it is created, and OK or cancel clears
	 * showingTrackInfo. Cancelling the progress dialog cancels the running task and removes the
	 * dialog, so the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog (int id) {
		switch (id)
		{
			case TRACK_INFO_DIALOG:

				trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null) ;
				return new android.support.v7.app.AlertDialog.Builder (this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick (DialogInterface dialog, int which)
						{
							showingTrackInfo = false ;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel (DialogInterface dialog)
						{
							showingTrackInfo = false ;
						}
					}).create ();
			case GET_META_DATA_DIALOG:
				ProgressDialog dialog = new ProgressDialog (this);
				dialog.setMessage (getString (R.string.getting_track_info)) ;
				dialog.setIndeterminate (true) ;
				dialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
				{
					@Override
					public void onCancel (DialogInterface cancelled)
					{
						if (infoTask != null)
						{
							infoTask.cancel (true) ;
							infoTask = null ;
							pendingInfoItem = null ;
							removeDialog (GET_META_DATA_DIALOG) ;
						}
					}
				}) ;
				return dialog ;
		}
		return super.onCreateDialog (id) ;
	}
	/**
	 * The refresh item is kept only when refreshNeeded. Storing it lets a deferred
	 * startRefreshProgress run now.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		final MenuInflater inflater = getMenuInflater () ;
		inflater.inflate (R.menu.audio_list_options_menu, menu) ;
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem (R.id.share) ;
		if (refreshNeeded)
		{
			refreshItem = menu.findItem (R.id.refresh) ;
			if (refreshPending)
				startRefreshProgress () ;
		}
		else
		{
			refreshItem = null ;
			menu.removeItem (R.id.refresh) ;
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad () ;
		LinearLayout content = (LinearLayout) findViewById (R.id.contentAdLayout) ;
		AdManager.loadContentAd (this, content) ;
	}
	/**
	 * Cancels any metadata fetch, stops the blinker and drops the service reference.
	 */
	@Override
	protected void onDestroy ()
	{
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null ;
		blinker.stop() ;
		audioService = null ;
		super.onDestroy () ;
	}
	/**
	 * Refresh saves the list position, then re-expands. Repeat items count as handled only with a
	 * playlist. Shuffle items leave handled false, so super also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean handled = false ;
		Playlist.PlaybackOrder order ;
		Playlist.RepeatMode repeat ;
		int id = item.getItemId () ;
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackPosition () ;
				expandPlaylist () ;
				eventKey () ;
				getActivityTitleForAnalytics () ;
				handled = true ;
				break ;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService (stopIntent);
				}
				handled = true ;
				break;
			case R.id.repeat_mode_off:
				repeat = Playlist.RepeatMode.OFF ;
				if (playlist != null)
				{
					setRepeatMode(repeat, null);
					handled = true;
				}
				break ;
			case R.id.repeat_mode_single:
				repeat = Playlist.RepeatMode.ONE_TRACK ;
				if (playlist != null)
				{
					setRepeatMode(repeat, null);
					handled = true;
				}
				break ;
			case R.id.repeat_mode_all:
				repeat = Playlist.RepeatMode.ALL_TRACKS ;
				if (playlist != null)
				{
					setRepeatMode(repeat, null);
					handled = true;
				}
				break ;
			case R.id.shuffle_mode_off:
				order = Playlist.PlaybackOrder.SEQUENTIAL;
				setShuffleMode(order, null);
				break;
			case R.id.shuffle_mode_on:
				order = Playlist.PlaybackOrder.SHUFFLE;
				setShuffleMode(order, null);
				break;
			// Prefers the service's now-playing text, adding the uri for remote tracks. Otherwise
			// it describes this playlist's current track, and it falls back to the app name when
			// nothing is found.
			case R.id.share:
			{
				String text = "";
				if ((audioService != null) && audioService.hasTrack())
				{
					String track_text = audioService.getNowPlayingText();
					if ((track_text != null) && (track_text.length() > 0) &&
						!track_text.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, track_text);
					AudioItem track = audioService.getCurrentItem();
					if ((track != null) && track.isRemote())
					{
						if (text.length() > 0)
							text += " ";
						text += track.uri;
					}
				}
				else if (playlist != null) {
					int current_track = playlist.getCurrentIndex();
					if (current_track != -1) {
						AudioItem item_0 = playlist.getCurrentItem();
						text = describeTrack(item_0);
					}
					else
						text = "";
				}
				else
					text = "";

				if (text.length() == 0)
					text = getString(R.string.listening_to, AppColors.getAppName(this, appColor));
				Intent sharing_intent = new Intent ("android.intent.action.SEND");
				sharing_intent.setType ("text/plain");
				sharing_intent.putExtra ("android.intent.extra.TEXT", text);
				startActivity (sharing_intent);
				handled = true;
			}
			break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}
		else
			return true;
	}
	/**
	 * Saves the list position on each pause and clears the flag set by
	 * onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause () {
		super.onPause();
		savePlaybackPosition ();
		configChanging = false ;
	}
	/**
	 * Fills the track info dialog from the saved fields and hides each section whose text is
	 * empty. For the progress dialog it starts the fetch that matches pendingInfoItem.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog (id, dialog) ;
		switch (id)
		{
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView title = (TextView)trackInfoView.findViewById (R.id.title_text) ;
				if (title != null)
				{
					String track_title = (trackInfoTitle != null) && (trackInfoTitle.length () > 0)
						? trackInfoTitle : getString (R.string.track_has_no_title) ;
					title.setText (track_title) ;
				}
				
				View artistHeading = trackInfoView.findViewById (R.id.artist_heading) ;
				View artistLine = trackInfoView.findViewById (R.id.artist_line) ;
				TextView artist = (TextView)trackInfoView.findViewById (R.id.artist_text) ;
				if ((trackInfoArtist != null) && (trackInfoArtist.length () > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility (View.VISIBLE) ;
					if (artistLine != null)
						artistLine.setVisibility (View.VISIBLE) ;
					if (artist != null)
					{
						artist.setText (trackInfoArtist) ;
						artist.setVisibility (View.VISIBLE) ;
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility (View.GONE) ;
					if (artistLine != null)
						artistLine.setVisibility (View.GONE) ;
					if (artist != null)
						artist.setVisibility (View.GONE) ;
				}
				
				View albumHeading = trackInfoView.findViewById (R.id.album_heading) ;
				View albumLine = trackInfoView.findViewById (R.id.album_line) ;
				TextView album = (TextView)trackInfoView.findViewById (R.id.album_text) ;
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length () > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility (View.VISIBLE) ;
					if (albumLine != null)
						albumLine.setVisibility (View.VISIBLE) ;
					if (album != null)
					{
						album.setText (trackInfoAlbum) ;
						album.setVisibility (View.VISIBLE) ;
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility (View.GONE) ;
					if (albumLine != null)
						albumLine.setVisibility (View.GONE) ;
					if (album != null)
						album.setVisibility (View.GONE) ;
				}
				
				View yearHeading = trackInfoView.findViewById (R.id.year_heading) ;
				View yearLine = trackInfoView.findViewById (R.id.year_line) ;
				TextView year = (TextView)trackInfoView.findViewById (R.id.year_text) ;
				if ((trackInfoYear != null) && (trackInfoYear.length () > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility (View.VISIBLE) ;
					if (yearLine != null)
						yearLine.setVisibility (View.VISIBLE) ;
					if (year != null)
					{
						year.setText (trackInfoYear) ;
						year.setVisibility (View.VISIBLE) ;
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility (View.GONE) ;
					if (yearLine != null)
						yearLine.setVisibility (View.GONE) ;
					if (year != null)
						year.setVisibility (View.GONE) ;
				}
				
				View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading) ;
				View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line) ;
				TextView shoutcast_title = (TextView)trackInfoView.findViewById (R.id.shoutcast_text) ;
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length () > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility (View.VISIBLE) ;
					if (shoutcastLine != null)
						shoutcastLine.setVisibility (View.VISIBLE) ;
					if (shoutcast_title != null)
					{
						shoutcast_title.setText (trackInfoShoutcast) ;
						shoutcast_title.setVisibility (View.VISIBLE) ;
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility (View.GONE) ;
					if (shoutcastLine != null)
						shoutcastLine.setVisibility (View.GONE) ;
					if (shoutcast_title != null)
						shoutcast_title.setVisibility (View.GONE) ;
				}
				
				View descriptionHeading = trackInfoView.findViewById (R.id.description_heading) ;
				View descriptionLine = trackInfoView.findViewById (R.id.description_line) ;
				TextView description = (TextView)trackInfoView.findViewById (R.id.description_text) ;
				if ((trackInfoDescription != null) && (trackInfoDescription.length () > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility (View.VISIBLE) ;
					if (descriptionLine != null)
						descriptionLine.setVisibility (View.VISIBLE) ;
					if (description != null)
					{
						description.setText (trackInfoDescription) ;
						description.setVisibility (View.VISIBLE) ;
						{
							// Restore the saved scroll position.
							final ScrollView scrollview = (ScrollView)trackInfoView.findViewById (R.id.scrollview);
							// Posted so the scroll runs after layout, when the restored offset can
							// apply.
							if (scrollview != null) {
								scrollview.post(new Runnable() {
									@Override
									public final void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility (View.GONE) ;
					if (descriptionLine != null)
						descriptionLine.setVisibility (View.GONE) ;
					if (description != null)
						description.setVisibility (View.GONE) ;
				}
			}
			break ;
		// Live streams use MetadataTask, except when the uri equals lastHtml, where the dialog is
		// shown at once with empty info. Assets use AssetInfoTask on a descriptor from the asset
		// folder, and other items use StreamMetadataTask. Each callback ends in showTrackInfo.
		case GET_META_DATA_DIALOG:
			final AudioItem meta_item = pendingInfoItem ;
			if (meta_item != null)
			{
				if (meta_item.type.isLiveStream ())
				{
					if (differsFromLastHtml (meta_item.uri))
					{
						pendingInfoItem = meta_item ;
						MetadataTask.Callback callback = new Audio25667$16 (this, meta_item) ;
						MetadataTask task = new MetadataTask (callback) ;
						infoTask = task ;
						task.execute (new String[] {meta_item.uri}) ;
					}
					else
						showTrackInfo (meta_item, TrackInfo2.empty ());
				}
				else
				{
					pendingInfoItem = meta_item ;
					TrackInfoCallback callback = new Audio25667$17 (this, meta_item) ;
					if (meta_item.isAsset ())
					{
						AssetInfoTask task = new AssetInfoTask (callback);
						infoTask = task ;
						try
						{
							String asset_key = meta_item.uri;
							String fileName = (playlist != null) ? playlist.folder : null;
							// The playlist folder prefixes the asset path. Example: folder "music"
							// and uri "a.mp3" open "music/a.mp3".
							if ((fileName != null) && !"".equals(fileName))
								asset_key = fileName + "/" + asset_key;
							AssetFileDescriptor afd = getAssets ().openFd (asset_key);
							task.execute (new AssetFileDescriptor[] {afd});
						}
						catch (IOException ex)
						{
							// A missing asset clears the fetch state and posts a callback instead
							// of leaving the progress dialog waiting.
							ex.printStackTrace();
							infoTask = null ;
							pendingInfoItem = null ;
							if (handler != null)
							{
								handler.post(new Audio25667$18 (this, meta_item));
							}
						}
					}
					else
					{
						StreamMetadataTask task = new StreamMetadataTask (callback) ;
						infoTask = task ;
						
						task.execute (new String[] {meta_item.uri}) ;
					}
				}
			}
			else
			{
				// Reached when the dialog is prepared without a pending item, for example after
				// recreation; a callback is posted instead.
				if (handler != null) {
					handler.post(new Audio25667$19 (this));
				}
			}
			break ;
		}
	}
	
	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		MenuItem submenu = menu.findItem (R.id.shuffle_mode) ;
		if (submenu != null)
		{
			SubMenu shufflemenu = submenu.getSubMenu () ;
			if (shufflemenu != null)
			{
				Playlist.PlaybackOrder mode = getShuffleMode ();
				MenuItem shuffleitem = shufflemenu.findItem (mode == Playlist.PlaybackOrder.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on) ;
				if (shuffleitem != null)
					shuffleitem.setChecked (true) ;
			}
		}
		submenu = menu.findItem (R.id.repeat_mode) ;
		if (submenu != null)
		{
			SubMenu repeatmenu = submenu.getSubMenu () ;
			if (repeatmenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode ();
				int item ;
				switch (mode)
				{
					case ONE_TRACK:
						item = R.id.repeat_mode_single ;
						break ;
					case ALL_TRACKS:
						item = R.id.repeat_mode_all ;
						break ;
					default:
						item = R.id.repeat_mode_off ;
						break ;
				}
				MenuItem repeatitem = repeatmenu.findItem (item) ;
				if (repeatitem != null)
					repeatitem.setChecked (true) ;
			}
		}
		return super.onPrepareOptionsMenu (menu) ;
	}
	/**
	 * The track position comes from permissionRequestType, stored before the request. The pending
	 * request is cleared whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone (permissionRequestType, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone (permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone (permissionRequestType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	/**
	 * For expandable playlists the manager's last status decides the next step: EXPANDED
	 * re-expands, SAVED reloads with a 24-hour age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart ()
	{
		super.onRestart () ;
		if (playlistExpandable)
		{
			AdManager.refresh () ;
			PlaylistStatus status = Audio25667_PlaylistManager.readStatus (this) ;
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist (86400000) ;
		}
	}
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState (savedInstanceState) ;
	}
	@Override
	protected void onResume ()
	{
		super.onResume () ;
	}
	/**
	 * Marks a configuration change; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		configChanging = true ;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Bundle keys for the state kept by onSaveInstanceState and read back in onCreate.
	 */
	private static final String
		STATUS_TEXT = "StatusText",
		SHOWING_TRACK_INFO = "ShowingTrackInfo",
		LAST_BAD7_HTML = "LastBad7Html",
		PENDING_META_DATA_ITEM = "GettingTrackInfo",
		TRACK_INFO_TITLE = "TrackInfoTitle",
		TRACK_INFO_ALBUM = "TrackInfoAlbum",
		TRACK_INFO_ARTIST = "TrackInfoArtist",
		TRACK_INFO_YEAR = "TrackInfoYear",
		TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
		TRACK_INFO_DESCRIPTION = "TrackInfoDescription",
		TRACK_INFO_SCROLL_Y = "TrackInfoScrollY",
		START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady",
		NEED_REFRESH_ACTION = "NeedRefreshAction",
		PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable"
			;
	/**
	 * Track info dialog state, saved across recreation. pendingInfoItem is the item being fetched,
	 * and its presence makes onCreate load with max age 0. infoTask is the running fetch,
	 * cancelled on dialog cancel or destroy.
	 */
	boolean showingTrackInfo ;
	int trackInfoScrollY ;
	String
		trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		trackInfoShoutcast, trackInfoDescription ;
	AudioItem pendingInfoItem ;
	TrackInfoTask infoTask ;
	/**
	 * volatile, so a write from any thread is seen by later reads on other threads.
	 */
	volatile String lastHtml ;
	@Override
	public void onSaveInstanceState (Bundle outstate)
	{
		super.onSaveInstanceState (outstate) ;
		if (pendingInfoItem != null)
			outstate.putParcelable (PENDING_META_DATA_ITEM, pendingInfoItem) ;
		outstate.putString (LAST_BAD7_HTML, lastHtml) ;
		outstate.putBoolean (SHOWING_TRACK_INFO, showingTrackInfo) ;
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// last value stays.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollview = trackInfoView.findViewById (R.id.scrollview) ;
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY () ;
				outstate.putInt (TRACK_INFO_SCROLL_Y, trackInfoScrollY) ;
			}
		}
		outstate.putString (TRACK_INFO_TITLE, trackInfoTitle) ;
		outstate.putString (TRACK_INFO_ALBUM, trackInfoAlbum) ;
		outstate.putString (TRACK_INFO_ARTIST, trackInfoArtist) ;
		outstate.putString (TRACK_INFO_YEAR, trackInfoYear) ;
		outstate.putString (TRACK_INFO_SHOUTCAST, trackInfoShoutcast) ;
		outstate.putString (TRACK_INFO_DESCRIPTION, trackInfoDescription) ;
		outstate.putBoolean (START_PROGRESS_WHEN_ACTION_READY, refreshPending) ;
		outstate.putBoolean (NEED_REFRESH_ACTION, refreshNeeded) ;
		outstate.putBoolean (PLAYLIST_IS_EXPANDABLE, playlistExpandable) ;
		outstate.putString (STATUS_TEXT, statusText) ;
	}
	/**
	 * Binds the playback service once (guarded by serviceBound and bindRequested) and the cache
	 * service when unbound. It registers each of the four receivers only if not already
	 * registered, then refreshes the controls. onStop undoes each step.
	 */
	@Override
	protected void onStart ()
	{
		super.onStart () ;

		streamType = PodcastPreferences.getPlayerType (this) ;
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev62321.app247539.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev62321.app247539.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver () ;
			if (audioReceiver != null)
				broadcastManager.registerReceiver (audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver ();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver (ringtoneReceiver, filter);
		}
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver ();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver (cacheReceiver, filter);
		}
		if ((playlistReceiver == null))
		{
			IntentFilter filter = new IntentFilter ("com.mivorio.dev62321.app247539.Audio25667.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction ("com.mivorio.dev62321.app247539.Audio25667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction ("com.mivorio.dev62321.app247539.Audio25667.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction ("com.mivorio.dev62321.app247539.Audio25667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction ("com.mivorio.dev62321.app247539.Audio25667.PlaylistManager.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver ();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver (playlistReceiver, filter);
		}
		refreshControls () ;
	}
	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the sync task, unbinds both
	 * services and unregisters every receiver. Cached views are cleared so the next start looks
	 * them up again.
	 */
	@Override
	protected void onStop ()
	{
		super.onStop () ;
		if (playlistExpandable && !Audio25667_PlaylistManager.isSavingOrExpanding (this))
			savePlaylist () ;
		if (cacheTask != null)
		{
			cacheTask.cancel (true) ;
			cacheTask = null ;
		}
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver (audioReceiver) ;
			audioReceiver = null ;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver (ringtoneReceiver) ;
			ringtoneReceiver = null ;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver (cacheReceiver) ;
			cacheReceiver = null ;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver (playlistReceiver) ;
			playlistReceiver = null ;
		}
		titleView = null ;
		seekBar = null ;
		stopRefreshProgress () ;
	}
	/**
	 * -1 from the swatch means no colour: the bar keeps its background, and applyTheme falls back
	 * to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady (int toolbar_color, int dark_color)
	{
		if (toolbar_color != -1) {
			toolbarColor = toolbar_color;
			LinearLayout controlsbar = (LinearLayout)findViewById (R.id.music_controls) ;
			if (controlsbar != null)
			{
				controlsbar.setBackgroundColor (toolbarColor) ;
			}
		}
		applyTheme (dark_color) ;
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	/**
	 * Resyncs cache flags when the cache service reports it has loaded.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			if (AudioCacheService.BROADCAST_LOADED.equals (intent.getAction ()))
			{
				syncCache ();
			}
		}
	}
	@Override
	protected void setContentView ()
	{
		setContentView (R.layout.audio_main) ;
	}

	/**
	 * Ignores every broadcast while the service holds another playlist. STATE_CHANGED updates
	 * buttons, blink and seek bar for the new state, then repaints the list. POSITION_CHANGED
	 * moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
				return;
			if ("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED".equals (action))
			{
				final String statestr = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.STATE");
				intent.getIntExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState playback_state = AudioService.PlaybackState.valueOf(statestr) ;
				switch (playback_state)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle (audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}
					case Playing:
						refreshControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// A stopped track blanks a real title but leaves the no-track placeholder
						// alone.
						if ((statusText != null) && !statusText.equals (getString (R.string.no_track)))
							setTrackTitle ("");
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED".equals (action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra ("com.mivorio.dev62321.app247539.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format (pos));
				}
			}
			else if ("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
			{
				String text = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder. A stopped service blanks new text unless the
				// placeholder is already showing.
				if ((text == null) || (text.length () == 0))
				{
					text = getString (R.string.no_track);
				}
				else
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && !statusText.equals(getString (R.string.no_track)))
						text = "";
				}
				setTrackTitle (text);
			}
			else if ("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED".equals (action))
			{
			}
			else if ("com.mivorio.dev62321.app247539.broadcast.ERROR".equals (action))
			{
				String error_msg = intent.getStringExtra ("com.mivorio.dev62321.app247539.extra.ERROR_MESSAGE") ;
				if (error_msg != null)
				{
					setTrackTitle (error_msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET".equals (action))
			{
			}
			else if ("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR".equals (action))
			{
			}
		}
	}
	/**
	 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's static playlist, reapply the
	 * stored modes and resync service, list, cache and indicators. A load also saves and refreshes
	 * controls and blink, while an expand stops the spinner. NOT_LOADED starts an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			boolean success = "com.mivorio.dev62321.app247539.Audio25667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action);
			boolean not_loaded = "com.mivorio.dev62321.app247539.Audio25667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action) ;
			boolean expanded = "com.mivorio.dev62321.app247539.Audio25667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action) ;
			if (success)
			{
				// Computed before the playlist is replaced: the service takes the new playlist
				// only if it had none or held one matching the old one.
				boolean resume = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist ().matches (playlist)) ;
				Playlist.RepeatMode repeat = getRepeatMode ();
				Playlist.PlaybackOrder order = getShuffleMode ();
				Playlist loaded = Audio25667_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded ;
					playlist.repeatMode = repeat ;
					playlist.playbackOrder = order ;
					syncServicePlaylist (playlist) ;
					updateList();
					syncCache () ;
					updateShuffleIndicator (getShuffleMode ()) ;
					updateRepeatIndicator (getRepeatMode ()) ;
					savePlaylist();
					if (resume)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshControls();
					if ((audioService != null) && isCurrentPlaylistPlaying())
					{
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if (not_loaded)
				expandPlaylist () ;
			else if (expanded)
			{
				boolean resume = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist ().matches (playlist)) ;
				Playlist.RepeatMode repeat = getRepeatMode ();
				Playlist.PlaybackOrder order = getShuffleMode ();
				Playlist loaded = Audio25667_PlaylistManager.getCurrentPlaylist() ;
				if (loaded != null)
				{
					playlist = loaded ;
					playlist.repeatMode = repeat ;
					playlist.playbackOrder = order ;
					syncServicePlaylist (playlist) ;
					updateList();
					syncCache () ;
					updateShuffleIndicator (getShuffleMode ()) ;
					updateRepeatIndicator (getRepeatMode ()) ;
					if (resume)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress () ;
			}
			else
			{
				if ("com.mivorio.dev62321.app247539.Audio25667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
				{
				}
				else if ("com.mivorio.dev62321.app247539.Audio25667.PlaylistManager.broadcast.ERROR".equals (action))
				{
					String statusstr = intent.getStringExtra ("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS");
					// A missing status extra is ignored; an unknown name makes valueOf throw.
					PlaylistStatus status = (statusstr == null) ? null : PlaylistStatus.valueOf (statusstr) ;
					if (status != null)
					{
						switch (status)
						{
							case ERROR_EXPANDING:
								stopRefreshProgress () ;
								break ;
							case ERROR_LOADING:
							case ERROR_SAVING:
								break ;
						}
					}
				}
			}
		}
	}
}
