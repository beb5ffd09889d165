/*
 * Shows one playlist of audio tracks and drives playback and downloads by sending Intents to
 * AudioService, AudioCacheService and Audio26909_PlaylistManager. The playlist is either built at
 * once from resource arrays or, when expandable, loaded or expanded by the playlist manager, whose
 * local broadcasts hand the result to PlaylistManagerReceiver; that receiver installs it,
 * reconciles it with the service's list and starts a CacheSyncTask. AudioServiceReceiver keeps the
 * seek bar, title, play/pause buttons and blinking time in step with the service, but only while
 * the service plays this screen's list. Bindings and receivers are set up in onStart and released
 * in onStop. Shuffle and repeat modes live in SharedPreferences and are read back on each use.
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
 * Acts as the click listener for the transport and mode buttons, and as the PlaylistAdapter
 * listener for row taps and row context menus, so all user input funnels through this class.
 */
public class Audio26909 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Legacy showDialog ids: DIALOG_GET_PODCAST_DATA is the progress dialog shown while metadata
	 * is fetched, DIALOG_SHOW_TRACK_INFO the result dialog that onPrepareDialog fills from the
	 * trackInfo fields.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_PODCAST_DATA = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int RC_WRITE_SETTINGS = 50;

	private static boolean enabled = true;
	/**
	 * Consulted by isParentReachable to decide whether the parent screen can be navigated to.
	 */
	private static MivorioActivity.ActivityChecker helper = new MivorioActivity.ActivityChecker();
	protected LinearLayoutManager playlistLayoutManager;
	private AudioService audioService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean serviceBound;
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable and carried across restarts in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a refresh-animation request made before the options menu existed, so
	 * onCreateOptionsMenu can start it once refreshMenuItem is known.
	 */
	private boolean startProgressWhenReady;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
	 * it is saved so the dialog state survives a restart.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;
	int appLabelId = -1;
	/**
	 * pendingRingtoneType holds the context menu group (1, 2 or 3) and pendingTrackIndex the row
	 * while a permission prompt is open; -1 in either means no request is waiting.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; saved as a Parcelable so onCreate can tell a fetch
	 * was in flight.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch for the track info dialog; cancelled by the progress dialog's cancel handler
	 * and in onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Stream page URL whose fetch last failed; isNewHtml compares against it so that URL is not
	 * queried again. Volatile because callbacks from the fetch may touch it off the UI thread.
	 */
	volatile String lastBadHtml;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private PlaylistLoadTask loader;
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * applyToolbarTheme overwrites primaryColor whenever the theme resolves a toolbar_theme or an
	 * explicit color is given, and then sets secondaryColor from it.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Stops onStart from binding twice while a bind is still pending; set before each bindService
	 * call and cleared in onStop together with serviceBound.
	 */
	private boolean serviceBinding = false;

	/**
	 * On connect the binder's weak reference yields the service, the controls are redrawn, and the
	 * screen's and service's playlists are reconciled before any pending auto-play runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			// A track of this screen's list that is already paused makes the elapsed time blink at
			// once, as a Paused broadcast would.
			if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
			// Reconciliation: an empty service gets this playlist without auto-start; a matching
			// list is adopted from the service so both sides share one object with the service's
			// current index; a different list is left playing untouched.
			if ((playlist != null) && (audioService != null)) {
				Playlist sPlaylist = audioService.getPlaylist();
				if ((sPlaylist == null) || (sPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.matches(sPlaylist)) {
					playlist = sPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter myAdapter = (PlaylistAdapter) playlistView.getAdapter();
					if (myAdapter != null) {
						myAdapter.setPlaylist(sPlaylist);
					}
				}
				// Auto-play requested through the launching Intent is consumed once here and reset
				// to -1, so a later reconnect does not restart the track.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * On connect the cache service is told to select one cache file and merge in another, and then
	 * syncCache runs, since only now are both a cache service and possibly a playlist available.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio26909_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The loader reference is dropped with the cache service it worked against.
			loader = null;
		}
	};

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkOn = false;
	/**
	 * Each blinker tick flips currentTimeView between visible and invisible; stopBlinking restores
	 * VISIBLE so the time never stays hidden after a pause ends.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Created during construction on the UI thread, so posts from fetch callbacks run on that
	 * thread and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	protected RecyclerView playlistView;
	private int autoPlayTrack = -1;
	/**
	 * Latest cache sync started by syncCache; onStop cancels it so it does not run against
	 * released services.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only if the helper finds it under the "material" key.
		return helper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio26909_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the controls and list, restores track info and refresh state from the saved bundle,
	 * then either starts a playlist load or builds the playlist from resources, unless the
	 * playlist manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio26909_activity_title);
		// With the inflated id set to NO_ID the inflated root keeps the id from its own layout
		// instead of taking one from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons may already be cached by updatePlayPauseButtons, so they are looked up only
		// when still null.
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);

		// The app label resource is resolved once and reused for share messages.
		if (appLabelId == -1) {
			appLabelId = AppColors.getAppNameResId(this);
		}

		// true while track info was shown or still being fetched before the restart
		boolean trackInfoActive;
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running when the activity stopped counts as active track
			// info, which changes the playlist load age below.
			if (pendingItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restoring the status text puts the previous title back before the service
			// reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		Intent data = getIntent();
		if (data != null) {
			// -1 means the Intent asked for no track; a non-negative value is played once the
			// service and playlist are both ready.
			autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
			data.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file with a
		// one-day limit (86,400,000 ms), or with 0 when track info was showing or being fetched;
		// the result returns as a broadcast.
		if (!Audio26909_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio26909_track_types, R.array.Audio26909_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((!showingTrackInfo && !trackInfoActive) ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built here synchronously from the resource arrays,
				// using the persisted shuffle and repeat modes and the class name as its id, and
				// shown straight away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio26909/playlist_247539_62321_26909";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio26909_track_files,
						R.array.Audio26909_track_titles, R.array.Audio26909_track_descriptions, R.array.Audio26909_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.playbackOrder = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// With the manager already busy, a fresh start recomputes expandability; after a
			// restart the restored flags are kept. An expansion in progress shows the refresh
			// animation, deferred until the menu exists.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio26909_track_types, R.array.Audio26909_track_files);
			}
			if (Audio26909_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyToolbarTheme to take colors from the toolbar_theme attribute.
		applyToolbarTheme(-1);
	}

	/**
	 * A color of -1 means derive the primary color from the theme; any other value is used as is.
	 * The secondary color starts equal to the primary and is refined from the theme when one
	 * resolves. Shuffle and repeat indicators take the secondary color, every other control the
	 * primary.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColor(this, themeResId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, themeResId), primaryColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tView = (TextView) findViewById(R.id.track_title);
		if (tView != null) {
			tView.setTextColor(primaryColor);
		}
		tView = (TextView) findViewById(R.id.time_current);
		if (tView != null) {
			tView.setTextColor(primaryColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tView = (TextView) findViewById(R.id.time_total);
		if (tView != null) {
			tView.setTextColor(primaryColor);
		}
	}

	/**
	 * A swatch color of -1 leaves the controls' background alone; the text color is still applied,
	 * and -1 there falls back to the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The share item is pinned to the toolbar when enabled. The refresh item is kept only for an
	 * expandable playlist, and its reference is stored so start/stopRefreshAnimation can expand or
	 * collapse it; a start requested earlier is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the persisted modes each time the menu opens, so they
	 * follow changes made through the toolbar buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		int id = item.getItemId();
		switch (id) {
			// The share text comes from the service's now playing text unless it is empty or
			// equals no_track, with the URI appended for remote items; with no service track it is
			// built from the playlist's current item; with nothing at all it names the app.
			case R.id.share:
				String message = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0)
							&& !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if ((item2 != null) && item2.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += item2.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					message = buildShareText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppColors.getAppName(this, appLabelId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				consumed = true;
				break;
			case R.id.refresh:
				// Scroll position and playback state are saved before the playlist is rebuilt by
				// the expand request.
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.shuffle_mode_on:
				Playlist.PlaybackOrder newMode;
				newMode = Playlist.PlaybackOrder.SHUFFLE;
				setShuffleMode(newMode, null);
				break;
			case R.id.shuffle_mode_off:
				newMode = Playlist.PlaybackOrder.SEQUENTIAL;
				setShuffleMode(newMode, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes from the menu apply only when a playlist exists; otherwise the
				// item falls through to the superclass.
				if (playlist != null) {
					Playlist.RepeatMode newRepeatMode;
					newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode newRepeatMode;
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode newRepeatMode;
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
					consumed = true;
				}
				break;
			case R.id.goto_current_track:
				// This action shows the no_current_track toast and moves nothing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.stop:
				// Stop is delivered as a service command so the service handles it whether or not
				// this screen stays bound.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			default:
				break;
		}
		// Items not handled above go to the superclass, which may still consume them.
		if (!consumed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returning from the write-settings screen: if the permission is now granted, the stored
	 * request continues with the storage permission check; otherwise it is dropped. The superclass
	 * always sees the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
					checkStoragePermissionThenSet(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this screen's playlist to the service and starts at the playlist's
			// current index, or 0 when there is no playlist, with player type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, previous/next go to the service; otherwise
				// only the local selection moves and the rows are redrawn to show it.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new
				// mode with a toast.
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies the order to the local playlist and to the service's list, persists it under
	 * PLAYLIST_MODE and updates the icon. A null message, as from the menu, changes the mode
	 * without a toast.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder newMode, String message) {
		if (playlist != null) {
			playlist.playbackOrder = newMode;
			if (newMode == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist sPlaylist = null;
		if (audioService != null) {
			sPlaylist = audioService.getPlaylist();
		}
		if (sPlaylist != null) {
			sPlaylist.playbackOrder = newMode;
			if (newMode == Playlist.PlaybackOrder.SHUFFLE) {
				// A service list already in the same order as the local one is not shuffled again,
				// so the two keep one order when shared.
				if ((playlist == null) || !sPlaylist.hasSameOrder(playlist)) {
					sPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(newMode);
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				// Stored as the enum name, which getShuffleMode turns back with valueOf.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the local playlist, persists it under REPEAT_MODE
	 * and updates the icon; the message rule matches setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle drawable in the secondary color; SHUFFLE keeps the drawable and
	 * takes the primary color, so color alone marks the active state.
	 */
	private void updateShuffleIcon(Playlist.PlaybackOrder mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS share the repeat drawable and differ in color; ONE_TRACK switches to the
	 * repeat-one drawable. The filter set after the switch decides the final color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView iView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iView != null) {
			int color;
			switch (mode) {
				case OFF:
					iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Syncs both indicators with the persisted modes; run after the service connects and after a
	 * playlist arrives.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * One Toast is created lazily and reused, so quick repeated presses replace its text instead
	 * of queuing several toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The text is also kept in statusText, which is saved across restarts and compared with
	 * no_track by the receivers.
	 */
	private void setTrackTitle(String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Views are looked up lazily because onStop clears some cached references and they must be
	 * found again after a restart.
	 */
	private void setCurrentTimeText(String message) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(message);
		}
	}

	private void setTotalTimeText(String message) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(message);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is (as with an empty list), in this
	 * activity's private preferences under listIndex, which refreshPlaylistView scrolls back to.
	 * Player state and current track are stored when a playlist exists.
	 */
	private void savePlaybackState() {
		if (playlistLayoutManager != null) {
			int visiblePosition = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (visiblePosition == RecyclerView.NO_POSITION) {
				visiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", visiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Rebuilds the player controls from the service. Nothing happens when the layout has no seek
	 * bar. When the service plays this list the bar gets the track's duration and position;
	 * otherwise every control returns to the no-track state.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if ((audioService != null) && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The service's title replaces the shown one only when there is no title view yet,
				// no status text, or the text is no_track, so other text already shown is kept.
				if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				int position = audioService.getCurrentPosition();
				// A position of -1 from the service means none is known; the bar and time then
				// show zero.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
				// Progress polling starts only while audio plays; progressUpdater reschedules
				// itself every 1000 ms from there.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// The listener seeks only for user drags and only while the service plays this list;
			// the elapsed time follows the thumb in either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			
			// The rows are redrawn so per-row playing markers drop when the service holds a
			// different list.
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Polls the service once a second while it plays, moving the bar and the elapsed time; the
	 * chain ends at the first tick where the service is not playing. A -1 position is passed to
	 * the bar, which clamps it to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if ((seekBar != null)) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * A playing state counts only when the service plays this list; exactly one of the play and
	 * pause buttons is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing) {
			playing = isPlayingCurrentPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Gate for most service interaction: false when either side is missing or the service's list
	 * does not match this screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Binds both services and registers the four local receivers, each only when not already bound
	 * or registered, matching the teardown in onStop; then redraws the controls from whatever
	 * service reference is held.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type 0 go with the bind.
			Intent i = new Intent("com.mivorio.dev62321.app247539.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev62321.app247539.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Cancels any metadata fetch and stops the blinker so neither touches the destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Scroll and playback state are saved on every pause, so a later launch scrolls back to the
	 * same row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * An expandable playlist is saved here unless the manager is already saving or expanding.
	 * Services are unbound, receivers unregistered and fields nulled so onStart can set them all
	 * up again, and the refresh animation is collapsed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio26909_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys written here must match the ones read in onCreate. The dialog's scroll offset is read
	 * live only while track info is showing; otherwise no offset is written and onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Fills the track info dialog: a null or empty artist, album, year, trackInfoShoutcast or
	 * description hides that section's heading, line and text, while the title falls back to
	 * track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView tView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tView != null) {
						tView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View divider = trackInfoView.findViewById(R.id.artist_heading);
					View divider2 = trackInfoView.findViewById(R.id.artist_line);
					tView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.VISIBLE);
						}
						if (tView != null) {
							tView.setText(trackInfoArtist);
							tView.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.GONE);
						}
						if (tView != null) {
							tView.setVisibility(View.GONE);
						}
					}
					
					divider = trackInfoView.findViewById(R.id.album_heading);
					divider2 = trackInfoView.findViewById(R.id.album_line);
					tView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.VISIBLE);
						}
						if (tView != null) {
							tView.setText(trackInfoAlbum);
							tView.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.GONE);
						}
						if (tView != null) {
							tView.setVisibility(View.GONE);
						}
					}
					
					divider = trackInfoView.findViewById(R.id.year_heading);
					divider2 = trackInfoView.findViewById(R.id.year_line);
					tView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.VISIBLE);
						}
						if (tView != null) {
							tView.setText(trackInfoYear);
							tView.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.GONE);
						}
						if (tView != null) {
							tView.setVisibility(View.GONE);
						}
					}
					
					divider = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
					tView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.VISIBLE);
						}
						if (tView != null) {
							tView.setText(trackInfoShoutcast);
							tView.setVisibility(View.VISIBLE);
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.GONE);
						}
						if (tView != null) {
							tView.setVisibility(View.GONE);
						}
					}
					
					divider = trackInfoView.findViewById(R.id.description_heading);
					divider2 = trackInfoView.findViewById(R.id.description_line);
					tView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.VISIBLE);
						}
						if (tView != null) {
							tView.setText(trackInfoDescription);
							tView.setVisibility(View.VISIBLE);
							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								// Scrolling is posted so it runs after the new description text is
								// set, rather than against the previous content.
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (divider2 != null) {
							divider2.setVisibility(View.GONE);
						}
						if (tView != null) {
							tView.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Starts the metadata fetch that fills the track info dialog. Live streams query the
			// stream page, unless that URL last failed. Local assets are read from the APK, and
			// other files are probed as streams. Every path removes this dialog and shows the track
			// info, or a toast.
			case DIALOG_GET_PODCAST_DATA: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A URL that failed last time skips the network and shows the item's own
						// info directly.
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							MetadataTask.Callback callback = new Audio26909$16(this, item);
							MetadataTask task = new MetadataTask(callback);
							metadataTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoCallback callback = new Audio26909$17(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							metadataTask = task;
							try {
								// Asset paths are prefixed with the playlist folder when it is
								// set, for example folder "music" and uri "a.mp3" open
								// "music/a.mp3".
								String filePath = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if ((folder != null) && !"".equals(folder)) {
									filePath = folder + "/" + filePath;
								}
								AssetFileDescriptor fd = getAssets().openFd(filePath);
								task.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio26909$18(this, item));
								}
								return;
							}
						} else {
							StreamMetadataTask task = new StreamMetadataTask(callback);
							metadataTask = task;
							task.execute(item.uri);
						}
					}
				} else if (handler != null) {
					handler.post(new Audio26909$19(this));
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * The progress dialog's cancel stops the fetch and removes the dialog so the next showDialog
	 * builds it fresh. The track info layout is inflated once per dialog and kept in trackInfoView
	 * for onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_GET_PODCAST_DATA:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_PODCAST_DATA);
						}
					}
				});
				return progressDialog;
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater mInflater = LayoutInflater.from(this);
				trackInfoView = mInflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Clears the fetch state at once, then on the UI thread swaps the progress dialog for the info
	 * dialog. A null result, or the TrackInfo2.empty() instance compared by reference, shows only
	 * the item's title and description.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		final AudioItem pending = item;
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_PODCAST_DATA);
					if ((result == null) || (result == TrackInfo2.empty())) {
						trackInfoTitle = pending.title;
						trackInfoShoutcast = "";
					} else {
						// With a song title, the item title and song title are joined by two line
						// separators, for example "Radio" and "Song" give "Radio", a blank line,
						// then "Song".
						String separator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = pending.title + separator + separator + result.getSongTitle();
						} else {
							trackInfoTitle = pending.title;
						}
						// A non-zero status reads as online; listener counts and bitrate follow on
						// separate lines.
						trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					// Fields for the stream case are blanked so sections from an earlier track do
					// not reappear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pending.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(pending.uri);
				}
			});
		}
	}

	// The track info helpers (Audio26909$17 and $18) are classes of their own and reach the
	// activity through these.
	void cancelTrackInfo() {
		metadataTask = null;
		pendingItem = null;
	}

	// A new track's info opens scrolled to the top.
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Rebuilds the options menu so its items reflect the current state.
	 */
	void prepareTrackInfoView() {
		invalidateOptionsMenu();
	}

	/**
	 * For an expandable playlist, a restart refreshes the ad and repeats whatever the manager last
	 * finished: an expansion runs again, a saved file is reloaded with the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio26909_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Context items carry the row index as their item id and the action as their group id. Group 6
	 * opens track info, groups 1 to 4 set sounds or share, and groups 11 to 19 drive caching and
	 * playback; an id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			int index = id;
			int groupId = item.getGroupId();
			// The progress dialog's onPrepareDialog starts the fetch for pendingItem, so the item
			// must be set before showDialog.
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GET_PODCAST_DATA);
					}
				}
				return true;
			}
			switch (groupId) {
				// Groups 1, 2 and 3 need the write-settings permission first, then storage
				// permission; each step keeps the group and index in the pending fields.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String message = buildShareText(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppColors.getAppName(this, appLabelId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Download then play: the service PLAY intent, with index, playlist id, manager
				// prefix, title and a PendingIntent that reloads the saved playlist, is wrapped in
				// a PendingIntent for the cache service. Fresh request codes from IdGenerator keep
				// these PendingIntents from being merged with earlier ones.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent serviceIntent = new Intent("com.mivorio.dev62321.app247539.audio.action.PLAY", null, this, AudioService.class);
							serviceIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", index);
							serviceIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								serviceIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							serviceIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_MANAGER_PREFIX", Audio26909_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								serviceIntent.putExtra("com.mivorio.dev62321.app247539.extra.TITLE", title);
							}
							Intent loadIntent = Audio26909_PlaylistManager.createLoadIntent(this, "Audio26909_playlist.json");
							serviceIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
							if (autoPlayIntent != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent carries the same data to it.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
								} else {
									Intent intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Plain download without auto-play; live streams and items that are not cacheable
				// are skipped.
				case 12:
					if ((playlist != null)) {
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; with none bound the item is ignored.
				case 13:
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(index);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop apply only when the chosen row is the current track of the list
				// the service is playing.
				case 16:
					if ((audioService != null) && (playlist != null)
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null)
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// Resets saved progress: the current track of the playing list is also sought to
				// 0, any other row only has its cached progress cleared, which needs the cache
				// service; rows are redrawn on any change.
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean changed = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemUri(index), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter myAdapter = playlistView.getAdapter();
							if (myAdapter != null) {
								myAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file directly through a bound cache service, or through a
				// DELETE intent otherwise.
				case 19:
					if ((playlist != null)) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCached(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every listed group reports the item handled, even when its conditions were not met.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if ((position < 0)) {
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu with the position as item id and the group as action, matching
	 * onContextItemSelected. The ringtone entry appears only on devices with phone service; a
	 * missing item keeps the generic header and gets no track info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		int id = position;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}
			PlaylistAdapter.addCacheItems(menu, id, item, cacheService);
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Puts an empty playlist shell with path, modes and id into the manager's current playlist
	 * slot, then asks the manager to expand it from the resource arrays and save it to the JSON
	 * file; the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio26909_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio26909/playlist_247539_62321_26909";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Playlist playlist = expander.build();
		Audio26909_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26909_track_files);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26909_track_titles);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26909_track_descriptions);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26909_track_types);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio26909_playlist.json");
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is younger than maxAge milliseconds;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.action.LOAD", null, this, Audio26909_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio26909_playlist.json");
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist goes to the manager through its static current-playlist slot rather than inside
	 * the Intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.action.SAVE", null, this, Audio26909_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio26909_playlist.json");
		Audio26909_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and swaps its playlist later, then scrolls to the saved
	 * row. Pending auto-play starts only when the service is stopped, or paused on another list,
	 * so audio already playing is not interrupted; the pending flags clear either way.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio26909);
			playlistView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (playlistLayoutManager != null) {
				playlistLayoutManager.scrollToPosition(index);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayFirst = false;
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Null checks guard against being called while fields are still being set up.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the playlist's current index, then looks up the row through the adapter; with no item
	 * there, or no service reference, nothing is played. Otherwise the service gets this playlist
	 * and a PLAY intent for the index.
	 */
	private void playTrack(final int index) {
		int currentTrack = index;
		if (playlist != null) {
			playlist.setCurrentIndex(currentTrack);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem nextItem = null;
		if (adapter != null) {
			nextItem = (AudioItem) adapter.getItem(currentTrack);
		}
		if (nextItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", currentTrack);
				startService(intent);
				// The cached title view is dropped so the next update looks it up again.
				trackTitleView = null;
				// Without a live binding the same PLAY intent is used to bind again, and
				// onServiceConnected redraws the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Mode 0 is MODE_PRIVATE; shuffle and repeat modes live in this named file, apart from the
	 * per-activity scroll preferences.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev62321.app247539.AudioActivity", 0);
		return prefs;
	}

	/**
	 * Reads the persisted name with OFF as default and converts it with valueOf, which throws on
	 * an unknown name; the playlist or service fallback applies only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode theMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			theMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (theMode == null) {
			theMode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				theMode = playlist.repeatMode;
			} else if (audioService != null) {
				theMode = audioService.getRepeatMode();
			}
		}
		return theMode;
	}

	/**
	 * Same scheme as getRepeatMode with SEQUENTIAL as default.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder theMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
			theMode = Playlist.PlaybackOrder.valueOf(modeName);
		}
		if (theMode == null) {
			theMode = Playlist.PlaybackOrder.SEQUENTIAL;
			if (playlist != null) {
				theMode = playlist.playbackOrder;
			} else if (audioService != null) {
				theMode = audioService.getPlaybackOrder();
			}
		}
		return theMode;
	}

	/**
	 * API 23 and later need the user's write-settings grant; earlier versions count as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Only a device that reports PHONE_TYPE_NONE counts as lacking phone service; a missing
	 * TelephonyManager counts as having it.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ((telMan == null) || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * With a title, album, artist and year follow in brackets in that order, each present one
	 * separated by commas: title "T", album "A", year "Y" gives "T (A, Y)". Remote items append a
	 * space and their URI. Without a title the URI alone is used, and the result always goes
	 * through listening_to.
	 */
	private String buildShareText(AudioItem item) {
		String musicTitle = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				musicTitle = title;
				if (hasAlbum || hasArtist || hasYear) {
					musicTitle += " (";
					if (hasAlbum) {
						musicTitle += album;
						if (hasArtist) {
							musicTitle += ", " + artist;
						}
						if (hasYear) {
							musicTitle += ", " + year;
						}
					} else if (hasArtist) {
						musicTitle += artist;
						if (hasYear) {
							musicTitle += ", " + year;
						}
					} else if (hasYear) {
						musicTitle += year;
					}
					musicTitle += ")";
				}
				if (item.isRemote()) {
					if (musicTitle.length() > 0) {
						musicTitle += " ";
					}
					musicTitle += item.uri;
				}
			} else if (((title = item.uri) != null) && (title.length() > 0)) {
				musicTitle = item.uri;
			}
		}
		return getString(R.string.listening_to, musicTitle);
	}

	/**
	 * Stores the request, then sets the sound at once when storage permission is granted.
	 * Otherwise it asks for the permission, after a rationale dialog if the system wants one,
	 * using the menu group as request code so onRequestPermissionsResult can map it back.
	 */
	private void checkStoragePermissionThenSet(int type, int index) {
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio26909.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}
		// menu group 1/2/3 maps to ringtone type 1/2/4
		switch (type) {
			case 1:
				setRingtone(index, 1);
				break;
			case 2:
				setRingtone(index, 2);
				break;
			case 3:
				setRingtone(index, 4);
				break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request codes 1, 2 and 3 are the menu groups and map to ringtone types 1, 2 and 4 as in
	 * checkStoragePermissionThenSet, using the stored row index. The pending request is cleared
	 * whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	// Hands the loaded playlist to the audio service, keeping its current track if it plays the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A different list that does not match the new one is left on the service. A matching list
		// passes its current track on: the service list's current index when it still points at
		// the service's current item, otherwise a search of the new list by item and then by URI;
		// a -1 result leaves the index unchanged.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist sPlaylist = audioService.getPlaylist();
			if (sPlaylist != null) {
				Playlist.prepare();
				if (!sPlaylist.isSameObject((Object) playlist)) {
					if (!sPlaylist.matches(newPlaylist)) {
						return;
					}
					int index = sPlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(sPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new list before it is handed
				// over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False when the cache service is unbound or the path is null or empty; otherwise checks that
	 * the cache's file for this path exists on disk.
	 */
	private boolean isCachedFileAvailable(String path) {
		return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Takes ringtone types, not menu groups: 1 ringtone, 2 notification sound, 4 alarm sound; any
	 * other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		if (type != 4) {
			switch (type) {
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Needs mounted external storage and a valid row. Live streams are refused for every type, and
	 * type 1 is refused on devices without phone service; otherwise SetRingtoneService gets the
	 * item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the request and asks for confirmation; OK opens this package's write-settings page
	 * for RC_WRITE_SETTINGS, while cancel or back drop the request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev62321.app247539"));
								startActivityForResult(intent, RC_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev62321.app247539.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// sameAudioService is computed before the field is replaced, so it compares the
			// service's list with the old playlist; it is true when the service exists and holds
			// no list or a matching one.
			if ("com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean sameAudioService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
					sameAudioService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist playlist = Audio26909_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// Persisted shuffle and repeat modes override whatever the loaded file
					// contains.
					Audio26909.this.playlist = playlist;
					Audio26909.this.playlist.repeatMode = repeatMode;
					Audio26909.this.playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(Audio26909.this.playlist);
					refreshPlaylistView();
					syncCache();
					updateModeIcons();
					// Saving again keeps the manager's file in step with the modes just applied.
					savePlaylist();
					// When the service held the old list, the new one is forced onto it, even
					// where syncServicePlaylist declined to hand it over.
					if (sameAudioService) {
						audioService.setPlaylist(Audio26909.this.playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerUi();
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale saved playlist is rebuilt by expanding the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameAudioService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
					sameAudioService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getShuffleMode();
				Playlist playlist = Audio26909_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio26909.this.playlist = playlist;
					Audio26909.this.playlist.repeatMode = repeatMode;
					Audio26909.this.playlist.playbackOrder = playbackOrder;
					syncServicePlaylist(Audio26909.this.playlist);
					refreshPlaylistView();
					syncCache();
					updateModeIcons();
					if (sameAudioService) {
						audioService.setPlaylist(Audio26909.this.playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev62321.app247539.Audio26909.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is converted with valueOf; only ERROR_EXPANDING has a visible
				// effect, ending the refresh animation.
				String statusString = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A finished cache load triggers a new sync so row states follow the cache.
			if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) {
				syncCache();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about any list but this screen's are ignored, so another screen's
			// playback never changes these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.STATE");
				intent.getIntExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the new title and the pause button and resets progress
					// before playback begins.
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the bar and blanks the title unless it already reads
					// no_track.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing does a full redraw, which also restarts the once-a-second
						// progress polling.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so their playing markers follow the
				// service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED".equals(action)) {
				if ((seekBar != null)) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.mivorio.dev62321.app247539.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the service is stopped a real title is
				// blanked instead, as in the Stopped case.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev62321.app247539.broadcast.ERROR".equals(action)) {
				// Service errors take the place of the title.
				String message = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Without the menu item yet, the request is flagged for onCreateOptionsMenu instead of being
	 * lost.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Reconciles the cache's per-item flags and states with the files on disk and with what the
	 * service is playing, off the UI thread. The audio field must be set before execute, as
	 * syncCache does; the result is a Boolean telling whether any item changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio26909 audio;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = audio.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (audio.cacheService != null)) {
				// Read once per run so the whole pass uses one policy.
				boolean shouldKeepFile = CachePolicy.isCachingEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (audio.audioService != null) {
					boolean playingCurrentPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared against
					// instead of a real item.
					AudioItem currentItem = playingCurrentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = audio.playlist.size();
					changed = false;
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = audio.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentItem);
							if (audio.cacheService.isItemDownloaded(url)) {
								CacheItem cacheItem = audio.cacheService.getCacheItem(url);
								if (cacheItem.cached) {
									// A cached item loses its flag when caching is off or its file
									// is gone; a DOWNLOADED item becomes cached when both hold, or
									// falls back to NONE otherwise.
									if (!(shouldKeepFile && audio.isCachedFileAvailable(url))) {
										audio.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (shouldKeepFile && audio.isCachedFileAvailable(url)) {
										audio.cacheService.setItemFlag(url, true);
									} else {
										audio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded only with auto-download on; a
								// PLAYING or STREAMING mark left on an item that is no longer the
								// current track of the playing list becomes STOPPED.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										audio.cacheService.download(audioItem.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& (!playingCurrentPlaylist || !isCurrentItem)) {
									audio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item is marked STREAMING or PLAYING while audio plays,
							// PAUSED when paused, and left as is in any other state.
							if (playingCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audio.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								audio.cacheService.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the cached flags are reconciled; play states are not
					// touched.
					int playlistSize = audio.playlist.size();
					changed = false;
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = audio.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (audio.cacheService.isItemDownloaded(url)) {
								CacheItem cacheItem = audio.cacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (shouldKeepFile && audio.isCachedFileAvailable(url)) {
										continue;
									}
									audio.cacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (shouldKeepFile && audio.isCachedFileAvailable(url)) {
										audio.cacheService.setItemFlag(url, true);
									} else {
										audio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (audio.playlist != null) {
				AudioCacheService service = audio.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean dataChanged = (Boolean) result;
			// Rows are redrawn only when something changed and the task was not cancelled, for
			// example by onStop.
			if (!isCancelled() && dataChanged && (audio.playlistView != null)) {
				RecyclerView.Adapter adapter = audio.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// The cache's flags follow the files on disk once the screen holds both its playlist and its
	// cache service.
	private void syncCache() {
		// Each call starts a new task and keeps only the newest in the field, so onStop can cancel
		// only that one.
		if (playlist != null && cacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.audio = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * False for a null URL or the one stored in lastBadHtml; any other URL counts as new, for
	 * example a second stream after the first failed.
	 */
	private boolean isNewHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
}
