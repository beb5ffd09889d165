/*
 * Shows a playlist of audio tracks and controls their playback through a bound AudioService, while
 * a bound AudioCacheService records which tracks are downloaded. onCreate either builds the
 * playlist directly from resource arrays or asks the Audio26694_PlaylistManager service to load or
 * expand it; that result comes back as a local broadcast, and PlaylistManagerReceiver installs the
 * playlist, hands it to the audio service and redraws the list. onStart binds both services and
 * registers four local receivers, and onStop saves state, unbinds and unregisters them. Playback
 * commands reach the audio service as started-service intents, and its state, position and title
 * broadcasts drive the seek bar, time labels, play/pause buttons and the blinking time shown while
 * paused. Row context menus add ringtone, share, track-info and cache actions, and
 * permissionRequestCode and permissionTrackIndex carry a pending ringtone request through the
 * permission and settings prompts.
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

public class Audio26694 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean enabled = true;
  /**
   * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
   * can be reached, passing the fixed key "material".
   */
  private static MivorioActivity.ActivityChecker activityChecker = new MivorioActivity.ActivityChecker();
  
  // dialog ids
  private final static int showTrackInfoDialog = 2;
  /**
   * Passed to showDialog. The wait dialog's onPrepareDialog is what starts the metadata fetch, and
   * showTrackInfoAsync later swaps it for the info dialog with id 2.
   */
  private final static int showTrackInfoWaitDialog = 3;

  // request code for the system "modify settings" screen
  private final static int writeSettingsRequest = 50;
  
  /**
   * Background color of the music controls frame, taken from the toolbar swatch in
   * onToolbarSwatchReady when that swatch is not -1.
   */
  private int toolbarColor;
  
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * -1 until onCreate resolves it through AppColors; the share actions pass it to
   * AppColors.getAppName to build the fallback "listening to" text when a track gives no
   * description.
   */
  int appIconResId = -1;
  
  /**
   * Pending ringtone request: 1 ringtone, 2 notification sound, 3 alarm sound, or -1 when nothing
   * is pending. It has to outlive the permission dialog and the system settings screen, so it is a
   * field and not a local.
   */
  private int permissionRequestCode = -1;
  /**
   * Playlist row that the pending ringtone request applies to, or -1. It is set and cleared
   * together with permissionRequestCode.
   */
  private int permissionTrackIndex = -1;

  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  
  /**
   * Playlist shown in the list and used for every index lookup. It stays null until onCreate
   * builds it or the playlist manager delivers one, and on service connect it can be replaced by
   * the service's own playlist object when the two match.
   */
  private Playlist playlist;  
  /**
   * A single Toast is created lazily and reused by showToast, so a new shuffle or repeat message
   * replaces the text of the previous one.
   */
  private Toast toast = null;
    
  /**
   * Tint for the play, pause, prev and next buttons and the time and title labels, and for active
   * mode indicators. applyThemeColors overwrites the initial value.
   */
  private int primaryColor = 0xDFFFFFFF;
  /**
   * Tint for inactive shuffle and repeat indicators; applyThemeColors derives it from primaryColor
   * and the toolbar theme.
   */
  private int secondaryColor = 0xDFFFFFFF;
  
  // services
  private AudioService audioService;
  /**
   * Set by cacheConnection once bound and null before that. Cache actions call it directly when it
   * is set and otherwise start AudioCacheService with an intent.
   */
  private AudioCacheService audioCacheService;
  
  /**
   * Each receiver field is non-null only while its receiver is registered: onStart creates and
   * registers it when the field is null, and onStop unregisters it and sets the field back to
   * null.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Obtained in onCreate, before onStart registers any receiver with it.
   */
  private LocalBroadcastManager localBroadcastManager;
  
  /**
   * Set by playerConnection when the service connects and cleared in onStop and on disconnect. The
   * playback controls depend on audioService, which this connection fills in.
   */
  private boolean serviceBound = false;
  /**
   * True from the moment bindService is called until onStop. Together with serviceBound it stops
   * onStart from binding a second time while a bind is still in flight.
   */
  private boolean serviceStarting = false;
  /**
   * Guards the cache bind in onStart and the unbind in onStop.
   */
  private boolean cacheServiceBound;
  private CacheHelper playlistLoader;
  
  /**
   * The three sound-setting menu flags gate both which context menu entries are added and whether
   * onContextItemSelected acts on them.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  
  /**
   * Controls the share entry in the row context menu (group 4).
   */
  private boolean shareMenuEnabled = true;
  /**
   * Controls whether the toolbar share action is shown as an action or removed from the options
   * menu.
   */
  private boolean shareActionEnabled = true;
  
  // blinks the current time while playback is paused
  private Blinker progressBlinker = new Blinker(new Runnable() {
    
    // Each run flips the current-time label between visible and invisible; blinkVisible holds the
    // state applied next, so two runs make one full blink. Nothing happens until setCurrentTime or
    // updateControls has found the label.
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Starts false, so the first blink step hides the label.
   */
  private boolean blinkVisible = false;
  
  /**
   * Created with the activity on the main thread, so posted runnables such as showTrackInfoAsync's
   * dialog swap run on the UI thread even when the caller is a background task.
   */
  private final Handler handler = new Handler();
  /**
   * Latest cache reconciliation task started by syncCache; onStop cancels it and clears the field.
   */
  private CacheSyncTask cacheSyncTask;
  private int displayRotation = -1;
  
  // references to controls
  private ImageButton playButton;
  /**
   * Play and pause occupy the same spot: updatePlayPauseButtons shows exactly one of them.
   */
  private ImageButton pauseButton;
  
  /**
   * onStop clears seekBar and trackTitleView so that updateControls and setTrackTitle look them up
   * again after the screen restarts.
   */
  private SeekBar seekBar;
  /**
   * Looked up lazily by setCurrentTime and kept. The blinker and stopTitleBlink both need it to be
   * non-null.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  
  /**
   * Toolbar refresh item, non-null only when onCreateOptionsMenu kept it because refreshNeeded was
   * true. startRefreshIndicator and stopRefreshIndicator expand or collapse its action view.
   */
  private MenuItem refreshMenuItem;
  
  // fields for loading/expanding state
  private boolean refreshNeeded;
  /**
   * Records a request to start the refresh indicator made before the menu existed.
   * onCreateOptionsMenu starts the indicator once the item exists, and the flag survives
   * recreation through the instance state.
   */
  private boolean progressStartPending;
  
  // track info dialog
  private View trackInfoView;

  /**
   * Scroll offset of the description in the info dialog, saved while the dialog shows and restored
   * in onPrepareDialog; a newly shown result resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are what onPrepareDialog writes into the info dialog; an empty or null
   * value hides that section. setTrackInfo fills them, and they are saved and restored with the
   * instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose information is being fetched. It is non-null from the menu choice until the result
   * or a failure arrives, and onCreate treats a restored non-null value as a fetch to resume.
   */
  AudioItem trackInfoItem;
  /**
   * Running fetch, kept so that cancelling the wait dialog or destroying the screen can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * True while the info dialog is open. Its OK and cancel handlers clear it, and onCreate uses it
   * to pass a max age of 0 when loading the playlist.
   */
  boolean showingTrackInfo;
  /**
   * isNewHtml compares a live stream's uri against this value; when they are equal the wait dialog
   * shows empty info instead of fetching. It is kept across recreation through the instance state.
   */
  volatile String lastBadHtml;
  
  /**
   * Row to play as soon as both the playlist and the service are available, read from the
   * "AutoPlayTrack" extra. It is -1 when there is none and is reset to -1 after one use.
   */
  private int autoPlayTrack = -1;
  /**
   * Asks for track 0 to be played once the service and playlist are ready. onCreate sets it to
   * false, and refreshList and playerConnection consume it.
   */
  private boolean pendingFirstPlay;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. The stopped-state
   * handlers compare it with the "no track" string, and onCreate restores it.
   */
  private String statusText;
  /**
   * True when the track arrays describe a playlist that the playlist manager must expand. Such a
   * playlist is loaded or expanded by that service and saved again in onStop, instead of being
   * built locally.
   */
  private boolean playlistExpandable;

  private boolean retainingInstance;

  @Override
  public final void onItemClick(int index) {
    
    if (index < 0) {
      return;
    }
    
    // start playback of the selected track
    playTrack(index);
    
    analyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemId) {
    
    // An invalid index or a missing playlist leaves the menu empty.
    if (playlist == null || !playlist.isValidIndex(itemId)) {
      return;
    }
    
    AudioItem audioItem = playlist.getItem(itemId);
    
    if (audioItem != null) {
      contextMenu.setHeaderTitle(audioItem.title);
      contextMenu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
    }
    else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Ringtone is offered only when isCellularPhone reports a phone type; notification and alarm
    // sounds need no telephony.
    if (ringtoneMenuEnabled && isCellularPhone()) {
      contextMenu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationMenuEnabled) {
      contextMenu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmMenuEnabled) {
      contextMenu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
    }
    
    if (shareMenuEnabled) {
      contextMenu.add(4, itemId, 0, R.string.audio_context_menu_share);
    }
    
    PlaylistAdapter.addCacheItems(contextMenu, itemId, audioItem, audioCacheService);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
       
    int index = item.getItemId();
    
    if (index != -1) {
      Intent intent = null;
      
      switch (item.getGroupId()) {
        case 1:
          // Sound settings need the system write-settings permission first. If it is already
          // granted the flow moves straight to the storage permission check; otherwise the user is
          // sent to the system settings screen and onActivityResult resumes the flow.
          if (ringtoneMenuEnabled) {
                
            if (canWriteSettings()) {
              setRingtoneWithPermission(1, index);
            } 
            else {
              requestWriteSettingsThenSetRingtone(1, index);
            }
           
            return true;
          }
          break;

        case 2:
          if (notificationMenuEnabled) {
                
            if (canWriteSettings()) {
              setRingtoneWithPermission(2, index);
            } 
            else {
              requestWriteSettingsThenSetRingtone(2, index);
            }
           
            return true;
          }
          break;

          
        case 3:
          if (alarmMenuEnabled) {
            
            if (canWriteSettings()) {
              setRingtoneWithPermission(3, index);
            } 
            else {
              requestWriteSettingsThenSetRingtone(3, index);
            }
            
            return true;
          }
          break;
          
        case 4:
          // The shared text comes from describeTrack. The app-name "listening to" text is used
          // when that is empty, and nothing is sent when the row cannot be read.
          if (shareMenuEnabled) {
            if (playlist != null) {
              
              AudioItem audioItem = playlist.getItem(index);

              if (audioItem != null) {
                String message = describeTrack(audioItem);
                if (message.length() == 0) {
                  message = getString(R.string.listening_to, AppColors.getAppName(this, appIconResId)); 
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
              
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
            if (intent != null) {
              startActivity(intent);
              return true;
            }
          }
          break;
          
        case 6:
          // Remembers the row and opens the wait dialog; onPrepareDialog for that dialog picks up
          // trackInfoItem and starts the fetch.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              trackInfoItem = audioItem;
              showDialog(showTrackInfoWaitDialog);
            }
          }
          return true;      
          
        case 11:
          // download and play
          if (playlist != null) {
            
            // Downloads the track and has the cache service start playback when the download
            // finishes. Live streams and items that are not cacheable are ignored.
            AudioItem audioItem = playlist.getItem(index);
            
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            
              // IdGenerator.next supplies the request codes so that each PendingIntent is
              // distinct. PendingIntents that differ only in their extras would otherwise be
              // matched to an existing one, and with flags 0 that one keeps its old extras.
              int autoplay = IdGenerator.next();
              
              Playlist currentPlaylist = playlist;
              String title = audioItem.title;
              
              // The play intent carries everything the audio service needs to rebuild the playlist
              // later on its own: the row, the playlist id, the manager prefix, the title and a
              // PendingIntent that loads the saved playlist file.
              Intent playIntent = new Intent("com.mivorio.dev62321.app247539.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", index);
              playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
              
              if (currentPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              
              String playlistManagerPrefix = Audio26694_PlaylistManager.getPrefix();
              playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
              
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev62321.app247539.extra.TITLE", title);
              }
              
              Intent loadIntent = Audio26694_PlaylistManager.createLoadIntent(this, "Audio26694_playlist.json");
              PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
              playIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
              
              PendingIntent autoplayIntent = PendingIntent.getService(this, autoplay, playIntent, 0);
    
              // Without a PendingIntent nothing can trigger playback after the download, so the
              // download is not started at all.
              if (autoplayIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
              
              // The bound service is called directly. When the service is not bound the same
              // request goes out as a DOWNLOAD intent whose extras carry the autoplay intent.
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
              }
              else {
                intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(intent);
              }
                    
              analyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          return true;
       
        case 12:
          // download
          if (playlist != null) {
            // Plain download without autoplay, with the same cacheable and non-live checks as
            // group 11.
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri);
              }
              else {
                intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          return true;
          
        case 13:
          // cancel download
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          return true;
       
        case 14:
        case 15:
          // play
          playTrack(index);
          
          analyticsEventName();
          getActivityTitleForAnalytics();
          return true;

        case 16:
          // pause
          if (audioService != null && playlist != null) {
            boolean pause = playlist.matches(audioService.getPlaylist());
            if (pause) {
              pause = playlist.isCurrentIndex(index);
              if (pause) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
          }     
          return true;

        case 17:
          // stop
          if (audioService != null && playlist != null) {
            boolean stop = playlist.matches(audioService.getPlaylist());
            if (stop) {
              stop = playlist.isCurrentIndex(index);
              if (stop) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
          }     
          return true;

        case 18:
          // rewind
          if (audioService != null && playlist != null) {
            boolean rewind = false;
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
              }
              rewind = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
              rewind = true;
            }
            
            // refresh adapter if any cache positions were reset
            if (rewind) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }     
          return true;
          
        case 19:
          // delete
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCached(audioItem.uri);
              }
              else {
                intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          return true;
          
        default:
          return super.onContextItemSelected(item);
      }
      
      return true;
    }

    return super.onContextItemSelected(item);
  }
  
  @Override
  public void onClick(View view) {

    if (view == null) {
      return;
    }
    
    int id = view.getId();
    Intent intent;
    
    if (id == R.id.play) {
      // Needs a bound service: it is given the screen's playlist and started at the playlist's
      // current index, or at 0 when there is no playlist.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int index = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
        startService(intent);
         
        analyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    
    else if (id == R.id.pause) {
      if (audioService != null) {
        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
  
    else if (id == R.id.stop) {
      if (audioService != null) {
        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    
    else if (id == R.id.prev) {
      // When the service is playing this playlist, it moves to the previous track itself;
      // otherwise only the highlighted row of the local playlist moves and the list is redrawn.
      if (isPlayingCurrentPlaylist()) {
        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    
    else if (id == R.id.next) {
      // Same split as prev, with next() given a MANUAL advance reason.
      if (isPlayingCurrentPlaylist()) {
        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    
    else if (id == R.id.indicator_shuffle) {
      // Toggles between sequential and shuffled order based on the saved mode, not the playlist's
      // own field, and shows a toast naming the new state.
      if (getSavedShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    
    else if (id == R.id.indicator_repeat) {
      // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
      // mode.
      Playlist.RepeatMode mode = getSavedRepeatMode();
      switch (mode) {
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
    }
    else {
      menu.removeItem(R.id.share);
    }
    
    // refreshMenuItem must be set here before startRefreshIndicator runs, or the start would just
    // be marked pending again.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        startRefreshIndicator();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
        
    boolean handled = true;
    
    switch (item.getItemId()) {

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        handled = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          handled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          handled = false;
        }
        break;
        
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
        
      case R.id.refresh:
        // The list position and player state are saved before the playlist is rebuilt, so
        // refreshList can scroll back to the saved row afterwards.
        savePlaybackState();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        break;
        
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
        
      case R.id.share:
        
        // Builds share text. While the service has a track, the text is "listening to" plus its
        // now-playing text (skipped when that is empty or the "no track" string), followed by the
        // uri when the item is remote. Without a track, the screen's selected row is described
        // instead. The app name is the last fallback.
        String message = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, trackTitle);
          }
          AudioItem shoutcastItem = audioService.getCurrentItem();
          if (shoutcastItem != null && shoutcastItem.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += shoutcastItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          message = describeTrack(currentItem);
        }
        
        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppColors.getAppName(this, appIconResId)); 
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        
        break;
        
      default:
        handled = false;
    }
    
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      
      return false;
    }
    
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
     
    // check current setting for shuffle mode menu item
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu submenu = shuffleMenuItem.getSubMenu();
      if (submenu != null) {
          
        Playlist.PlaybackOrder shuffleMode = getSavedShuffleMode();
        int menuId = shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL
              ? R.id.shuffle_mode_off 
              : R.id.shuffle_mode_on;
        
        MenuItem item = submenu.findItem(menuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    // check current setting for repeat mode menu item
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu submenu = repeatMenuItem.getSubMenu();
      if (submenu != null) {
          
        int menuId;
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK:
            menuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuId = R.id.repeat_mode_all;
            break;
          default:
            menuId = R.id.repeat_mode_off;
            break;
        }
        
        MenuItem item = submenu.findItem(menuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // request codes 1, 2 and 3 set the ringtone, notification sound and alarm sound (type 4)
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.permissionTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.permissionTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.permissionTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
    switch (requestCode) {
      case writeSettingsRequest:
        if (canWriteSettings()) {
          int permissionRequestCode = this.permissionRequestCode;
          int permissionTrackIndex = this.permissionTrackIndex;
          if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
            setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
          }
        }
        else {
          this.permissionRequestCode = -1;
          this.permissionTrackIndex = -1;
        }
        break;
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
           
    setToolbarTitle(R.string.Audio26694_activity_title);
    
    // The controls layout is inflated into the stub; if inflation gives no view the stub is
    // hidden.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(0xFFFFFFFF);
      View stubInflated = controlsStub.inflate();
      if (stubInflated == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    
    // The layout must contain R.id.recycler: the calls below, and later calls such as refreshList
    // and playTrack, use recyclerView without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    if (appIconResId == -1) {
      appIconResId = AppColors.getAppNameResId(this);
    }
    
    // Becomes true when a track info dialog or fetch is being restored; that forces a playlist
    // load with a max age of 0 below.
    boolean recreatingActivity = false;
    
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      recreatingActivity = showingTrackInfo;
      
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        recreatingActivity = true;
      }
      
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restoring statusText through setTrackTitle puts the last title back in the view before any
      // service connects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      
      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    Intent intent = getIntent();
    if (intent != null) {
      // A non-negative value is played by refreshList or playerConnection once the service and
      // playlist are both ready.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingFirstPlay = false;
  
    // If the manager is already loading, no new request is made. Otherwise an expandable playlist
    // is loaded through the manager with a max age of 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0
    // while track info is being restored. A plain playlist is built here from the title, file,
    // description and type arrays.
    if (!Audio26694_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio26694_track_types, R.array.Audio26694_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        long maxAgeMs = !showingTrackInfo && !recreatingActivity
            ? 24 * 60 * 60 * 1000 
            : 0;
        startPlaylistLoad(maxAgeMs);
      }
      else {
        // The playlist takes its saved shuffle and repeat modes and uses the class name as its id;
        // matches() against the service's playlist can therefore recognise it later.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio26694/playlist_247539_62321_26694";
        expander = expander.addTracks(this, R.array.Audio26694_track_files, R.array.Audio26694_track_titles, R.array.Audio26694_track_descriptions, R.array.Audio26694_track_types);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    }
    else {  
    
      // A load is already running, so only the flags are set, and only on a fresh start because a
      // restored state already holds them. The refresh indicator is started when the manager
      // reports it is expanding.
      if (savedInstanceState == null) {        
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio26694_track_types, R.array.Audio26694_track_files);
        refreshNeeded = playlistExpandable;
      }
      
      if (Audio26694_PlaylistManager.isExpanding(this)) {
        startRefreshIndicator();
      }
    }
    
    // set volume mode of activity to music
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
    
    // The current display rotation is stored in displayRotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    
    // -1 asks applyThemeColors to take the colors from the toolbar theme; onToolbarSwatchReady
    // calls it again later with the swatch color.
    applyThemeColors(-1);
    
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case showTrackInfoDialog:
        {
          LayoutInflater factory = LayoutInflater.from(this);
          trackInfoView = factory.inflate(R.layout.audio_track_info, null);
          return new android.support.v7.app.AlertDialog.Builder(this)
              .setTitle(R.string.track_info_dialog_title)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                  // OK and cancel both clear the flag, so a later recreation does not reopen the
                  // info dialog.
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
        }
        
      case showTrackInfoWaitDialog:
        {
          ProgressDialog waitDialog = new ProgressDialog(this);
          waitDialog.setMessage(getString(R.string.getting_track_info));
          waitDialog.setIndeterminate(true);
          waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              
              // The wait dialog is removed rather than dismissed so that the next showDialog
              // creates and prepares it fresh, which restarts the fetch.
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                trackInfoItem = null;
                removeDialog(showTrackInfoWaitDialog);
              }
            }
          });
          return waitDialog;
        }
    }
        
    return super.onCreateDialog(id);
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
  
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case showTrackInfoDialog:
        {
          // Nothing is filled unless the dialog is meant to be showing and its view was inflated
          // in onCreateDialog.
          if (showingTrackInfo && trackInfoView != null) {
            
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
              titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            else {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
              }
            }
            
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            else {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
              }
            }
            
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            else {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
              }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            else {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
              }
            }

            
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
              if (heading != null) {
                heading.setVisibility(View.GONE);
              }
              if (line != null) {
                line.setVisibility(View.GONE);
              }
              if (textView != null) {
                textView.setVisibility(View.GONE);
              }
            }
            else {
              if (heading != null) {
                heading.setVisibility(View.VISIBLE);
              }
              if (line != null) {
                line.setVisibility(View.VISIBLE);
              }
              if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                
                // The scroll is posted so that it runs after the dialog's views are laid out,
                // restoring the offset saved in onSaveInstanceState.
                final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview); 
                if (sv != null) {
                  sv.post(new Runnable() {
                    @Override
                    public void run() {
                      sv.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }  
              }
            }
            
          }
        }
        break;
        
      case showTrackInfoWaitDialog:
        {
          // Live streams use MetadataTask unless their uri equals lastBadHtml, in which case empty
          // info is shown at once. Asset items are read from an AssetFileDescriptor, and every
          // other item is read by StreamMetadataTask from its uri. Each callback is given this
          // activity and the item.
          AudioItem audioItem = trackInfoItem;
          if (audioItem != null) {
            
            if (audioItem.type.isLiveStream()) {
              boolean start = isNewHtml(audioItem.uri);
              if (start) {
                trackInfoItem = audioItem;
                final AudioItem capturedItem = audioItem;
                MetadataTask.Callback callback = new TrackInfoLoadListener(this, capturedItem);

                MetadataTask fetcher = new MetadataTask(callback);
                trackInfoTask = fetcher;
                fetcher.execute(audioItem.uri);
              }
              else {
                showTrackInfoAsync(audioItem, TrackInfo2.empty());
              }
              return;
            }
            
            trackInfoItem = audioItem;
            
            final AudioItem capturedItem = audioItem;
            TrackInfoCallback callback = new TrackInfoReadyCallback(this, capturedItem);

            if (audioItem.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              trackInfoTask = assetTask;
              try {
                String filename = audioItem.uri;
                String assetFolder = playlist != null ? playlist.folder : null;
                // The asset path is prefixed with the playlist folder when there is one, so folder
                // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                if (assetFolder != null && !"".equals(assetFolder)) {
                  filename = assetFolder + "/" + filename;
                }
                AssetFileDescriptor assetFd = getAssets().openFd(filename);
                assetTask.execute(assetFd);
              }
              catch (IOException e) {
                // When the asset cannot be opened, the fetch state is cleared and
                // ShowTrackInfoTask is posted for the item.
                e.printStackTrace();
              
                trackInfoTask = null;
                trackInfoItem = null;
                
                if (handler != null) {
                  final AudioItem audioItemCapture = capturedItem;
                  handler.post(new ShowTrackInfoTask(this, audioItemCapture));
                }
              }
              
            }
            else {
              StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
              trackInfoTask = metadataTask;
              metadataTask.execute(audioItem.uri);
            }
                      
          }
          else if (handler != null) {
            handler.post(new TrackInfoErrorTask(this));
          }
        }
        break;
              
    }
  }
    
  @Override
  protected void onStart() {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    // bind to Service
    if (!serviceBound && !serviceStarting) {
      // serviceStarting is set before bindService so that a second onStart or a playTrack during
      // the bind does not bind again.
      serviceStarting = true;
      Intent intent = new Intent("com.mivorio.dev62321.app247539.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    
    if (audioServiceReceiver == null) {
      // Audio service broadcasts handled by AudioServiceReceiver: state, now-playing text,
      // position, track change and error.
      IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev62321.app247539.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter treeReceiverFilter = new IntentFilter("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET");
      treeReceiverFilter.addAction("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR");
      treeReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, treeReceiverFilter);
      }
    }
    if (audioCacheServiceReceiver == null) {
      // Cache load broadcasts trigger syncCache.
      IntentFilter treeReceiverFilter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
      treeReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (audioCacheServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheServiceReceiver, treeReceiverFilter);
      }
    }
    
    if (playlistManagerReceiver == null) {
      // Playlist manager results: loaded, not loaded, saved, expanded and error.
      IntentFilter treeReceiverFilter = new IntentFilter("com.mivorio.dev62321.app247539.Audio26694.PlaylistManager.broadcast.PLAYLIST_LOADED");
      treeReceiverFilter.addAction("com.mivorio.dev62321.app247539.Audio26694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      treeReceiverFilter.addAction("com.mivorio.dev62321.app247539.Audio26694.PlaylistManager.broadcast.PLAYLIST_SAVED");
      treeReceiverFilter.addAction("com.mivorio.dev62321.app247539.Audio26694.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      treeReceiverFilter.addAction("com.mivorio.dev62321.app247539.Audio26694.PlaylistManager.broadcast.ERROR");
      treeReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, treeReceiverFilter);
      }
    }

    updateControls();
    
  }
    
  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
        
    savePlaybackState();
    retainingInstance = false;
    
  }
  
  @Override
  protected void onStop() {
    
    super.onStop();

    // make sure an expandable playlist is saved
    if (playlistExpandable && !Audio26694_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    
    // cancel cache sync task if active
    if (cacheSyncTask != null) {
      // A running cache sync is cancelled; its loop checks isCancelled between items.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // disconnect from Service
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    // These cached views are dropped so that updateControls and setTrackTitle look them up again
    // on the next start.
    trackTitleView = null;
    seekBar = null; 
    
    stopRefreshIndicator();
  }

  @Override
  protected void onUserLeaveHint() {
  }
  
  @Override
  public void onDelayedAdLoad() {
    
    super.onDelayedAdLoad();
    
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
    
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  @Override
  protected void onDestroy() {
    
    // cancel track info task
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    
    progressBlinker.stop();
    audioService = null;
    
    super.onDestroy();
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    
    if (playlistExpandable) {
      
      AdManager.refresh();
      
      PlaylistStatus status = Audio26694_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        long maxAgeMs = 24 * 60 * 60 * 1000;
        startPlaylistLoad(maxAgeMs);
      }
    }

  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
    
  @Override
  protected void onToolbarSwatchReady(int secondaryColor, int unselectedColor) {
      
    // use the toolbar color as the background of the controls frame
    if (secondaryColor != -1) {
      toolbarColor = secondaryColor;
      
      LinearLayout musicControlsFrame = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsFrame != null) {
        musicControlsFrame.setBackgroundColor(toolbarColor);
      }
    }
       
    applyThemeColors(unselectedColor);
  }
  
  @Override
  public void onSaveInstanceState(Bundle saveState) {
    super.onSaveInstanceState(saveState);    

    if (trackInfoItem != null) {
      saveState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    
    saveState.putString("LastBad7Html", lastBadHtml);

    saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);    
    
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview); 
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();  
        saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    
    saveState.putString("TrackInfoTitle", trackInfoTitle);
    saveState.putString("TrackInfoAlbum", trackInfoAlbum);
    saveState.putString("TrackInfoArtist", trackInfoArtist);
    saveState.putString("TrackInfoYear", trackInfoYear);
    saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    saveState.putString("TrackInfoDescription", trackInfoDescription);
    
    saveState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    saveState.putBoolean("NeedRefreshAction", refreshNeeded);
    saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    saveState.putString("StatusText", statusText);
  
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  private boolean isPlayingCurrentPlaylist() {
    // True only when the service is bound and its playlist matches the screen's playlist, as
    // judged by Playlist.matches. Most controls and broadcasts act only in that case.
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (playlist.matches(servicePlaylist)) {
        return true;
      }
    }
    return false;
  }
  
  private void savePlaybackState() {
    
    if (layoutManager == null) {
      return;
    }
    
    // list view position
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == RecyclerView.NO_POSITION) {
      listIndex = 0;
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  private static String analyticsEventName() {
    // Evaluates to "audio_event".
    return "Audio".toLowerCase() + "_event";
  }
  
  private boolean canWriteSettings() {
    // From API 23 the system requires an explicit grant to modify system settings; on older
    // releases it is treated as granted.
    if (Build.VERSION.SDK_INT >= 23) {
        return Settings.System.canWrite(this);
    }
    else {
        return true;
    }
  }

  private void setRingtoneWithPermission(int requestCode, final int index) {
    
    permissionRequestCode = requestCode;
    permissionTrackIndex = index;
      
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code sent to the system is the saved permissionRequestCode, so
                // onRequestPermissionsResult can tell which sound type was wanted.
                ActivityCompat.requestPermissions(Audio26694.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                // cancel
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;
              default:
                // cancel
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;
            }    
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        });
        
        return;
      }
      
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      return;
    }
    
    switch (requestCode) {
      case 1:
        setRingtone(index, 1);
        break;
      case 2:
        setRingtone(index, 2);
        break;
      case 3:
        setRingtone(index, 4);
        break;
    }

    permissionRequestCode = -1;
    permissionTrackIndex = -1;
    
  }
  
  private void requestWriteSettingsThenSetRingtone(int requestCode, final int index) {
    
    permissionRequestCode = requestCode;
    permissionTrackIndex = index;
    
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev62321.app247539"));
              startActivityForResult(intent, writeSettingsRequest);
            }
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            // cancel
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
            break;
          default:
            // cancel
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
            break;
        }    
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    });
    
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  private boolean isCellularPhone() {
    // Reports true when the TelephonyManager cannot be obtained; otherwise true when the phone
    // type is anything other than PHONE_TYPE_NONE.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      int phoneType = telephonyManager.getPhoneType();
      return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    return true;
  }
  
  private boolean isNewHtml(String html) {
    // A null uri gives false, so null never triggers a metadata fetch; otherwise the result is
    // true when the uri differs from lastBadHtml.
    boolean newHtml = html != null;
    if (newHtml) {
      newHtml = !html.equals(lastBadHtml);
    }
    return newHtml;
  }

  private boolean isCachedFileAvailable(String fileName) {
    // True only when the cache service is bound, the name is non-empty and the file at the cache
    // service's path for it exists on disk.
    return audioCacheService != null
        && fileName != null
        && fileName.length() > 0
        && new File(audioCacheService.getItemPath(fileName)).exists();
  }
  
  private void showToast(String message) {
    // Null or empty messages are ignored.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();          
      }
    }
  }
  
  private String ringtoneTypeName(int type) {
    // Maps ringtone types 1, 2 and 4 to their display names for error toasts; any other type
    // throws IllegalArgumentException. These are the types setRingtone receives, which differ from
    // request code 3.
    int resourceId;
    
    switch (type) {
      case 1:
        resourceId = R.string.ringtone;
        break;
      case 2:
        resourceId = R.string.notification_sound;
        break;
      case 4:
        resourceId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    return getString(resourceId);
  }
  
  private void setRingtone(int index, int type) {
    
    String externalState = Environment.getExternalStorageState();
    boolean externalStorage = Environment.MEDIA_MOUNTED.equals(externalState);
    if (!externalStorage) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    
    AudioItem audioItem = null;
    
    if (playlist != null) {
      if (playlist.isValidIndex(index)) {
        audioItem = playlist.getItem(index);
      }
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
          return;
        }
        if (!isCellularPhone() && type == 1) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    
    // playlist is known to be non-null here because every null case above returned early.
    Intent startServiceIntent = new Intent(this, SetRingtoneService.class);
    startServiceIntent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_ITEM", audioItem);
    startServiceIntent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    startServiceIntent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_TYPE", type);
    startService(startServiceIntent);
    
  }
  
  private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String message) {

    if (playlist != null) {
      playlist.playbackOrder = shuffleMode;
      if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null; 
    if (servicePlaylist != null) {
      servicePlaylist.playbackOrder = shuffleMode;
      if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
        boolean skipShuffle = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
        if (!skipShuffle) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);
    
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    
    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
    
  }

  private SharedPreferences getPrefs() {
    // Named preferences file for the shuffle and repeat modes, separate from the activity
    // preferences that savePlaybackState and refreshList use for the list position.
    return getSharedPreferences("com.mivorio.dev62321.app247539.AudioActivity", Context.MODE_PRIVATE);
  }
  
  private Playlist.PlaybackOrder getSavedShuffleMode() {
    
    Playlist.PlaybackOrder shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
      // valueOf throws if the stored name is not a PlaybackOrder constant. Without a stored value it
      // returns SEQUENTIAL, so the fallback below only applies when there are no prefs.
      shuffleMode = Playlist.PlaybackOrder.valueOf(playlistModeName);
    }
    
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.playbackOrder;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getPlaybackOrder();
      }
      else {
        shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
      }
    }
    
    return shuffleMode;
  }  

  private Playlist.RepeatMode getSavedRepeatMode() {
    
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String playlistModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(playlistModeName);
    }
    
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    
    return repeatMode;
  }

  private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
    
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      
      int color;
      
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      
    }

  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      
      int color;
      
      switch (repeatMode)
      {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    
  }

  private void updateModeIndicators() {
    // Both indicators are drawn from the saved preferences rather than from the playlist or the
    // service.
    updateShuffleIndicator(getSavedShuffleMode());
    updateRepeatIndicator(getSavedRepeatMode());
  }
  
  private void updatePlayPauseButtons(boolean isPlaying) {
    
    boolean playing = isPlaying && isPlayingCurrentPlaylist(); 
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
    
  }

  private void updateControls() {
    
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    
    if (seekBar != null) {
      
      if (audioService == null || !isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        
        return;
      }
      
      seekBar.setEnabled(true);
      
      if (audioService.hasTrack()) {
        
        seekBar.setMax(audioService.getDuration());
        // The title is replaced only when there is no view yet, no status text, or the "no track"
        // text, so an error message set earlier stays visible.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
                
        int currentPositionMillis = audioService.getCurrentPosition();
        if (currentPositionMillis != -1) {
          
          seekBar.setProgress(currentPositionMillis);
          
          String hms = TimeFormatter.format(currentPositionMillis);
          setCurrentTime(hms);

        }
        else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        
        int totalDurationMillis = audioService.getDuration();
        String hmsTotalTime = totalDurationMillis != -1 
            ? TimeFormatter.format(totalDurationMillis) 
            : "0:00";
        setTotalTime(hmsTotalTime);
        
        if (audioService.isPlaying()) {
          // The first update is one second away; progressUpdater keeps re-posting itself while
          // playback continues.
          seekBar.postDelayed(progressUpdater, 1000);
        }

      }
      else {
        seekBar.setProgress(0);
      }
      
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          
          // Only user drags seek, and only when the service is playing this playlist; the label
          // follows the drag either way, so 65000 ms shows as the TimeFormatter text for 65
          // seconds.
          if (fromUser && audioService != null) {
            int progressMs = progress;
                    
            if (isPlayingCurrentPlaylist()) {
              audioService.seekTo(progressMs);
            }
            
            String hms = TimeFormatter.format(progressMs);
            setCurrentTime(hms);
            
          }
        }
      });
      
      updatePlayPauseButtons(audioService.isPlaying());
      
    }
  }

  private void startRefreshIndicator() {
        
    boolean pending = false;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
    else {
      pending = true;
    }
    progressStartPending = pending;
  }

  private void stopRefreshIndicator() {
    // Clears any pending start as well, so a finished expansion does not start the indicator when
    // the menu is created later.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStartPending = false;
  }

  // method to apply colors from theme to parts of the Activity
  private void applyThemeColors(int unselectedColor) {
    
    // -1 means: take the color from the toolbar theme
    if (unselectedColor == -1) {
      
      // The toolbar theme is resolved only when no explicit color was passed; if it resolves to 0,
      // primaryColor keeps its previous value.
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      
      if (toolbarTheme != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColor(this, toolbarTheme));
      }
    }
    else {
      primaryColor = unselectedColor;
    }
    
    // secondaryColor equals primaryColor unless a toolbar theme exists to derive a distinct
    // secondary color from.
    secondaryColor = primaryColor;
    
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, toolbarTheme), primaryColor);
    }
    
    ImageView playView;
    
    // Play, pause, prev, next and both time and title labels take primaryColor. The mode
    // indicators get secondaryColor here until updateShuffleIndicator and updateRepeatIndicator
    // set their real state.
    playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    playView = (ImageView) findViewById(R.id.pause);
    if (playView != null) {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    ImageView imageView;
    
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

  }
  
  private void playTrack(int index) {

    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", index);
      startService(intent);
      // The title view is dropped so that setTrackTitle looks it up again for the new track.
      trackTitleView = null;
      // When the service is not bound, the play intent is also used to bind it, and
      // playerConnection refreshes the controls on connect; otherwise the controls are refreshed
      // now.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      else {
        updateControls();
      }
    }
  }
  
  private String describeTrack(AudioItem audioItem) {
    // Builds share text. A titled item gives its title, followed by whichever of album, artist and
    // year exist in parentheses; a remote item also gets its uri appended. An untitled item gives
    // just its uri. The result is always wrapped in the "listening to" string. With title "T",
    // album "A" and year "Y", the inner text is "T (A, Y)".
    String message = "";
    
    if (audioItem != null) {
      String itemTitle = audioItem.title;
      if (itemTitle != null && itemTitle.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        
        if (haveAlbum || haveArtist || haveYear) {
          itemTitle += " (";
          
          if (haveAlbum) {
            itemTitle += album;
            
            if (haveArtist) {
              itemTitle += ", " + artist;
            }
            
            if (haveYear) {
              itemTitle += ", " + year;
            }
          }
          else if (haveArtist) {
            itemTitle += artist;
            
            if (haveYear) {
              itemTitle += ", " + year;
            }
          }
          else if (haveYear) {
            itemTitle += year;
          }
          
          itemTitle += ")";
        }
        
        message = itemTitle;
        
        // append the track's uri when it can be shared
        if (audioItem.isRemote()) {
          if (message.length() > 0) {
            message += " ";
          }
          message += audioItem.uri;
        }
      }
      else {
        String blurb = audioItem.uri;
        if (blurb != null && blurb.length() > 0) {
          message += audioItem.uri;
        }
      }
    }
    
    message = getString(R.string.listening_to, message);
    
    return message;
  }
  
  private void setTrackTitle(String title) {
    // statusText is updated even when the view cannot be found, so the text can be saved and
    // restored later.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTime(String timeString) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }

  private void setTotalTime(String timeString) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeString);
    }
  }

  private void startPlaylistLoad(long maxAgeMs) {
    
    Intent playlistManagerIntent = new Intent("com.mivorio.dev62321.app247539.Audio26694.PlaylistManager.action.LOAD", null, this, Audio26694_PlaylistManager.class);
    
    String destFilename = "Audio26694_playlist.json";
    
    playlistManagerIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", destFilename);
    playlistManagerIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
    
    startService(playlistManagerIntent);
    
  }
  
  private void expandPlaylist() {
    
    Intent expandIntent = new Intent("com.mivorio.dev62321.app247539.Audio26694.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio26694_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio26694/playlist_247539_62321_26694";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    
    expander.playbackOrder = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();

    expander.id = getClass().getName();
    
    Audio26694_PlaylistManager.setCurrentPlaylist(expander.build());
    
    int filesId = R.array.Audio26694_track_files;
    expandIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID", filesId);
    
    int titlesId = R.array.Audio26694_track_titles;
    expandIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID", titlesId);
    
    int descriptionsId = R.array.Audio26694_track_descriptions;
    expandIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
    
    int tracksTypeId = R.array.Audio26694_track_types;
    expandIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID", tracksTypeId);
    
    String destFilename = "Audio26694_playlist.json";
    
    expandIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", destFilename);
    expandIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(expandIntent);
    
    // The indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
    startRefreshIndicator();
      
  }

  private void savePlaylist() {
    
    Intent saveIntent = new Intent("com.mivorio.dev62321.app247539.Audio26694.PlaylistManager.action.SAVE", null, this, Audio26694_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio26694_playlist.json");
    Audio26694_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
    
  }
  
  private void refreshList() {
    
    if (recyclerView == null) {
      return;
    }
    
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio26694));
    }
    else {
      
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    
    if (playlist != null && audioService != null) {
      
      if (autoPlayTrack >= 0) {
              
        boolean playingThisList = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
          playTrack(autoPlayTrack);
        }
               
        autoPlayTrack = -1;
        pendingFirstPlay = false;
      }
      else if (pendingFirstPlay) {
        
        boolean playingThisList = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
          playTrack(0);
        }
        
        pendingFirstPlay = false;
      }
    }
    
  }

  // hands the given playlist to the audio service, keeping the service's current track where possible
  private void syncServicePlaylist(Playlist newPlaylist) {
    
    // When the service has a playlist that is not the screen's own object but matches the new one,
    // the service's current track is carried over. It comes from the service playlist's index when
    // that still names the service's current item; otherwise it is searched for in the new
    // playlist, first as an item and then by uri. The new playlist also takes over the service's
    // player state.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isSameObject((Object) playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
    
  }
    
  void showTrackInfoAsync(final AudioItem audioItem, final TrackInfo2 result) {
    
    trackInfoTask = null;
    trackInfoItem = null;
    
    if (handler != null) {
      handler.post(new Runnable() {
       
        @Override
        public void run() {
          removeDialog(showTrackInfoWaitDialog);
          setTrackInfo(audioItem, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          
          showDialog(showTrackInfoDialog);          
          isNewHtml(audioItem.uri);
        }
      });
    }
    
  }

  // The track info helpers (TrackInfoReadyCallback, ShowTrackInfoTask) are classes of their own
  // and reach the activity through these.
  void resetTrackInfoDialog() {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  // A new track's info opens scrolled to the top.
  void refreshTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  void prepareTrackInfoDialog() {
    // Asks the framework to rebuild the options menu.
    invalidateOptionsMenu();
  }

  private void setTrackInfo(AudioItem audioItem, TrackInfo2 result) {
    
    String message;
    
    // Identity comparison: only the exact instance returned by TrackInfo2.empty() counts as no
    // data.
    if (result != null && result != TrackInfo2.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      
      trackInfoTitle = result.getSongTitle().length() > 0 
          ? audioItem.title + lineSeparator + lineSeparator + result.getSongTitle()
          : audioItem.title;
      message = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
          + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
          + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
          + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
          + getString(R.string.metadata_bitrate, result.bitrate);
    }
    else {
      trackInfoTitle = audioItem.title; 
      message = "";
    }
    
    trackInfoShoutcast = message;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio26694_activity_title);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected boolean isParentReachable() {
    return activityChecker.isReachable(this, "material");
  }
 
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) {
        syncCache();
      }
      
    }

  }

  public class AudioServiceReceiver extends BroadcastReceiver {
  
    @Override
    public void onReceive(Context context, Intent intent) {
      
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      
      if ("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.STATE");
        intent.getIntExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
        // A missing or unknown state name makes valueOf throw.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          case Preparing:
            // Preparing shows the new title and the pause button and resets the position. Stopped
            // resets the position, shows play and blanks the title unless it is "no track".
            // Playing refreshes all controls. Paused shows play and starts the blinking time.
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            
            setCurrentTime("0:00");
            
            updatePlayPauseButtons(false);
            stopTitleBlink();
            
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            
            break;
          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTitleBlink();
            break;
          default:
            break;
        }
        
        // Every state change redraws the list so row indicators follow playback.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      
      else if ("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int progress = intent.getIntExtra("com.mivorio.dev62321.app247539.extra.SEEK_POSITION", 0);
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          }
      }
      
      else if ("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Empty text becomes "no track". While stopped, any other status text is blanked instead
          // of showing the now-playing text.
          String trackTitle = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.NOW_PLAYING_TEXT");
       
          if (trackTitle == null || trackTitle.length() == 0) {
            trackTitle = getString(R.string.no_track);
          }
          else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
           
            // keep a status text other than "no track" while stopped
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              trackTitle = "";
            }
          }

          setTrackTitle(trackTitle);
      }
          
      else if ("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED".equals(action)) {
        
      }
      
      else if ("com.mivorio.dev62321.app247539.broadcast.ERROR".equals(action)) {
        // Error text replaces the track title; a broadcast without a message changes nothing.
        String errorMessage = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
        
      }
    
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
  
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      
      else if ("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR".equals(action)) {
      }
  
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("com.mivorio.dev62321.app247539.Audio26694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // needRestart is decided before the playlist is replaced: it is true when the service is
        // bound and has no playlist, or has one matching the old screen playlist. The new playlist
        // is then handed over below.
        boolean needRestart = audioService != null;
        if (needRestart) {
          needRestart = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
        }
        
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.PlaybackOrder shuffleMode = getSavedShuffleMode();
        
        Playlist loadedPlaylist = Audio26694_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // The loaded playlist takes the saved repeat and shuffle modes, is synced with the
          // service and shown, reconciled with the cache and written back to file.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = shuffleMode;
          
          syncServicePlaylist(playlist);
          
          refreshList();
          syncCache();
          
          updateModeIndicators();

          savePlaylist();
                    
          if (needRestart) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          
          updateControls();
          // A paused service playing this playlist resumes the blinking time, as it would on
          // connect.
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTitleBlink();
          }
        }
      }
      
      else if ("com.mivorio.dev62321.app247539.Audio26694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist was usable, so the track arrays are expanded instead.
        expandPlaylist();
      }
  
      else if ("com.mivorio.dev62321.app247539.Audio26694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a load, without the save, because the expand request asked the manager
        // to save after expanding.
        boolean needRestart = audioService != null;
        if (needRestart) {
          needRestart = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
        }
        
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.PlaybackOrder shuffleMode = getSavedShuffleMode();
        
        Playlist expandedPlaylist = Audio26694_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = shuffleMode;
          
          syncServicePlaylist(playlist);
          
          refreshList();
          syncCache();
          
          updateModeIndicators();
          
          if (needRestart) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        
        // The refresh indicator stops even when the manager holds no playlist.
        stopRefreshIndicator();
        
      }
      
      else if ("com.mivorio.dev62321.app247539.Audio26694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
  
      else if ("com.mivorio.dev62321.app247539.Audio26694.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING has a visible effect, stopping the refresh indicator; an unknown
        // status name makes valueOf throw.
        String statusName = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            
            case ERROR_EXPANDING:
              stopRefreshIndicator();
              break;
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
      }
      
    }
  }

  /**
   * Moves the seek bar and time label to the service's position, then re-posts itself one second
   * later while the service is playing. It stops by itself once playback stops or the seek bar is
   * gone.
   */
  private Runnable progressUpdater = new Runnable() {
    
    @Override
    public void run() {
      
      if (audioService != null) {
        
        if (seekBar != null) {
          
          int progress = audioService.getCurrentPosition();
                  
          if (progress != -1) {
            seekBar.setProgress(progress);
            String hms = TimeFormatter.format(progress);
            setCurrentTime(hms);
          }
          else {
            seekBar.setProgress(progress);
            setCurrentTime("0:00");
          }
          
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private void startTitleBlink() {
    // The Blinker then repeatedly runs the toggle defined at the progressBlinker field.
    if (progressBlinker != null) {
      progressBlinker.start();
    }
  }
  
  private void stopTitleBlink() {
    // Only acts once the time label is known, and leaves it visible so a stop mid-blink does not
    // hide it.
    if (progressBlinker != null && currentTimeView != null) {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  private ServiceConnection playerConnection = new ServiceConnection() {
    
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      
      ServiceBinder aBinder = (ServiceBinder)binder;
      audioService = (AudioService) aBinder.serviceReference.get();
      serviceBound = true;
      
      updateControls();
      if (audioService != null && isPlayingCurrentPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          startTitleBlink();
        }
      }
      
      // replace playlist
      if (playlist != null && audioService != null) {
        
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          
          if (playlist.matches(servicePlaylist)) {
              playlist = servicePlaylist;
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
              if (adapter != null) {
                adapter.setPlaylist(servicePlaylist); 
              }
          }
        }
        else {
          
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        
        if (autoPlayTrack >= 0) {      
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingFirstPlay = false;
        }
        else if (pendingFirstPlay) {
          playTrack(0);
          pendingFirstPlay = false;
        }
      }
      
      updateModeIndicators();
      
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; serviceStarting stays set until onStop.
      serviceBound = false;
    }
  };
  
  private ServiceConnection cacheConnection = new ServiceConnection() {
    
    @Override
    public void onServiceConnected(ComponentName unused, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
      cacheServiceBound = true;
      
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Audio26694_cache.dat");
      syncCache();
      
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      playlistLoader = null;
    }
  };
  
  // The cache's flags follow the files on disk once the screen holds both its playlist and its
  // cache service.
  private void syncCache() {
    // Runs only when both the playlist and the cache service are present, creating a new task on
    // each call.
    if (playlist != null && audioCacheService != null) {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
    }
  }
  
  /**
   * Reconciles the cache service's records with the files on disk and with the current playback on
   * a background thread. doInBackground returns a Boolean that tells whether anything changed, and
   * onPostExecute redraws the list only in that case. activity must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio26694 activity;
    
    @Override
    protected final void onPostExecute(Object object) {
      Boolean modifiedCache = (Boolean)object;

      if (!isCancelled() && modifiedCache && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {

      // The loop reads activity.playlist afresh on each item, so it works on whichever playlist
      // the screen holds at that moment.
      Playlist playlist = activity.playlist;
      boolean modifiedCache = false;
      
      if (playlist != null && activity.audioCacheService != null) {
        // With caching disabled no stored copy counts as available, so every cached flag is
        // cleared.
        boolean storageReady = CachePolicy.isCachingEnabled();
        boolean autodownload = CachePolicy.isAutoDownloadEnabled();
        
        AudioItem playingItem = null;
        
        if (activity.audioService != null) {
          boolean isPlayingCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another playlist the comparison is made against
          // AudioItem.empty(), and the PLAYING or STREAMING records are moved to STOPPED.
          playingItem = isPlayingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          
          int playlistCount = activity.playlist.size();
          for (int i = 0; i < playlistCount; ++i) {
            
            // stop if cancelled
            if (isCancelled()) {
              break;
            }
    
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }        
            String audioFile = item.uri;
            boolean playingThis = item.matches(playingItem);
            
            if (activity.audioCacheService.isItemDownloaded(audioFile)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioFile);
              
              // handle original item
              if (cacheItem.cached) {
                // A record marked cached loses its flag when its file is missing. A DOWNLOADED
                // record gains the flag when the file exists and is reset to NONE otherwise.
                boolean hasStoredCopy = storageReady 
                    && activity.isCachedFileAvailable(audioFile);
                if (!hasStoredCopy) {
                  activity.audioCacheService.setItemFlag(audioFile, false);
                  modifiedCache = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean hasStoredCopy = storageReady 
                    && activity.isCachedFileAvailable(audioFile);
                if (hasStoredCopy) {
                  activity.audioCacheService.setItemFlag(audioFile, true);
                }
                else {
                  activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.NONE);
                }
                modifiedCache = true;
              }
              
              CacheItem.CacheState state = cacheItem.state;
              
              // start queued downloads when auto download is allowed
              if (autodownload && state == CacheItem.CacheState.QUEUED) {
                // Queued downloads start only when auto download is on and the item is cacheable
                // and not a live stream.
                boolean canDownload = item.isCacheable() && !item.type.isLiveStream();
                if (canDownload) {
                  activity.audioCacheService.download(item.uri);
                }
              }
              
              // put streams that are no longer current into stopped state
              else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                // A record still marked PLAYING or STREAMING is set to STOPPED unless it is the
                // item the service is playing from this playlist.
                if (!isPlayingCurrentList || !playingThis) {
                  activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.STOPPED);
                  modifiedCache = true;
                }
              }
            }
            
            // make sure indicators and status for cache item is correct
            if (isPlayingCurrentList && playingThis) {
              // The playing item's record follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused. In any other state the record is left unchanged.
              CacheItem.CacheState state;
              if (activity.audioService.isPlaying()) {
                state = activity.audioService.isStreaming()
                    ? CacheItem.CacheState.STREAMING
                    : CacheItem.CacheState.PLAYING;
              }
              else if (activity.audioService.isPaused()) {
                state = CacheItem.CacheState.PAUSED;
              }
              else {
                continue;
              }
              activity.audioCacheService.setItemStatus(audioFile, state);
              modifiedCache = true;
            }
            
          }
        }
        else {
          
          // Without a bound audio service only the file flags are reconciled; download starts and
          // play states are left alone.
          int playlistCount = activity.playlist.size();
          for (int i = 0; i < playlistCount; ++i) {
          
            // stop if cancelled
            if (isCancelled()) {
              break;
            }

            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }        
            String audioFile = item.uri;
            if (activity.audioCacheService.isItemDownloaded(audioFile)) {
              
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioFile);
              
              // handle original
              if (cacheItem.cached) {
                boolean hasStoredCopy = storageReady 
                    && activity.isCachedFileAvailable(audioFile);
                if (!hasStoredCopy) {
                  activity.audioCacheService.setItemFlag(audioFile, false);
                  modifiedCache = true;
                }
                
              } 
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean hasStoredCopy = storageReady 
                    && activity.isCachedFileAvailable(audioFile);
                if (hasStoredCopy) {
                  activity.audioCacheService.setItemFlag(audioFile, true);
                }
                else {
                  activity.audioCacheService.setItemStatus(audioFile, CacheItem.CacheState.NONE);
                }
                modifiedCache = true;
              }
            }
          }
        }
      }
      
      // The result is boxed so onPostExecute can unbox it.
      return new Boolean(modifiedCache);
    }
  }
}
