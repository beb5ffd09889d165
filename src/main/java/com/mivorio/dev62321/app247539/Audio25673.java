/*
 * Shows a list of audio tracks with transport controls and drives AudioService through
 * start-service intents, while also staying bound to it to read its state. onStart binds the
 * player and cache services and registers four local broadcast receivers, and onStop undoes all of
 * it, so playback, cache and playlist manager updates reach the screen only while it is started.
 * The playlist is either built at once from resource arrays or, when expandable, loaded, expanded
 * and saved through Audio25673_PlaylistManager, whose broadcasts install it and hand it to the
 * service. Shuffle and repeat modes persist in shared preferences and are reapplied to every
 * playlist the screen installs. A per-track context menu opens a track info dialog filled by
 * background tasks, sets ringtone, notification or alarm sounds after two permission steps, shares
 * a description, and starts or removes cache downloads.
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
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own button click, row click and context menu listener, so the control
 * buttons and the PlaylistAdapter rows all report into the methods below. The two
 * ServiceConnection fields near the end fill audioService and audioCacheService, and most methods
 * check those for null because either may not be connected yet.
 */
public class Audio25673 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	@Override
	public final void onItemClick(int i)
	{
		// Negative positions stop here, before playTrack would set them as the playlist's current
		// index and ask the adapter for that row.
		if (i < 0)
		{
			return;
		}

		playTrack(i);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int i)
	{
		// The menu is built only for a position the playlist accepts. Every entry below uses its
		// action constant as the group id and the track position as the item id;
		// onContextItemSelected decodes the pair in that order, so both methods must use the same
		// GROUP_ values.
		if (playlist != null && playlist.isValidIndex(i))
		{
			AudioItem ai = playlist.getItem(i);
			if (ai != null)
			{
				contextMenu.setHeaderTitle(ai.title);
				contextMenu.add(GROUP_TRACK_INFO, i, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// hasTelephony also returns true when no TelephonyManager is available, so the
			// ringtone entry is hidden only on devices that report PHONE_TYPE_NONE.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				contextMenu.add(GROUP_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				contextMenu.add(GROUP_NOTIFICATION, i, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				contextMenu.add(GROUP_ALARM, i, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				contextMenu.add(GROUP_SHARE, i, 0, R.string.audio_context_menu_share);
			}

			// PlaylistAdapter adds further entries for the same position; the second switch in
			// onContextItemSelected is where the cache and playback groups are handled.
			PlaylistAdapter.addCacheItems(contextMenu, i, playlist.getItem(i), audioCacheService);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio25673_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The write-settings screen is opened by requestSettingsPermission, which first stores the
		// group and track index in permissionRequestCode and permissionTrackIndex. Returning here
		// resumes that request only if the permission is now held; otherwise both are reset to
		// their no-request values. The superclass still receives every result, this one included.
		if (requestCode == WRITE_SETTINGS_RESULT)
		{
			if (canWriteSettings())
			{
				// Permission has been granted, set sound
				if (permissionRequestCode != REQUEST_CODE_NO_REQUEST && permissionTrackIndex != -1)
				{
					setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else
			{
				permissionRequestCode = REQUEST_CODE_NO_REQUEST;
				permissionTrackIndex = -1;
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
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();

			if (id == R.id.play)
			{
				// Play hands this screen's playlist to the service before starting it, so the
				// service plays these tracks even if it held another playlist. The index sent is
				// the playlist's current one, or 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this,
						audioService.getClass());
					intent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null,
						this,
						audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
						this,
						audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service already holds this playlist, prev and next go to the service;
				// otherwise only the local cursor moves and the list is redrawn so its highlighted
				// row follows, and nothing starts playing.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null,
						this,
						audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null,
						this,
						audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The toggle reads the persisted mode rather than playlist.playbackOrder, so it
				// works before any playlist exists; setShuffleMode then writes the new mode back
				// to the same preference.
				Playlist.PlaybackOrder playlistMode = loadShuffleMode();
				if (playlistMode == Playlist.PlaybackOrder.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting
				// from the persisted value; setRepeatMode applies it to the service and playlist,
				// stores it and shows the matching toast.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Menu items carry the track position as the item id and the action as the group id, as
		// added in onCreateItemContextMenu. An id of -1 is not a track entry.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();

		// The info request only records the item and opens the progress dialog; onPrepareDialog
		// for DIALOG_GETTING_TRACK_INFO reads pendingItem and starts the background fetch, so
		// pendingItem must be set before showDialog.
		if (group == GROUP_TRACK_INFO)
		{
			if (this.playlist != null)
			{
				AudioItem ai = playlist.getItem(position);
				if (ai != null)
				{
					ai.type.isLiveStream();
					this.pendingItem = ai;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (group)
		{
			// For the three sound targets the system write-settings permission is checked first,
			// and setSoundWithPermission then deals with storage permission. A disabled entry
			// still returns true, so the selection is consumed either way.
			case GROUP_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(GROUP_RINGTONE, position);
					}
					else
					{
						requestSettingsPermission(GROUP_RINGTONE, position);
					}
				}
				return true;
			case GROUP_NOTIFICATION:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(GROUP_NOTIFICATION, position);
					}
					else
					{
						requestSettingsPermission(GROUP_NOTIFICATION, position);
					}
				}
				return true;
			case GROUP_ALARM:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(GROUP_ALARM, position);
					}
					else
					{
						requestSettingsPermission(GROUP_ALARM, position);
					}
				}
				return true;
			case GROUP_SHARE:
				if (shareMenuEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem ai = playlist.getItem(position);
						if (ai != null)
						{
							// describeTrack builds the share text; an empty result falls back to
							// the app name inside the listening_to string.
							String text = describeTrack(ai);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;
			default:
				break;
		}

		// Cache and playback groups reach this second switch. Cases that return leave without the
		// analytics calls at the end; only a started download-and-play and the play or stream
		// cases break out and reach them.
		switch (group)
		{
			case GROUP_CACHE_DOWNLOAD_AND_PLAY:
				if (this.playlist != null)
				{
					AudioItem ai = this.playlist.getItem(position);
					if (ai != null &&
						ai.isCacheable() &&
						!ai.type.isLiveStream())
					{
						// Each autoplay PendingIntent gets a fresh request code from IdGenerator
						// because Android matches PendingIntents by request code and Intent
						// filter, ignoring extras; with a shared code and flags 0, getService
						// would hand back an earlier PendingIntent still carrying an earlier
						// track's extras.
						int requestCode = IdGenerator.next();
						Playlist localPlaylist = this.playlist;
						String title = ai.title;
						// Build an intent to play this track after it has been cached
						Intent autoplayIntent = new Intent("com.mivorio.dev62321.app247539.audio.action.PLAY",
							null,
							this,
							AudioService.class);
						autoplayIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX",
							position);
						autoplayIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
						if (localPlaylist != null)
						{
							autoplayIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_ID",
								localPlaylist.id);
						}
						autoplayIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_MANAGER_PREFIX",
							Audio25673_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							autoplayIntent.putExtra("com.mivorio.dev62321.app247539.extra.TITLE", title);
						}

						// Besides the track index, the autoplay intent carries the playlist id,
						// the manager's action prefix and a second PendingIntent that loads
						// PLAYLIST_FILENAME through the playlist manager, each with its own
						// IdGenerator request code.
						Intent intent = Audio25673_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						autoplayIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
								IdGenerator.next(),
								intent,
								0));

						PendingIntent pendingIntent = PendingIntent.getService(this,
							requestCode,
							autoplayIntent, 0);
						if (pendingIntent != null)
						{
							// A connected cache service is called directly; without one, the same
							// request goes out as a DOWNLOAD intent whose extras carry the URI,
							// the autoplay flag and the PendingIntent, and startService starts the
							// service to handle it.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(ai.uri, false, true, pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI",
									ai.uri);
								downloadIntent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY_INTENT",
									pendingIntent);
								startService(downloadIntent);
							}
							break;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			case GROUP_CACHE_DOWNLOAD:
				if (this.playlist != null)
				{
					AudioItem ai = this.playlist.getItem(position);
					if (ai != null &&
						ai.isCacheable() &&
						!ai.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(ai.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", ai.uri);
							intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			case GROUP_CACHE_CANCEL:
				if (this.playlist != null &&
					audioCacheService != null)
				{
					AudioItem ai = this.playlist.getItem(position);
					if (ai != null)
					{
						audioCacheService.cancelDownload(ai.uri);
					}
				}
				return true;
			case GROUP_STREAM:
			case GROUP_PLAY:
				playTrack(position);
				break;
			case GROUP_PAUSE:
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track, so choosing them on another row does nothing. startIndex
				// and auto start are reset before the intent is sent.
				if (audioService != null &&
					playlist != null)
				{
					boolean playing = playlist.matches(audioService.getPlaylist());
					if (playing && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case GROUP_STOP:
				if (audioService != null &&
					playlist != null)
				{
					boolean playing = playlist.matches(audioService.getPlaylist());
					if (playing &&
						playlist.isCurrentIndex(position))
					{
						// Stop playing this item
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
							this,
							audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case GROUP_CACHE_RESET_THIS:
				if (audioService != null &&
					playlist != null)
				{
					// Resetting rewinds the service to 0 when this row is the one playing, and in
					// both cases stores 0 as the item's progress in the cache service when it is
					// connected; the list is redrawn only when one of these happened.
					boolean dataChanged = false;

					boolean playing = playlist.matches(audioService.getPlaylist());
					boolean playingThis = playing && playlist.isCurrentIndex(position);

					if (playingThis)
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						}
						dataChanged = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						dataChanged = true;
					}

					if (dataChanged)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case GROUP_CACHE_DELETE:
				// Delete follows the same pattern as download: a direct call when the cache
				// service is connected, otherwise a DELETE intent carrying the item's URI.
				if (this.playlist != null)
				{
					AudioItem ai = this.playlist.getItem(position);
					if (ai != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(ai.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", ai.uri);
							startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio25673_activity_title);

		// The controls layout is inflated before the button lookups that follow. setInflatedId(-1)
		// leaves the inflated root with the id from its own layout, which is the id
		// onToolbarSwatchReady later finds as R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null)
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

		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setOnClickListener(this);
		}
		ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setOnClickListener(this);
		}

		// Get the list
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// trackList is taken to exist in the layout; playTrack, the receivers and updatePlaybackUi
		// call trackList.getAdapter() without a null check.
		trackList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// -1 marks accentColor as unset, so any value already in the field is kept.
		if (accentColor == -1)
		{
			accentColor = AppColors.getAppNameResId(this);
		}

		boolean gettingTrackInfo;
		// A restored pendingItem means a metadata fetch was pending when state was saved;
		// gettingTrackInfo then becomes true and, together with showingTrackInfo, decides the
		// playlist's maximum age further down. The title, spinner and refresh flags come back from
		// the same bundle keys onSaveInstanceState writes.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}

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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// autoPlayTrack stays -1 when the launching intent has no AutoPlayTrack extra;
			// refreshTrackList or the player connection plays that index once both a playlist and
			// the service exist, then sets it back to -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		startPlaybackPending = false;

		// An expandable playlist is loaded asynchronously through Audio25673_PlaylistManager and
		// arrives by broadcast; its maximum age is FRESHNESS_MS normally and 0 while a track info
		// dialog is shown or being fetched. A fixed playlist is built here from the four resource
		// arrays, with the persisted modes and this class's name as id, the same id expandPlaylist
		// uses, and shown at once.
		if (Audio25673_PlaylistManager.isLoading(this) == false)
		{
			// Does the app support an expandable playlist?
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio25673_track_types,
				R.array.Audio25673_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? FRESHNESS_MS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_DIR;
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
					R.array.Audio25673_track_files,
					R.array.Audio25673_track_titles,
					R.array.Audio25673_track_descriptions,
					R.array.Audio25673_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.playbackOrder = loadShuffleMode();
				trackExpander.repeatMode = loadRepeatMode();
				trackExpander.id = getClass().getName();

				this.playlist = trackExpander.build();
				refreshTrackList();
			}
		}
		else
		{
			// While the manager is already loading, the flags come from the saved bundle on
			// recreation and are recomputed only on a fresh start. If an expansion is running the
			// spinner is requested, and startRefreshAnimation defers it when the menu does not
			// exist yet.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio25673_track_types,
					R.array.Audio25673_track_files);
			}

			if (Audio25673_PlaylistManager.isExpanding(this))
			{
				// Show refreshing
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colors from the toolbar theme; onToolbarSwatchReady
		// calls it again later with an extracted text color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset. OK and cancel both clear
				// showingTrackInfo, so the flag is false once the dialog is gone.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch, clears the pending
				// item and removes the dialog, so the next showDialog builds a fresh one through
				// onCreateDialog. When infoTask is already null nothing is done.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Do we have a share action?
		if (shareActionVisible)
		{
			// Make share always visible, if available
			final int shareActionId = R.id.share;
			MenuItem item = menu.findItem(shareActionId);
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
			// Remove the share option
			menu.removeItem(R.id.share);
		}

		// With a refresh action the item is kept in refreshItem so startRefreshAnimation can
		// expand it, and a spinner requested before the menu existed starts now. Without one, the
		// item is removed and refreshItem cleared, so both animation helpers only touch the flag.
		if (needRefreshAction)
		{
			// Update the action item
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;

			// Remove the refresh option
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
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
		// The fetch is cancelled and pendingItem cleared on destroy; onSaveInstanceState runs
		// before this, so a saved bundle still carries the item for onCreate.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int id = item.getItemId();

		switch (id)
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
			{
				// The list position is saved before expanding so refreshTrackList can scroll back
				// to it when the expanded playlist arrives.
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.share:
			{
				String subject = "";

				// Share prefers the service's now-playing text, ignoring it when it equals the
				// no_track string, and appends the URI of a remote current item after a space.
				// Without a service track it describes the playlist's current item. Example: text
				// "Song" from a remote item gives listening_to("Song") followed by a space and
				// that item's URI.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null &&
						title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						subject = getString(R.string.listening_to, title);
					}

					// Add the station
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isRemote())
					{
						if (subject.length() > 0)
						{
							subject += " ";
						}
						subject += ai.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					subject = describeTrack(playlist.getCurrentItem());
				}

				if (subject.length() == 0)
				{
					subject = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
				}

				// Startup sharer
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
				startActivity(intent);
			}
			break;

			case R.id.shuffle_mode_off:
				// The shuffle entries apply the mode yet leave handled false, so
				// super.onOptionsItemSelected also receives them.
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
						this,
						audioService.getClass());
					startService(intent);
				}
				break;
			default:
				handled = false;
				break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		else
		{
			return true;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Each time the screen leaves the foreground the first fully visible row, player state and
		// current track are written; refreshTrackList reads the row back as listIndex.
		savePlaybackState();

		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Set the track info dialog values
		if (id == DIALOG_TRACK_INFO)
		{
			// Only a dialog that should be showing, with an inflated view, is filled. Each of the
			// artist, album, year, trackInfoShoutcast and description sections below shows its
			// heading, divider line and text only when its string is non-empty and hides all three
			// otherwise; fillTrackInfo always sets artist, album and year to "", so those stay
			// hidden.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					// An empty or null title shows the track_has_no_title string instead.
					tv.setText(trackInfoTitle != null &&
						trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				if (true)
				{
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				if (true)
				{
					View heading = trackInfoView.findViewById(R.id.album_heading);
					View line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				if (true)
				{
					View heading = trackInfoView.findViewById(R.id.year_heading);
					View line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				if (true)
				{
					View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				if (true)
				{
					View heading = trackInfoView.findViewById(R.id.description_heading);
					View line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// Restore the scroll position once the view has been laid out
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem ai = pendingItem;
			if (ai != null)
			{
				// Live streams are fetched by MetadataTask only when hasNewHtml reports the URI
				// differs from lastHtml; otherwise the dialog opens at once with
				// TrackInfo2.empty(), and fillTrackInfo then gives only title and description.
				if (ai.type.isLiveStream())
				{
					if (hasNewHtml(ai.uri))
					{
						pendingItem = ai;
						MetadataTask.Callback listener = new Audio25673$16(this, ai);
						MetadataTask fetcher = new MetadataTask(listener);
						infoTask = fetcher;
						fetcher.execute(new String[] { ai.uri });
						return;
					}
					showTrackInfo(ai, TrackInfo2.empty());
					return;
				}

				pendingItem = ai;
				TrackInfoCallback listener = new Audio25673$17(this, ai);
				// Asset tracks are opened from the app's assets under the playlist folder, or
				// PLAYLIST_DIR when there is no playlist. Example: folder
				// "Audio25673/playlist_247539_62321_25673" and uri "intro.mp3" give
				// "Audio25673/playlist_247539_62321_25673/intro.mp3"; a null or empty folder
				// leaves the uri as it is.
				if (ai.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try
					{
						String filename = ai.uri;
						String localPlaylistDir = playlist != null ? playlist.folder : PLAYLIST_DIR;
						if (localPlaylistDir != null && !"".equals(localPlaylistDir))
						{
							filename = localPlaylistDir + "/" + filename;
						}

						task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, task and item are cleared and
						// Audio25673$18 is posted to the main handler instead of starting a fetch.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (mainHandler != null)
						{
							mainHandler.post(new Audio25673$18(this, ai));
						}
						return;
					}
				}

				// Any other item has its metadata read by StreamMetadataTask from its URI. Every
				// path stores its task in infoTask so cancelling the progress dialog or destroying
				// the activity can cancel it.
				StreamMetadataTask task = new StreamMetadataTask(listener);
				infoTask = task;
				task.execute(new String[] { ai.uri });
				return;
			}

			// With no pending item no task starts, and Audio25673$19 is posted to the main
			// handler.
			if (mainHandler != null)
			{
				mainHandler.post(new Audio25673$19(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Get the shuffle values
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				// The radio items are checked from the persisted modes, the same source the
				// shuffle and repeat buttons read, so menu and buttons agree.
				item = sub.findItem(loadShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int id;
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = sub.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[],
	                                       int[] grantResults)
	{
		// The request code is the GROUP_ constant that setSoundWithPermission passed to
		// requestPermissions, mapped here to its RingtoneManager type; the track index was saved
		// in permissionTrackIndex before the request. A denied request sets nothing.
		switch (requestCode)
		{
			case GROUP_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case GROUP_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case GROUP_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset the request
		permissionRequestCode = REQUEST_CODE_NO_REQUEST;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is refreshed on restart, chosen by the manager's stored
		// status: EXPANDED runs a new expansion, SAVED reloads the file within FRESHNESS_MS, and
		// any other status leaves the playlist as it is.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio25673_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(FRESHNESS_MS);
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// These keys are the ones onCreate reads back. pendingItem is written only while a fetch
		// is pending, and the scroll offset is read from the live dialog and written only while it
		// shows.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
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
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bindService while the first connection is still pending;
		// playerConnection sets serviceBound on connect, and onStop clears both after unbinding.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev62321.app247539.audio.action.START", null,
				this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection,
				Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Create filter to handle various broadcast types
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Set up set ringtone receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Set up set playlist manager
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Also set state of player
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio25673_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// The sync task is cancelled so its onPostExecute, which checks isCancelled, leaves the
		// list alone after stop.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached title view and seek bar are dropped so they are looked up again;
		// progressRunnable stops re-posting itself once seekBar is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int text)
	{
		// -1 means no swatch; the controls bar background is then left unchanged, but the text
		// color is still applied.
		if (swatch != -1)
		{
			swatchColor = swatch;
			LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
			if (v != null)
			{
				v.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColors(text);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev62321.app247539.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A loaded playlist replaces the screen's one. playlistWasPlaying is true when a
			// service is connected and either has no playlist or holds one matching the old local
			// playlist; only then is the new playlist given to the service again after
			// switchToPlaylist. Example: a service holding another screen's playlist gives false,
			// and that playback is left alone.
			if ("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playlistWasPlaying = true;
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					playlistWasPlaying = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.PlaybackOrder shuffleMode = loadShuffleMode();

				// Check for a playlist here, because if the app isn't configuring the playlist, this could be null
				Playlist loadedPlaylist = Audio25673_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The persisted modes overwrite whatever the loaded playlist carries, so the
					// last choice made on the buttons or menu applies.
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;

					switchToPlaylist(playlist);

					// Update playlist settings
					refreshTrackList();
					syncCache();
					updateModeIcons();

					// Save the new playlist
					savePlaylist();

					if (playlistWasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					isProgressUpdateEnabled();
					updatePlaybackUi();
					isDebugLoggingEnabled();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						blinkTitle();
					}
					isCacheSyncEnabled();
				}
			}
			else if ("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// NOT_LOADED starts an expansion, whose PLAYLIST_EXPANDED broadcast later installs
				// the result.
				expandPlaylist();
			}
			else if ("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// An expanded playlist is installed like a loaded one but not saved here, because
				// expandPlaylist already asks the manager to save after expanding; the spinner
				// stops whether or not a playlist arrived.
				boolean playlistWasPlaying = true;
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					playlistWasPlaying = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.PlaybackOrder shuffleMode = loadShuffleMode();

				// Check for a playlist here, because if the app isn't configuring the playlist, this could be null
				Playlist loadedPlaylist = Audio25673_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;

					switchToPlaylist(playlist);

					// Update playlist settings
					refreshTrackList();
					syncCache();
					updateModeIcons();

					if (playlistWasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isCacheSyncEnabled();
				}

				// Stop the refresh animation
				stopRefreshAnimation();
			}
			else if (!"com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
				"com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Errors carry a PlaylistStatus name, and valueOf throws IllegalArgumentException
				// for a name the enum lacks. Only ERROR_EXPANDING changes the screen, by stopping
				// the spinner.
				String statusName = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Stop the refresh animation
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// syncCache runs only for BROADCAST_LOADED, the single action this receiver's filter
			// registers.
			if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction()))
			{
				syncCache();
			}
			isCacheSyncEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are dropped while no service is connected or it holds another playlist,
			// so another screen's playback does not move these controls.
			if (isPlayingCurrentPlaylist() == false)
			{
				// The receiver didn't get unregistered in time, do nothing
				return;
			}

			if ("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.STATE");
				intent.getIntExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
				// The state name goes through PlaybackState.valueOf, which throws for a null or
				// unknown name. Preparing and Stopped reset the seek bar and time to 0:00, Stopped
				// also blanks the title unless it shows no_track, Playing re-reads the full
				// service state, and Paused starts the time blinker. The list is redrawn
				// afterwards for every state.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTitleBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					}
					break;
					case Stopped:
					{
						resetProgress();
						updatePlayButtons(false);
						stopTitleBlink();

						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;
					case Playing:
					{
						isProgressUpdateEnabled();
						updatePlaybackUi();
						updatePlayButtons(true);
						stopTitleBlink();
					}
					break;
					case Paused:
					{
						updatePlayButtons(false);
						blinkTitle();
					}
					break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position moves the seek bar and is formatted by TimeFormatter for the time
				// text; once onStop has nulled seekBar these updates are ignored.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev62321.app247539.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					isDebugLoggingEnabled();
				}
			}
			else if ("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingUpdateEnabled();
				String text = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text while the service is stopped becomes
				// blank unless no_track is already shown, matching what the Stopped state leaves.
				if (text == null ||
					text.length() == 0)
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
			else if (!"com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED".equals(action) &&
				"com.mivorio.dev62321.app247539.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's per-item records with the files on disk and, when the player
	 * service is connected, with what it is playing. doInBackground runs on a worker thread and
	 * reaches the playlist and services through the activity field, which syncCache sets before
	 * execute. It returns whether any record changed, and onPostExecute redraws the list on the
	 * main thread only in that case.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio25673 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist localPlaylist = activity.playlist;
			boolean uiChanged = false;
			if (localPlaylist != null && activity.audioCacheService != null)
			{
				boolean cachingEnabled = CachePolicy.isCachingEnabled();
				boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// playingItem is AudioItem.empty() when the service plays another playlist;
					// playlistPlaying is false then, so the play-state updates further down are
					// skipped for every row.
					AudioItem playingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					String url;
					int count = activity.playlist.size();
					uiChanged = false;
					// Check the items in the playlist
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null)
						{
							continue;
						}
						url = ai.uri;

						boolean isPlayingItem = ai.matches(playingItem);

						// For a downloaded record: a cached flag whose file is gone, or with
						// caching off, is cleared; a DOWNLOADED record without the flag gains it
						// when the file exists and drops to NONE otherwise. Example: caching on,
						// ci.cached true and no file at getItemPath(url) gives setItemFlag(url,
						// false) and uiChanged true.
						if (activity.audioCacheService.isItemDownloaded(url))
						{
							CacheItem ci = activity.audioCacheService.getCacheItem(url);

							if (ci.cached)
							{
								// Make sure the cached file is still there
								if (!(cachingEnabled && activity.isCachedFileAvailable(url)))
								{
									activity.audioCacheService.setItemFlag(url, false);
									uiChanged = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cachingEnabled && activity.isCachedFileAvailable(url))
								{
									// The item has been downloaded
									activity.audioCacheService.setItemFlag(url, true);
								}
								else
								{
									// The item has been cleared
									activity.audioCacheService.setItemStatus(url,
										CacheItem.CacheState.NONE);
								}
								uiChanged = true;
							}

							CacheItem.CacheState currentState = ci.state;
							// A QUEUED record starts downloading when auto download is on and the
							// item is cacheable and not live. A PLAYING or STREAMING record
							// becomes STOPPED unless its row is the one the service is playing
							// from this playlist.
							if (downloadQueued && currentState == CacheItem.CacheState.QUEUED)
							{
								if (ai.isCacheable() && !ai.type.isLiveStream())
								{
									// Get this item started downloading
									activity.audioCacheService.download(ai.uri);
								}
							}
							else if ((currentState == CacheItem.CacheState.PLAYING ||
								currentState == CacheItem.CacheState.STREAMING) &&
								(!playlistPlaying || !isPlayingItem))
							{
								activity.audioCacheService.setItemStatus(url,
									CacheItem.CacheState.STOPPED);
								uiChanged = true;
							}
						}

						// This runs for the playing row whether or not it was downloaded:
						// STREAMING or PLAYING while the service plays, PAUSED while paused, and
						// no change when stopped.
						if (playlistPlaying && isPlayingItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									// The item is still streaming
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
								uiChanged = true;
							}
							else if (activity.audioService.isPaused())
							{
								// The item is paused
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								uiChanged = true;
							}
						}
					}
				}
				else
				{
					// Without the player service the loop only repairs cached flags and DOWNLOADED
					// records; rows needing no change continue before uiChanged is set.
					int count = activity.playlist.size();
					uiChanged = false;
					// Check the items in the playlist
					String url;
					CacheItem ci;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null)
						{
							continue;
						}

						url = ai.uri;

						if (activity.audioCacheService.isItemDownloaded(url))
						{
							ci = activity.audioCacheService.getCacheItem(url);

							// If the item is cached, make sure the cached version is available
							if (ci.cached)
							{
								if (cachingEnabled && activity.isCachedFileAvailable(url))
								{
									continue;
								}
								activity.audioCacheService.setItemFlag(url, false);
							}
							else
							{
								if (ci.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (cachingEnabled && activity.isCachedFileAvailable(url))
								{
									// The item has been downloaded
									activity.audioCacheService.setItemFlag(url, true);
								}
								else
								{
									// The item has been cleared
									activity.audioCacheService.setItemStatus(url,
										CacheItem.CacheState.NONE);
								}
							}
							uiChanged = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// The result is boxed because the task is untyped; onPostExecute casts it back to
			// Boolean.
			return new Boolean(uiChanged);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled task or a missing list view skips the redraw.
			if (!isCancelled() && changed && activity.trackList != null)
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	// The cache's flags follow the files on disk once the screen holds both its playlist and its
	// cache service.
	private void syncCache()
	{
		// Each call starts a new task and keeps only the latest in cacheSyncTask, the one onStop
		// cancels.
		if (playlist != null && audioCacheService != null)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	private static boolean isProgressUpdateEnabled()
	{
		return true;
	}

	private static boolean isDebugLoggingEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingUpdateEnabled()
	{
		return true;
	}

	private static boolean isCacheSyncEnabled()
	{
		return false;
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private void startRefreshAnimation()
	{
		// startProgressWhenReady is also written to the saved bundle, so a spinner deferred for a
		// missing menu survives recreation.
		boolean startWhenReady;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		}
		else
		{
			// The menu isn't ready yet, start once it is
			startWhenReady = true;
		}

		startProgressWhenReady = startWhenReady;
	}

	private void stopRefreshAnimation()
	{
		// Clearing the flag also drops a start that was deferred until the menu exists.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void updatePlayButtons(boolean playing)
	{
		// Pause shows only when playback is on and the service holds this playlist; otherwise play
		// shows. Example: updatePlayButtons(true) while the service plays another screen's
		// playlist still shows play.
		final boolean on = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (on)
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
			if (on)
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

	private void setTrackTitle(String title)
	{
		// statusText keeps the title for onSaveInstanceState and for the no_track comparisons in
		// the receivers, and is updated even when no title view is found.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void stopTitleBlink()
	{
		// The blinker toggles currentTimeView; stopping it makes the view visible so it is not
		// left hidden mid-blink. Nothing happens while currentTimeView has not yet been looked up.
		if (blinkTimer != null && currentTimeView != null)
		{
			// Stop animating the time view
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void blinkTitle()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	private boolean hasNewHtml(String url)
	{
		// True when the URI is non-null and differs from lastHtml. Example: lastHtml null and any
		// URI gives true; a URI equal to lastHtml gives false, so onPrepareDialog opens empty info
		// instead of fetching.
		String lastUrl = url;
		return lastUrl != null && !lastUrl.equals(lastHtml);
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// The file counts only when the cache service is connected, the name is non-empty and the
		// path the service derives from it exists on disk.
		return audioCacheService != null &&
			fileName != null &&
			fileName.length() > 0 &&
			new File(audioCacheService.getItemPath(fileName)).exists();
	}

	private String describeTrack(AudioItem ai)
	{
		// Worked example: title "Song", album "LP", artist "Band", year "1999" give "Song (LP,
		// Band, 1999)"; artist only gives "Song (Band)"; a remote item then gets a space and its
		// URI. Without a title the URI alone is used, and the result is always wrapped in the
		// listening_to string.
		String description = "";
		if (ai != null)
		{
			String title = ai.title;
			if (title != null && title.length() > 0)
			{
				String album = ai.album;
				String artist = ai.artist;
				String year = ai.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				if (ai.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += ai.uri;
				}

				description = title;
			}
			else
			{
				String url = ai.uri;
				if (url != null && url.length() > 0)
				{
					description = ai.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	private void setShuffleMode(Playlist.PlaybackOrder newMode, String shuffleText)
	{
		if (playlist != null)
		{
			// The local playlist is reshuffled on every switch to SHUFFLE. The service's playlist
			// is shuffled only when its order differs from the local one, or when there is no
			// local playlist.
			playlist.playbackOrder = newMode;
			if (newMode == Playlist.PlaybackOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		// Get the audio playlist
		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.playbackOrder = newMode;
			if (newMode == Playlist.PlaybackOrder.SHUFFLE)
			{
				// If the audio playlist isn't the loaded playlist, then shuffle it
				if (playlist != null)
				{
					if (!audioPlaylist.hasSameOrder(playlist))
					{
						audioPlaylist.shuffle();
					}
				}
				else
				{
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(newMode);

		// Remember this application-wide
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, newMode.name());
				editor.commit();
			}
		}

		// Menu selections pass null text, so only taps on the control buttons show a toast.
		if (shuffleText != null &&
			shuffleText.length() > 0)
		{
			showToast(shuffleText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String repeatText)
	{
		// The service, the local playlist, the icon and the preference all receive the new mode;
		// loadRepeatMode later reads it back from the preference.
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}

		if (repeatText != null &&
			repeatText.length() > 0)
		{
			showToast(repeatText);
		}
	}

	private void updateShuffleIcon(Playlist.PlaybackOrder mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int tint;
			// SEQUENTIAL tints the shuffle icon with secondaryColor and SHUFFLE with primaryColor,
			// the two colors applyThemeColors derives.
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = secondaryColor;
					break;
				case SHUFFLE:
					tint = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int tint;
			// ONE_TRACK switches to the repeat-one drawable while OFF and ALL_TRACKS use the plain
			// repeat drawable and differ by tint; the setColorFilter after the switch sets the
			// final tint for all three.
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setSoundWithPermission(int ringtoneType,
	                                    int currentTrackIndex)
	{
		// Set the permission request code
		permissionRequestCode = ringtoneType;
		permissionTrackIndex = currentTrackIndex;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; after the user
				// sees the explanation, try again to request the permission.
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// OK on the rationale requests storage permission with the
									// saved group as request code; the answer arrives in
									// onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Audio25673.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = REQUEST_CODE_NO_REQUEST;
									permissionTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = REQUEST_CODE_NO_REQUEST;
							permissionTrackIndex = -1;
						}
					});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				ringtoneType);
			return;
		}

		// Example: GROUP_NOTIFICATION maps to RingtoneManager.TYPE_NOTIFICATION; any group other
		// than the three sound groups sets nothing.
		switch (ringtoneType)
		{
			case GROUP_RINGTONE:
				setRingtone(currentTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case GROUP_NOTIFICATION:
				setRingtone(currentTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case GROUP_ALARM:
				setRingtone(currentTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		permissionRequestCode = REQUEST_CODE_NO_REQUEST;
		permissionTrackIndex = -1;
	}

	private void setRingtone(int index, int ringtoneType)
	{
		// A sound needs mounted external storage. Live streams are refused, and so is a ringtone
		// on a device without telephony; otherwise SetRingtoneService receives the item, the
		// playlist folder and the type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (this.playlist != null)
			{
				AudioItem ai = null;
				if (this.playlist.isValidIndex(index))
				{
					ai = playlist.getItem(index);
				}
				if (ai != null)
				{
					if (ai.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Start an intent service to download and save the item
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_ITEM", ai);
						intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int ringtoneType)
	{
		// Only the three RingtoneManager types have names and any other value throws; setRingtone
		// receives only those three.
		int typeNameResId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeNameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameResId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		String typeName = getString(typeNameResId);
		return typeName;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony being present.
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void playTrack(int trackIndex)
	{
		// The local index is set even when nothing can play. Playback needs both the adapter's
		// item at trackIndex and a connected service, and the playlist is handed to the service
		// before the play intent carries the index.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// Get the track
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem ai = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (ai != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			// Build intent to play song
			Intent intent = new Intent(audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			intent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// trackTitleView is dropped so the next setTrackTitle finds the view again.
			trackTitleView = null;

			// When not yet bound, the play intent is reused for binding and playerConnection
			// refreshes the UI on connect; when bound, the UI is refreshed now.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Also set state of player
				updatePlaybackUi();
			}
		}
	}

	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener listener,
	                                  DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles OK and Cancel, so callers switch on the button id.
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void refreshTrackList()
	{
		if (trackList == null)
		{
			return;
		}

		// The adapter is created once; later calls only give it the new playlist.
		if (trackList.getAdapter() == null)
		{
			trackList.setAdapter(new PlaylistAdapter(this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio25673));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex comes from savePlaybackState in this activity's own preferences, and is 0
			// when none was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// If auto-playing, and nothing is playing, start playback
		if (playlist != null && audioService != null)
		{
			// Auto play starts autoPlayTrack only if the service is stopped, or paused on another
			// playlist, and consumes it either way. Example: autoPlayTrack 2 with the service
			// paused on this playlist leaves it paused and resets autoPlayTrack to -1.
			// startPlaybackPending works the same with track 0.
			if (autoPlayTrack >= 0)
			{
				boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistPlaying))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startPlaybackPending = false;
			}
			else if (startPlaybackPending)
			{
				boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistPlaying))
				{
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// The modes live in a named file shared across the app, while the list position uses
		// getPreferences, private to this activity.
		return getSharedPreferences("com.mivorio.dev62321.app247539.AudioActivity",
			MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		// A stored name the enum lacks makes valueOf throw IllegalArgumentException. The fallbacks
		// below run only if getPrefs returns null.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString(REPEAT_MODE,
				Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.PlaybackOrder loadShuffleMode()
	{
		// Same scheme as loadRepeatMode, with SEQUENTIAL as the stored default and the final
		// fallback.
		Playlist.PlaybackOrder mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString(PLAYLIST_MODE,
				Playlist.PlaybackOrder.SEQUENTIAL.name());
			mode = Playlist.PlaybackOrder.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.playbackOrder;
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaybackOrder();
			}
			else
			{
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio25673_PlaylistManager.class);

		// The expander playlist is handed to the manager through setCurrentPlaylist before the
		// EXPAND intent starts, along with the four track array ids. The manager saves after
		// expanding and answers with PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both
		// stop the spinner started here.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_DIR;
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;

		expander.playbackOrder = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.id = getClass().getName();

		Audio25673_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio25673_track_files);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio25673_track_titles);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio25673_track_descriptions);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio25673_track_types);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);

		startRefreshAnimation();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.action.SAVE",
			null,
			this,
			Audio25673_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		// The playlist reaches the manager through its static setter, which must run before the
		// SAVE intent is started; a null playlist is passed on as well.
		Audio25673_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long freshness)
	{
		Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio25673.PlaylistManager.action.LOAD",
			null,
			this,
			Audio25673_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		// freshness travels as MAX_AGE_MILLISECS; the answer comes back as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED, and the latter starts an expansion.
		intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS",
			freshness);
		startService(intent);
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example when no row is completely visible, is stored as row 0.
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			// Remember the list position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True means the service holds a playlist matching this one, not that audio is currently
		// playing.
		return audioService != null &&
			playlist != null &&
			playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Below API level 23 there is no runtime check, so writing system settings is taken as
		// allowed.
		boolean maybe = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			maybe = Settings.System.canWrite(this);
		}
		return maybe;
	}

	private void requestSettingsPermission(int permissionRequestCode,
	                                       int permissionTrackIndex)
	{
		// Save the request
		this.permissionRequestCode = permissionRequestCode;
		this.permissionTrackIndex = permissionTrackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + PACKAGE));
							startActivityForResult(intent, WRITE_SETTINGS_RESULT);
						}
						break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio25673.this.permissionRequestCode = REQUEST_CODE_NO_REQUEST;
							Audio25673.this.permissionTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					Audio25673.this.permissionRequestCode = REQUEST_CODE_NO_REQUEST;
					Audio25673.this.permissionTrackIndex = -1;
				}
			});
	}

	private void switchToPlaylist(Playlist newPlaylist)
	{
		// Called with the playlist field already set to newPlaylist. When the service holds a
		// different object that matches, the new playlist takes the service's current track: the
		// service playlist's index if its item is the service's current item, otherwise the
		// position of that item in the new playlist, searched by item and then by URI. A service
		// playlist that does not match leaves the service untouched.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isSameObject((Object) playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// Keep the track that the service is playing current in the new playlist
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null)
						{
							currentTrackIndex = newPlaylist.indexOf(nowPlayingItem);
							if (currentTrackIndex == -1)
							{
								currentTrackIndex = newPlaylist.indexOf(nowPlayingItem.uri);
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrackIndex))
					{
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}

				// The service's playback state is copied onto the new playlist whenever the
				// service already had a playlist.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void updatePlaybackUi()
	{
		// The seek bar is looked up on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null &&
				isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				// With a track: the seek bar's maximum is the duration, the title is replaced only
				// if none is shown or it shows no_track, and a position or duration of -1 shows
				// 0:00. progressRunnable is posted after 1000 ms only while playing, and then
				// keeps re-posting itself.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// Set the text in the title field
					if (trackTitleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String time;
					if (position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration)
						: "0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar,
					                              int progress,
					                              boolean fromUser)
					{
						// Only user drags seek, and only while the service holds this playlist;
						// the time text follows the drag either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				// Without this playlist in the service everything resets and the list is redrawn,
				// so no row appears active.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void showToast(String text)
	{
		if (text != null &&
			text.length() > 0)
		{
			// One Toast is reused, so quick successive mode taps replace its text instead of
			// queueing new toasts.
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
	}

	private void fillTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcast;
		// Empty info is recognised by identity with TrackInfo2.empty(). Example: item title
		// "Radio" and song title "Track" give "Radio", two line separators, then "Track".
		// trackInfoShoutcast gets five lines: online or offline status from info.status, current
		// and unique listeners, peak, maximum and bitrate.
		if (info != null &&
			info != TrackInfo2.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
				item.title + separator + separator + info.getSongTitle() :
				item.title;
			shoutcast = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(separator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(separator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// Task and item are cleared at once, and the dialog swap is posted to mainHandler so a
		// callback arriving from a background task reaches the UI on the main thread; the progress
		// dialog is removed before the info dialog opens.
		infoTask = null;
		pendingItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					fillTrackInfo(item, info);

					// Start at the top
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	// The track info helpers (Audio25673$16 to $18) are classes of their own and reach the
	// activity through these.
	static void showTrackInfo(Audio25673 activity, AudioItem item, TrackInfo2 info)
	{
		activity.showTrackInfo(item, info);
	}

	static void clearTrackInfo(Audio25673 activity)
	{
		activity.infoTask = null;
		activity.pendingItem = null;
	}

	// A new track's info opens scrolled to the top.
	static void updateTrackInfoViews(Audio25673 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	static void refreshTrackInfoMenu(Audio25673 activity)
	{
		// invalidateOptionsMenu makes the menu rebuild through onCreateOptionsMenu and
		// onPrepareOptionsMenu.
		activity.invalidateOptionsMenu();
	}

	private void applyThemeColors(int textColor)
	{
		// -1 reads the color from the toolbar theme; if the theme attribute does not resolve,
		// primaryColor keeps its previous value. secondaryColor starts equal to primaryColor and
		// is replaced by the theme's derived color when the theme resolves. Transport controls and
		// times get primaryColor, shuffle and repeat get secondaryColor until updateShuffleIcon
		// and updateRepeatIcon retint them.
		if (textColor == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColor(this, themeResId));
				this.primaryColor = textColor;
			}
		}
		else
		{
			this.primaryColor = textColor;
		}
		secondaryColor = this.primaryColor;

		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, themeResId), this.primaryColor);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null)
		{
			v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null)
		{
			v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(this.primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(this.primaryColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null)
		{
			v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null)
		{
			v.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null)
		{
			v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null)
		{
			v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(this.primaryColor);
		}
	}

	private static boolean enabled = true;
	private static MivorioActivity.ActivityChecker parentChecker = new MivorioActivity.ActivityChecker();
	private int swatchColor;
	private String statusText;
	/**
	 * Set by playerConnection when the player service connects and set to null only in onDestroy.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set by cacheConnection when the cache service connects; methods fall back to service intents
	 * while it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; set before showDialog and cleared by showTrackInfo, by
	 * cancelling the progress dialog, by a failed asset open and by onDestroy.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Compared by hasNewHtml and carried across recreation in the saved bundle.
	 */
	volatile String lastHtml;
	private boolean playlistExpandable;
	private boolean startPlaybackPending;
	private boolean retainedInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item while the menu offers one, otherwise null; the animation helpers
	 * expand and collapse it.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheHelper pendingCallback;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int accentColor = -1;
	/**
	 * Holds GROUP_RINGTONE, GROUP_NOTIFICATION or GROUP_ALARM while a sound request waits for a
	 * permission, and REQUEST_CODE_NO_REQUEST otherwise; permissionTrackIndex is -1 in the latter
	 * case.
	 */
	private int permissionRequestCode = REQUEST_CODE_NO_REQUEST;
	private int permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is true from connection until unbinding; serviceBinding is true from
	 * bindService until onStop, keeping onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	private boolean titleVisible = false;
	/**
	 * A Handler created without a looper uses the creating thread's looper; the activity is
	 * constructed on the main thread, so posted runnables run there.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * A track index waiting to be played once playlist and service exist, or -1 when none.
	 */
	private int autoPlayTrack = -1;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	static final String PLAYLIST_DIR = "Audio25673/playlist_247539_62321_25673";
	private static final String PLAYLIST_FILENAME = "Audio25673_playlist.json";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final long FRESHNESS_MS = 0x5265c00L;
	private static final int REQUEST_CODE_NO_REQUEST = -1;
	/**
	 * The GROUP_ values serve both as context menu group ids and as storage permission request
	 * codes; GROUP_RINGTONE to GROUP_ALARM also select the RingtoneManager type.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_CACHE_DOWNLOAD = 12;
	private static final int GROUP_CACHE_CANCEL = 13;
	private static final int GROUP_STREAM = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_CACHE_RESET_THIS = 18;
	private static final int GROUP_CACHE_DELETE = 19;
	/**
	 * Request code for the system write-settings screen, kept apart from the GROUP_ values that
	 * onRequestPermissionsResult receives.
	 */
	private static final int WRITE_SETTINGS_RESULT = 50;
	private static final String PACKAGE = "com.mivorio.dev62321.app247539";

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// On connect the UI is refreshed, then playlists are reconciled: a non-empty matching
		// service playlist replaces the local field, so both refer to one object and share its
		// current index; an empty or missing one receives the local playlist; a non-empty
		// non-matching one is left alone. Pending auto play then starts, and the mode icons are
		// updated.
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Get service
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Set state of player
			updatePlaybackUi();
			isDebugLoggingEnabled();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				blinkTitle();
			}

			// Check to see if our playlist and the audio service's playlist are the same
			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null &&
					audioServicePlaylist.size() != 0)
				{
					if (playlist.matches(audioServicePlaylist))
					{
						// Set the service's playlist as our own
						playlist = audioServicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						isCacheSyncEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else
				{
					// Set our playlist on the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				isCacheSyncEnabled();

				// Check to see if we're supposed to be playing something
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					// Just play the first track
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			updateModeIcons();
		}

		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Get service
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			// selectCache and mergeAndDeleteCache run in this order before syncCache, so the sync
			// reads the cache state these two calls leave.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio25673_cache.dat");
			isCacheSyncEnabled();
			syncCache();
		}

		public final void onServiceDisconnected(ComponentName name)
		{
			// The pending callback is dropped along with the connection.
			cacheServiceBound = false;
			pendingCallback = null;
			isCacheSyncEnabled();
		}
	};
	// Toggles the current time view on each tick while playback is paused
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		public final void run()
		{
			if (currentTimeView != null)
			{
				// titleVisible alternates each tick: while false the view is hidden, while true it
				// is shown. Example: starting from false, the first tick hides the view and the
				// second shows it again.
				if (titleVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});
	private Runnable progressRunnable = new Runnable()
	{
		// Re-posts itself every 1000 ms while the service plays; it stops when the service is
		// gone, seekBar is null or playback has stopped, and updatePlaybackUi posts it again.
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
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
						seekBar.postDelayed(this, 1000L);
					}
					return;
				}
				isDebugLoggingEnabled();
			}
		}
	};
}
