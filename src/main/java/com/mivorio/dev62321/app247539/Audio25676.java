/*
 * Runs an audio playlist screen. It loads or builds a playlist from resource arrays through
 * Audio25676_PlaylistManager, lists it in a RecyclerView, and sends play, pause, stop, seek,
 * shuffle and repeat to a bound AudioService, by intents and by direct calls. Results come back
 * through four local broadcast receivers, which onStart registers and onStop removes: playback,
 * playlist loading, cache loading and ringtone results. A bound AudioCacheService holds each
 * track's download and progress state, and CacheSyncTask matches that state to the files on disk
 * whenever a playlist or the cache service arrives. The playlist field, both service references
 * and the pending-permission pair are shared by all these callbacks, so most handlers check them
 * for null first.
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

public class Audio25676 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean initialized = true;

  /**
   * One static checker is shared by every instance of this screen; isParentReachable asks it about
   * the "material" parent.
   */
  private static MivorioActivity.ActivityChecker activityHelper = new MivorioActivity.ActivityChecker();
  /**
   * -1 means the app-name resource has not been resolved yet. onCreate fills it from
   * AppColors.getAppNameResId, and both share paths pass it to AppColors.getAppName when they need
   * fallback text.
   */
  int colorTheme = -1;
  private LocalBroadcastManager broadcastManager;
  /**
   * While a permission dialog or the system write-settings screen is open, pendingPermRequest
   * holds the menu sound type (1 ringtone, 2 notification, 3 alarm) and pendingPermResult holds
   * the track index. Both are -1 when nothing is pending. They live only in memory, because
   * onSaveInstanceState does not store them.
   */
  private int pendingPermRequest = -1;
  private int pendingPermResult = -1;
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio25676_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Builds the share or now-playing line from the item's tags. For title "Song", artist "A", no
   * album and year "1999", the text is "Song (A, 1999)"; a remote item then gets " " and its uri
   * appended. The result always passes through the listening_to format string.
   */
  private String buildNowPlayingText(AudioItem item) {
    String s = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Parentheses are added only when at least one of artist, album or year is non-empty; each
        // present part after the first is preceded by ", ".
        if (hasArtist || hasAlbum || hasYear) {
          String v = title + " (";
          if (hasArtist) {
            v += artist;
            if (hasAlbum)
              v += ", " + album;
            if (hasYear)
              v += ", " + year;
          } else if (hasAlbum) {
            v += album;
            if (hasYear)
              v += ", " + year;
          } else if (hasYear) {
            v += year;
          }

          v += ")";
          title = v;
        }

        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }

          title += item.uri;
        }

        s = title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          s = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, s);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Every item added by onCreateItemContextMenu carries the track position as its item id and
    // the action as its group id. An id of -1 marks an item that did not come from that menu, so
    // it goes to the superclass.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    } else {
      switch (item.getGroupId()) {
        case 1:
          // Groups 1 to 3 share one path. If the app may write system settings, it goes straight
          // to the storage permission check. Otherwise the write-settings screen is requested
          // first, and onActivityResult resumes the same type and position afterwards.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermissionThenSet(1, position);
            } else {
              requestWriteSettingsThenSet(1, position);
            }
            return true;
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermissionThenSet(2, position);
            } else {
              requestWriteSettingsThenSet(2, position);
            }
            return true;
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              ensureStoragePermissionThenSet(3, position);
            } else {
              requestWriteSettingsThenSet(3, position);
            }
            return true;
          }
          break;
        case 4:
          if (shareEnabled) {
            if (playlist != null) {
              AudioItem ai = playlist.getItem(position);
              if (ai != null) {
                String text = buildNowPlayingText(ai);

                // If the built text is empty, the share falls back to listening_to with the app
                // name.
                String s = text;
                if (text.length() == 0) {
                  s = getString(R.string.listening_to, AppColors.getAppName(this, colorTheme));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);

                return true;
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }

          break;
        // Track info: the item is parked in pendingItem and progress dialog 3 is shown;
        // onPrepareDialog for id 3 then starts the matching metadata task for pendingItem.
        case 6:
          if (this.playlist != null) {
            AudioItem ai = playlist.getItem(position);

            if (ai != null) {
              ai.type.isLiveStream();
              pendingItem = ai;
              showDialog(3);
            }
          }
          return true;
        case 11:
          if (this.playlist != null) {
            AudioItem item1 = playlist.getItem(position);

            if (item1 != null) {
              // Cache and play is offered only for cacheable items that are not live streams. A
              // play intent for AudioService is wrapped in a PendingIntent and given to the cache
              // side, to be fired once the download finishes.
              if (item1.isCacheable() && !item1.type.isLiveStream()) {
                // A fresh IdGenerator value is used as the request code, because the platform
                // merges PendingIntents with equal intents and equal request codes.
                int requestCode = IdGenerator.next();
                Playlist pl = this.playlist;
                String itemTitle = item1.title;

                Intent i = new Intent("com.mivorio.dev62321.app247539.audio.action.PLAY",
                        null, this, AudioService.class);
                i.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", position);
                i.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                if (pl != null) {
                  i.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_ID", pl.id);
                }
                i.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_MANAGER_PREFIX", Audio25676_PlaylistManager.getActionPrefix());
                if (itemTitle != null && !itemTitle.isEmpty()) {
                  i.putExtra("com.mivorio.dev62321.app247539.extra.TITLE", itemTitle);
                }

                // The play intent also carries a PendingIntent that asks the playlist manager to
                // load Audio25676_playlist.json, the same file the save and load paths of this
                // screen use.
                Intent loadIntent = Audio25676_PlaylistManager.createLoadIntent(this, "Audio25676_playlist.json");
                i.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent pendingIntent = PendingIntent.getService(this,
                        requestCode, i, 0);
                if (pendingIntent != null) {
                  // When the cache service is bound it is called directly. Otherwise
                  // AudioCacheService is started with a DOWNLOAD intent that carries the uri,
                  // AUTOPLAY true and the play PendingIntent.
                  if (cacheService != null) {
                    cacheService.startDownload(item1.uri, false, true, pendingIntent);
                  } else {
                    i = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", item1.uri);
                    i.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", true);
                    i.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(i);
                  }

                  {
                    final String eventAction = getAnalyticsEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                  }
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }

                return true;
              }
            }
          }
          break;
        // Download only. This follows the same path as group 11 but passes AUTOPLAY false and no
        // play intent, so the track is cached without being played.
        case 12:
          if (this.playlist != null) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
              if (ai.isCacheable() && !ai.type.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.download(ai.uri);
                } else {
                  Intent intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", ai.uri);
                  intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", false);
                  startService(intent);
                }
                return true;
              }
            }
          }
          break;
        // Removes the cached copy either through the bound service or, when unbound, by a DELETE
        // intent to AudioCacheService.
        case 19:
          // Remove from cache
          if (this.playlist != null) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
              if (cacheService != null) {
                cacheService.deleteCached(ai.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", ai.uri);
                startService(intent);
              }
              return true;
            }
          }
          break;
        // Cancel has no intent fallback, so it acts only while the cache service is bound.
        case 13:
          // Cancel download
          if (this.playlist != null && cacheService != null) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
              cacheService.cancelDownload(ai.uri);
              return true;
            }
          }
          break;
        case 18:
          // reset progress
          if (audioService != null && this.playlist != null) {
            // A track counts as active only when the service holds a playlist matching this one
            // and that playlist's current index is this position.
            boolean isActivated = this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
            boolean cancel = false;
            // For the active track, playback also seeks to 0 and autostart is turned off. For any
            // other track, only the stored progress is reset, and only when the cache service is
            // bound.
            if (isActivated) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setItemProgress(this.playlist.getItemUri(position), 0);
              }
              cancel = true;
            } else {
              if (cacheService != null) {
                cacheService.setItemProgress(this.playlist.getItemUri(position), 0);
                cancel = true;
              }
            }

            // The list is redrawn only when a reset actually happened. Otherwise control breaks
            // out and still reaches the final return true.
            if (cancel) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
              return true;
            }
          }
          break;
        case 17:
          // stop
          if (audioService != null && this.playlist != null) {
            // Stop and pause act only on the track the service is currently playing from this
            // playlist; for other rows the menu item does nothing but is still reported as
            // handled.
            boolean isActivated = this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
            if (isActivated) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
              return true;
            }
          }
          break;
        case 16:
          // pause
          if (audioService != null && this.playlist != null) {
            boolean isActivated = this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
            if (isActivated) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
              return true;
            }
          }
          break;
        // Groups 14 and 15 both start playback of the chosen row through playTrack.
        case 15:
        case 14:
          playTrack(position);

          {
            final String eventAction = getAnalyticsEventName();
            final String activityTitle = getActivityTitleForAnalytics();
          }
          return true;
        default:
          return super.onContextItemSelected(item);
      }

      // Every case that breaks instead of returning ends here, so the menu event is consumed even
      // when its action was disabled or did nothing.
      return true;
    }
  }

  /**
   * Records type and index first, because the permission result comes back in a later callback.
   * Without storage permission, the request code is the type itself (1, 2 or 3), and
   * onRequestPermissionsResult maps it back to a sound target. With permission already granted,
   * the sound is set at once.
   */
  private void ensureStoragePermissionThenSet(int type, int index) {
    pendingPermRequest = type;
    pendingPermResult = index;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                      case Dialog.BUTTON_POSITIVE:
                        // Prompt the user once explanation has been shown
                        ActivityCompat.requestPermissions(Audio25676.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingPermRequest);
                        break;
                      case Dialog.BUTTON_NEGATIVE:
                      default:
                        pendingPermRequest = -1;
                        pendingPermResult = -1;
                        break;
                    }
                  }
                }, new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingPermRequest = -1;
                    pendingPermResult = -1;
                  }
                });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
      }
    } else {
      // Have permission
      switch(type) {
        case 1:
          setAsRingtoneOrSound(index, RINGTONE_AUDIO_TARGET);
          break;
        case 2:
          setAsRingtoneOrSound(index, NOTIFICATION_SOUND_AUDIO_TARGET);
          break;
        case 3:
          setAsRingtoneOrSound(index, ALARM_SOUND_AUDIO_TARGET);
          break;
      }
      // Clears the pending pair after an immediate set, so a later permission or settings result
      // cannot repeat it.
      pendingPermRequest = -1;
      pendingPermResult = -1;
    }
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
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * The target values 1, 2 and 4 are what SetRingtoneService receives as RINGTONE_TYPE and what
   * getSoundTypeName accepts. Menu type 3 and PERM_SET_ALARM_SOUND map onto the value 4.
   */
  private static final int RINGTONE_AUDIO_TARGET = 1;
  private static final int NOTIFICATION_SOUND_AUDIO_TARGET = 2;
  private static final int ALARM_SOUND_AUDIO_TARGET = 4;

  /**
   * The player type for this activity
   */
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * The playlist this screen shows. It is replaced wholesale when the playlist manager broadcasts
   * a load or an expansion, and it is swapped for the service's own instance when that one matches
   * on connect.
   */
  private Playlist playlist;
  protected RecyclerView recyclerView;

  /**
   * A single Toast is reused by showToast, so a quick run of shuffle or repeat messages replaces
   * the text instead of queueing several toasts.
   */
  private Toast toast = null;
  /**
   * Used until applyThemeColors replaces it from the toolbar theme or the toolbar swatch;
   * iconColor starts with the same value.
   */
  private int accentColor = 0xDFFFFFFF;
  private int iconColor = 0xDFFFFFFF;
  private int toolbarColor;

  /**
   * Moves the seek bar and the time label once per PROGRESS_UPDATE_TIME_MILLISECS. It re-posts
   * itself only while the service reports playing, so it stops on its own after a pause or a stop,
   * and refreshControls starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (progressBar != null) {
          final int pos = audioService.getCurrentPosition();

          // When the service reports -1 the bar is still set to that value, but the label reads
          // 0:00 instead of a formatted time.
          if (pos != -1) {
            progressBar.setProgress(pos);
            setCurrentTimeText(formatTime(pos));
          } else {
            progressBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            progressBar.postDelayed(progressUpdater, PROGRESS_UPDATE_TIME_MILLISECS);
          }
        }
      }
    }
  };

  /**
   * Applies AudioService broadcasts to the controls. It is registered on the local broadcast
   * manager in onStart and dropped in onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Broadcasts are ignored unless this screen's playlist matches the service's, so another
      // screen's playback never changes these controls.
      if (!isPlaylistPlaying())
        return;
      if ("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED".equals(action)) {
        final String stateName = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.STATE");
        intent.getIntExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold the exact name of a PlaybackState constant, since valueOf
        // accepts nothing else.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Preparing resets the bar and clock to zero and shows the pause button ahead of actual
          // playback. The title comes from the service's now-playing text.
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (progressBar != null) {
              progressBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            refreshControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused starts the blinking clock, and every state that shows playback or a reset calls
          // stopBlinking to undo it.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          case Stopped:
            // The seek bar reference is cleared in onStop, so it is looked up again before it is
            // reset here.
            if (progressBar == null) {
              progressBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (progressBar != null) {
              progressBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // The title is blanked only if it does not already read no_track, so the no-track
            // label survives a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          default:
            break;
        }
        // Each state change redraws the rows, since row appearance can depend on the player state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED".equals(action)) {
        if (progressBar != null) {
          final int pos = intent.getIntExtra("com.mivorio.dev62321.app247539.extra.SEEK_POSITION", 0);
          progressBar.setProgress(pos);
          setCurrentTimeText(formatTime(pos));
        }
      } else if ("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.NOW_PLAYING_TEXT");
        String status;
        // Empty or missing text shows no_track. Text that arrives while the service is stopped
        // blanks the title, unless the title already reads no_track.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            status = "";
          } else {
            status = text;
          }
        } else status = getString(R.string.no_track);
        setTrackTitleText(status);
      } else if (!"com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED".equals(action)
              && "com.mivorio.dev62321.app247539.broadcast.ERROR".equals(action)) {
        final String errorMessage = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitleText(errorMessage);
        }
      }
    }
  }

  /**
   * statusText is the last text given to the title view. It is saved in the instance state and
   * compared with no_track to decide whether the title may be replaced.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private String statusText;
  /**
   * These flags decide which context and options menu items appear; in this file alarm, share and
   * the share action are all enabled.
   */
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Rebuilds the playlist from the track resource arrays inside Audio25676_PlaylistManager. The
   * expander describing the playlist is handed over through the manager's static current playlist
   * before the EXPAND intent starts, so the manager sees it when the intent runs.
   */
  private void expandPlaylist() {
    Intent intent;

    intent = new Intent("com.mivorio.dev62321.app247539.Audio25676.PlaylistManager.action.EXPAND",
            null, this.getApplicationContext(),
            Audio25676_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio25676/playlist_247539_62321_25676";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    // Saved shuffle and repeat modes are applied to the new playlist, and its id is this class
    // name; the matches checks elsewhere rely on that id.
    builder.playbackOrder = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    builder.id = getClass().getName();
    Audio25676_PlaylistManager.setCurrentPlaylist(builder.build());

    // The four resource array ids name the files, titles, descriptions and types. The manager also
    // writes the result to Audio25676_playlist.json, because SAVE_AFTER_EXPANDING is true.
    intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25676_track_files);
    intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25676_track_titles);
    intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25676_track_descriptions);
    intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25676_track_types);

    intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25676_playlist.json");

    intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    // The spinner stays up until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
    // ERROR_EXPANDING status.
    showRefreshSpinner();
  }

  protected LinearLayoutManager layoutManager;

  /**
   * Runs a cache sync when the cache service broadcasts BROADCAST_LOADED, so rows pick up cache
   * state loaded after this screen started.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) {
        syncCache();
      }
    }
  }

  /**
   * Null until cacheConnection connects. Most menu actions fall back to starting AudioCacheService
   * with an intent while it is null.
   */
  private AudioCacheService cacheService;

  private boolean cacheBound;

  /**
   * Attaches the playlist to the list, creating the adapter the first time, and scrolls to the row
   * that savePlaylistState stored under "listIndex". It may then start auto-play.
   */
  private void setupPlaylistList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio25676));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // reposition the list
    SharedPreferences sp = getPreferences(MODE_PRIVATE);
    // The position comes from this activity's own preferences, which differ from the shared file
    // that getPrefs returns.
    if (sp != null) {
      final int index = sp.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist != null && audioService != null) {
      boolean autoPlay = false;
      int trackIndex = 0;
      // A track requested through the "AutoPlayTrack" extra takes priority and is used once:
      // autoPlayTrack is reset to -1. needsAutoPlay instead starts track 0.
      if (autoPlayTrack >= 0) {
        autoPlay = true;
        trackIndex = autoPlayTrack;
        autoPlayTrack = -1;
      } else {
        if (needsAutoPlay) {
          autoPlay = true;
          trackIndex = 0;
        }
      }

      if (autoPlay) {
        boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a track that is playing or paused in this list is never restarted.
        if (audioService.isStopped()
                || (audioService.isPaused() && !isPlaylistPlaying)) {
          playTrack(trackIndex);
        }
        needsAutoPlay = false;
      }
    }
  }

  /**
   * The refresh item exists only after onCreateOptionsMenu. Until then the request is remembered
   * in progressWhenReady, which onCreateOptionsMenu checks and which is saved across recreation.
   */
  private void showRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  private void hideRefreshSpinner() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  /**
   * Asks the playlist manager to load Audio25676_playlist.json. refreshThreshold is passed as
   * MAX_AGE_MILLISECS; the callers use 86400000 ms (24 hours) or 0.
   */
  private void refreshPlaylist(long refreshThreshold) {
    Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio25676.PlaylistManager.action.LOAD",
            null, this, Audio25676_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25676_playlist.json");
    intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshThreshold);
    startService(intent);
  }

  /**
   * Handles the return from the system write-settings screen. If writing is now allowed and a type
   * and index are pending, the storage permission step continues with them; otherwise the pending
   * pair is cleared.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == WRITE_SETTINGS_REQUEST) {
      if (canWriteSettings()) {
        if (pendingPermRequest != -1 && pendingPermResult != -1) {
          ensureStoragePermissionThenSet(pendingPermRequest, pendingPermResult);
        }
      } else {
        pendingPermRequest = -1;
        pendingPermResult = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Negative positions are ignored; a valid row click plays that track through playTrack.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) return;

    playTrack(position);

    {
      final String eventAction = getAnalyticsEventName();
      final String activityTitle = getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds the per-track menu. The group id names the action and the item id holds the position,
   * which onContextItemSelected reads back. Nothing is added for an invalid index or when no
   * playlist is loaded.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null)
      return;

    if (!playlist.isValidIndex(position))
      return;

    AudioItem ai = playlist.getItem(position);

    // Track info is offered only when the item exists; a null item gets a generic header and the
    // sound and share options only.
    if (ai != null) {
      menu.setHeaderTitle(ai.title);

      // show info
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone option appears only on devices whose phone type is not NONE, matching the check
    // setAsRingtoneOrSound makes again.
    if (ringtoneEnabled && hasTelephony()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    PlaylistAdapter.addCacheItems(menu, position, ai, cacheService);
  }

  /**
   * Turns playlist manager broadcasts into screen state. LOADED and EXPANDED install the manager's
   * current playlist, NOT_LOADED starts an expansion, ERROR with ERROR_EXPANDING hides the
   * spinner, and SAVED is ignored.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev62321.app247539.Audio25676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The check runs against the old playlist, before the field is replaced. The new list is
        // pushed to the service only when the service exists and either has no playlist or one
        // that matches the old list.
        boolean startNewPlaylist = true;
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          startNewPlaylist = false;
        }
        // Saved user modes override whatever repeat and shuffle the loaded file carried.
        Playlist.RepeatMode repeatMode = Audio25676.this.getSavedRepeatMode();
        Playlist.PlaybackOrder pbOrder = Audio25676.this.getSavedShuffleMode();
        Playlist newPlaylist = Audio25676_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = pbOrder;

          // The order matters here. The service's current track index is carried into the new list
          // first; then the list is shown and the cache is synced, both reading the new playlist
          // field.
          Audio25676.this.syncServicePlaylist(playlist);

          Audio25676.this.setupPlaylistList();
          Audio25676.this.syncCache();

          Audio25676.this.updateShuffleIndicator(getSavedShuffleMode());
          Audio25676.this.updateRepeatIndicator(getSavedRepeatMode());

          // Saving right after a load writes back the repeat and shuffle modes that were just
          // applied.
          Audio25676.this.savePlaylist();

          if (startNewPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          Audio25676.this.refreshControls();

          // If the service is paused on this playlist, the blinking clock resumes for the newly
          // installed list.
          if (audioService != null && isPlaylistPlaying()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev62321.app247539.Audio25676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no stored playlist to load, the list is built from resources instead.
        expandPlaylist();
      } else if ("com.mivorio.dev62321.app247539.Audio25676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        {
          // Same steps as PLAYLIST_LOADED, except that nothing is saved here, because the
          // expansion was requested with SAVE_AFTER_EXPANDING.
          boolean startNewPlaylist = true;
          if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
            startNewPlaylist = false;
          }
          Playlist.RepeatMode repeatMode = Audio25676.this.getSavedRepeatMode();
          Playlist.PlaybackOrder pbOrder = Audio25676.this.getSavedShuffleMode();
          Playlist newPlaylist = Audio25676_PlaylistManager.getCurrentPlaylist();

          if (newPlaylist != null) {
            playlist = newPlaylist;

            playlist.repeatMode = repeatMode;
            playlist.playbackOrder = pbOrder;

            Audio25676.this.syncServicePlaylist(playlist);

            Audio25676.this.setupPlaylistList();
            Audio25676.this.syncCache();

            Audio25676.this.updateShuffleIndicator(getSavedShuffleMode());
            Audio25676.this.updateRepeatIndicator(getSavedRepeatMode());

            if (startNewPlaylist) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
            }

          }

          hideRefreshSpinner();
        }
      } else if (!"com.mivorio.dev62321.app247539.Audio25676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.mivorio.dev62321.app247539.Audio25676.PlaylistManager.broadcast.ERROR".equals(action)) {
        {
          // STATUS must name a PlaylistStatus constant. Only an expansion failure changes the
          // screen, by removing the spinner that expandPlaylist showed.
          String errorCode = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS");

          if (errorCode != null) {
            PlaylistStatus status = PlaylistStatus.valueOf(errorCode);

            switch (status) {
              case ERROR_LOADING:
                break;
              case ERROR_SAVING:
                break;
              case ERROR_EXPANDING:
                hideRefreshSpinner();
                break;
            }
          }
        }
      }
    }
  }

  /**
   * Hands a newly loaded playlist to the audio service, keeping the service's current track if it
   * is playing the same list.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // If the service holds a different playlist object, the new list is installed only when the
    // two match; otherwise the service keeps its list and nothing changes. A null service playlist
    // skips straight to installing the new list.
    if (audioService != null && newPlaylist != null) {
      Playlist playerPlaylist = audioService.getPlaylist();
      if (playerPlaylist != null) {
        Playlist.prepare();
        // The check is against the playlist field, which both receiver call sites have just set to
        // newPlaylist.
        if (!playerPlaylist.isSameObject(playlist)) {
          if (!playerPlaylist.matches(newPlaylist)) {
            return;
          }
          // The service's own index is trusted only if its item is still the one the service is
          // playing. Otherwise the playing item is looked up in the new list, first as an item and
          // then by uri. Example: the service plays uri X, which sits at index 5 in the new list,
          // so index becomes 5.
          int index = playerPlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem ai = audioService.getCurrentItem();
            if (ai != null) {
              index = newPlaylist.indexOf(ai);
              if (index == -1) {
                index = newPlaylist.indexOf(ai.uri);
              }
            } else {
              index = -1;
            }
          }

          // An index that is not found (-1) or that is out of range leaves the new list's current
          // index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new list takes over the service's playback state, so savePlaylistState can store the
        // real state.
        newPlaylist.playerState = audioService.getState();
      }

      // reset the service playlist
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  private PlaylistLoadTask playlistController;

  /**
   * Scroll offset of the track-info text. onSaveInstanceState captures it, onPrepareDialog
   * restores it after layout, and a newly shown track resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * Handles the control bar. Play, pause and stop go to the service. Prev and next go to the
   * service only when it is playing this playlist; otherwise they move the list's selection
   * locally and redraw the rows.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      switch (v.getId()) {
        // Play installs this playlist on the service first, then asks for its current index. A
        // null playlist sends index 0.
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // play current track in selected playlist
            intent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
            startService(intent);

            {
              final String eventAction = getAnalyticsEventName();
              final String activityTitle = getActivityTitleForAnalytics();
            }
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case R.id.prev:
          if (isPlaylistPlaying()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
          } else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case R.id.next:
          if (isPlaylistPlaying()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
          } else {
            if (playlist != null) {
              playlist.next(Playlist.AdvanceReason.MANUAL);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the saved mode rather than the
        // playlist field.
        case R.id.indicator_shuffle:
          if (getSavedShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast naming
        // the new mode each time.
        case R.id.indicator_repeat:
          Playlist.RepeatMode mode = getSavedRepeatMode();
          switch(mode) {
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Sets up the controls and the list, restores the dialog and status fields saved by
   * onSaveInstanceState, reads an auto-play request from the launching intent, and then either
   * asks the playlist manager for the playlist or builds it from resources right here.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    {
      setToolbarTitle(R.string.Audio25676_activity_title);

      // The controls layout is swapped into the stub. The inflated root keeps no id of its own, so
      // each control is found by its own id.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);

        View inflated = stub.inflate();

        if (inflated == null) {
          stub.setVisibility(View.GONE);
        }
      }

      {
        // The play and pause references are cached in fields because updatePlayPauseButtons
        // toggles their visibility often; the other buttons need only a listener.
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

        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b!= null) {
          b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.next);
        if (b != null) {
          b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
          b.setOnClickListener(this);
        }

        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null) {
          b.setOnClickListener(this);
        }
      }

      {
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
      }
    }

    if (colorTheme == -1) {
      colorTheme = AppColors.getAppNameResId(this);
    }

    boolean trackInfoChecked = false;
    // A parcelled pendingItem means a track-info fetch was running before recreation;
    // trackInfoChecked then makes the playlist load below use threshold 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        trackInfoChecked = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitleText(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }


    Intent intent = getIntent();
    if (intent != null) {
      // An "AutoPlayTrack" index of 0 or more is played once the list or the service is ready; -1
      // means none.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    needsAutoPlay = false;

    // A load already running in the manager is not started again. In that case only the refresh
    // flags are restored, and the spinner shows if an expansion is underway.
    if (!Audio25676_PlaylistManager.isLoading(this)) {
      // Expandable playlists come from the manager with a refresh option. Other playlists are
      // built synchronously from the four resource arrays and shown at once.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio25676_track_types, R.array.Audio25676_track_files);
      if (playlistExpandable) {
        refreshAction = true;
        // 86400000 ms is 24 hours, the default maximum age passed to the load.
        long refreshThreshold = 86400000;
        if (showingTrackInfo || trackInfoChecked) {
          // Don't auto-refresh the playlist if track info is already being retrieved
          refreshThreshold = 0;
        }

        refreshPlaylist(refreshThreshold);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio25676/playlist_247539_62321_25676";
        Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                R.array.Audio25676_track_files,
                R.array.Audio25676_track_titles,
                R.array.Audio25676_track_descriptions,
                R.array.Audio25676_track_types);
        trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        trackBuilder.playbackOrder = getSavedShuffleMode();
        trackBuilder.repeatMode = getSavedRepeatMode();
        trackBuilder.id = getClass().getName();
        playlist = trackBuilder.build();

        setupPlaylistList();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio25676_track_types, R.array.Audio25676_track_files);
        refreshAction = playlistExpandable;
      }
      if (Audio25676_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    {
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // The rotation at creation time is stored in displayRotation.
    Display defDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (defDisplay != null) {
      displayRotation = defDisplay.getRotation();
    }

    applyThemeColors(-1);
  }

  private View trackInfoView;
  private MenuItem refreshItem;
  private boolean progressWhenReady;
  /**
   * Resolves the two control colours and applies them. -1 means the accent comes from the toolbar
   * theme's primary colour; any other value is used as the accent. Play, pause, prev, next and the
   * time and title texts use the accent, while shuffle and repeat use the secondary iconColor,
   * which updateShuffleIndicator and updateRepeatIndicator swap for the accent when a mode is
   * active.
   */
  private void applyThemeColors(int themeColor) {
    if (themeColor == -1) {
      int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        int color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColor(this, themeRes));
        accentColor = color;
      }
    } else {
      accentColor = themeColor;
    }
    iconColor = accentColor;

    // When the theme resource is missing, iconColor stays equal to the accent.
    int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      int color = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, themeRes), accentColor);
      iconColor = color;
    }
    {
      ImageView v = (ImageView)findViewById(R.id.play);
      if (v != null) {
        v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      v = (ImageView)findViewById(R.id.pause);
      if (v != null) {
        v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView tv = (TextView)findViewById(R.id.track_title);
      if (tv != null) {
        tv.setTextColor(accentColor);
      }

      tv = (TextView)findViewById(R.id.time_current);
      if (tv != null) {
        tv.setTextColor(accentColor);
      }

      v = (ImageView)findViewById(R.id.prev);
      if (v != null) {
        v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      v = (ImageView)findViewById(R.id.next);
      if (v != null) {
        v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      v = (ImageView)findViewById(R.id.indicator_shuffle);
      if (v != null) {
        v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }

      v = (ImageView)findViewById(R.id.indicator_repeat);
      if (v != null) {
        v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }

      tv = (TextView)findViewById(R.id.time_total);
      if (tv != null) {
        tv.setTextColor(accentColor);
      }
    }
  }

  /**
   * Creates dialog 2, which shows the track-info fields, and dialog 3, which is the spinner shown
   * while the info loads. Their contents are filled in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Both closing paths clear showingTrackInfo, so a recreated activity does not
                    // reopen the dialog.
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
      case 3:
        ProgressDialog dialog = new ProgressDialog(this);

        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the spinner cancels the running task and clears pendingItem. removeDialog
            // discards the dialog, so the next request builds a fresh one.
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });

        return dialog;
    }

    return super.onCreateDialog(id);
  }

  /**
   * Inflates the options menu and removes items this screen does not offer. The refresh item is
   * kept only when refreshAction is set, and it is stored in refreshItem for the spinner methods.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    {
      if (shareMenuEnabled) {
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

      if (refreshAction) {
        refreshItem = menu.findItem(R.id.refresh);
        // Shows a spinner that was requested before the menu existed.
        if (progressWhenReady) {
          showRefreshSpinner();
        }

      } else {
        refreshItem = null;
        menu.removeItem(R.id.refresh);
      }
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Cancels any running track-info task and stops the blink timer. The service reference is
   * dropped, so callbacks that arrive late find it null.
   */
  @Override
  protected void onDestroy() {
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    blinker.stop();
    audioService = null;
    super.onDestroy();
  }

  /**
   * Items that set handled return true here; everything else is passed to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.goto_current_track:
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          handled = true;
        }
        break;
      // The share text comes from what the service plays when it has a track, adding the uri for
      // remote items. Otherwise it comes from this list's current item. Empty text falls back to
      // listening_to with the app name.
      case R.id.share:
        {
          String text = "";

          if (audioService != null && audioService.hasTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
              text += getString(R.string.listening_to, trackTitle);
            }

            AudioItem info = audioService.getCurrentItem();
            if (info != null && info.isRemote()) {
              if (text.length() > 0) {
                text += " ";
              }
              text += info.uri;
            }
          } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
              text = buildNowPlayingText(playlist.getCurrentItem());
            }
          }

          String s = text;

          if (s.length() == 0) {
            s = getString(R.string.listening_to, AppColors.getAppName(this, colorTheme));
          }

          Intent intent = new Intent(Intent.ACTION_SEND);

          intent.setType("text/plain");

          intent.putExtra(Intent.EXTRA_TEXT, s);

          startActivity(intent);

          handled = true;
        }
        break;
      // Stores the list position first, so setupPlaylistList can scroll back to it after the
      // rebuilt playlist arrives.
      case R.id.refresh:
        {
          savePlaylistState();
          expandPlaylist();

          {
            final String eventAction = getAnalyticsEventName();
            final String activityTitle = getActivityTitleForAnalytics();
          }
          handled = true;
        }
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        break;
      // The repeat items act only when a playlist is loaded; otherwise they fall to the
      // superclass.
      case R.id.repeat_mode_off:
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
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item))
        return true;
      else
        return false;
    } else {
      return true;
    }
  }


  /**
   * Stores the list position, the player state and the current track each time the screen leaves
   * the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    paused = false;
  }

  /**
   * Fills the dialogs each time they are shown. For id 2, each tag field shows its heading,
   * divider and text only when it is non-empty. For id 3, it starts the metadata task that fits
   * pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      // Fields are written only while showingTrackInfo is set and the view from onCreateDialog
      // exists.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleTv = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleTv != null) {
          titleTv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView v = (TextView)trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (v != null) {
            v.setText(trackInfoArtist);
            v.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (v != null) {
            v.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        v = (TextView)trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (v != null) {
            v.setText(trackInfoAlbum);
            v.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (v != null) {
            v.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        v = (TextView)trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (v != null) {
            v.setText(trackInfoYear);
            v.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (v != null) {
            v.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        v = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (v != null) {
            v.setText(trackInfoShoutcast);
            v.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (v != null) {
            v.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        v = (TextView)trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (v != null) {
            v.setText(trackInfoDescription);
            v.setVisibility(View.VISIBLE);
            // The saved scroll is applied in a posted runnable, because the new text has no layout
            // yet at this point.
            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              scroll.post(new Runnable() {
                @Override
                public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);
          }
          if (v != null) {
            v.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // The item is copied to a final local so that the callbacks created below keep referring to
      // this item even if pendingItem changes.
      if (pendingItem != null) {

        final AudioItem item = pendingItem;
        // Live streams are queried with MetadataTask only when the uri differs from lastBadHtml; a
        // uri equal to it goes straight to an empty info dialog.
        if (item.type.isLiveStream()) {
          String script = item.uri;

          if (isNewBadHtml(script)) {
            pendingItem = item;
            MetadataTask.Callback callback = new MetadataCallbackForItem(this, item);
            MetadataTask task = new MetadataTask(callback);
            currentTask = task;
            task.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        } else {
          pendingItem = item;
          TrackInfoCallback callback = new InfoCallbackForItem(this, item);

          // Asset tracks are read from the APK. The path is prefixed with the playlist folder when
          // one is set, for example folder "a" and uri "b.mp3" give "a/b.mp3".
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            currentTask = task;
            try {
              String filePath = item.uri;
              String folder = playlist != null ? playlist.folder : null;

              if (folder != null && !"".equals(folder)) {
                filePath = folder + "/" + filePath;
              }
              AssetFileDescriptor afd = getAssets().openFd(filePath);
              task.execute(new AssetFileDescriptor[]{afd});
            } catch (IOException e) {
              // If the asset cannot be opened, the task is dropped and the info dialog is posted
              // for the item without fetched metadata.
              e.printStackTrace();
              currentTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio25676_ShowTrackInfoRunnable(this, item));
              }
            }
          } else {
            // Any other uri is read by StreamMetadataTask, on the same callback as assets.
            StreamMetadataTask task = new StreamMetadataTask(callback);
            currentTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      } else {
        // With no pending item (for example after process restart lost it), the dialog is
        // dismissed and an error toast is shown.
        if (handler != null) {
          handler.post(new ErrorToastRunnable(this));
        }
      }
    }
  }

  /**
   * Checks the shuffle and repeat submenu entries that match the saved modes. An unknown repeat
   * mode leaves "off" checked.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);

    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.PlaybackOrder order = getSavedShuffleMode();
        int itemId = R.id.shuffle_mode_on;
        switch(order) {
          case SEQUENTIAL:
            itemId = R.id.shuffle_mode_off;
            break;
          case SHUFFLE:
          default:
            itemId = R.id.shuffle_mode_on;
            break;
        }
        item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch(repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the menu sound type that ensureStoragePermissionThenSet passed. A grant
   * sets the sound for pendingPermResult, and 3 maps to the alarm target 4. Denials do nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case PERM_SET_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingPermResult, RINGTONE_AUDIO_TARGET);
        }
      } break;
      case PERM_SET_NOTIFICATION_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingPermResult, NOTIFICATION_SOUND_AUDIO_TARGET);
        }
      } break;
      case PERM_SET_ALARM_SOUND: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingPermResult, ALARM_SOUND_AUDIO_TARGET);
        }
      } break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending pair is cleared after every result, including ones for other request codes,
    // which are handed to the superclass first.
    pendingPermRequest = -1;
    pendingPermResult = -1;
  }

  /**
   * Returning from the background re-checks the manager's stored status. EXPANDED triggers a fresh
   * expansion, and SAVED triggers a load with the 24-hour maximum age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();

      final PlaylistStatus state = Audio25676_PlaylistManager.readStatus(this);
      if (state == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (state == PlaylistStatus.SAVED) {
        refreshPlaylist(86400000);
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

  /**
   * Marks the activity as paused while it is being recreated for a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    paused = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the dialog contents, the pending info item, the title text and the refresh flags under
   * the keys onCreate reads back. The dialog scroll is captured only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the playback and cache services and registers the four local receivers, each only if not
   * already done, then refreshes the controls. onStop undoes each step, so the two must stay
   * paired.
   */
  @Override
  protected void onStart() {
    super.onStart();


    playerMode = PodcastPreferences.getPlayerType(this);

    // serviceBinding prevents a second bind between bindService and onServiceConnected. playTrack
    // sets the same flag when it binds.
    if (!serviceBound && !serviceBinding) {
      {
        serviceBinding = true;
        Intent intent = new Intent("com.mivorio.dev62321.app247539.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
        // BIND_AUTO_CREATE creates the service if needed. The binder arrives in
        // playbackConnection.onServiceConnected.
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver field is non-null exactly while registered, and onStop nulls it after
    // unregistering, so a restart registers it again once.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev62321.app247539.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (cacheReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev62321.app247539.Audio25676.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev62321.app247539.Audio25676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev62321.app247539.Audio25676.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev62321.app247539.Audio25676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev62321.app247539.Audio25676.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Brings the controls to the service's current state; before the bind completes, this shows
    // the disabled no-track state.
    refreshControls();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving. Then it stops the cache
   * sync, unbinds both services and unregisters every receiver.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio25676_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }


    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // The binding flags are reset together, so the next onStart binds again.
    if (serviceBound) {
      unbindService(playbackConnection);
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


    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }


    // Cached view references are dropped, so the next lookup finds them again in the current
    // layout.
    trackTitleView = null;
    progressBar = null;
    hideRefreshSpinner();
  }

  /**
   * Paints the control bar with the toolbar swatch colour and reapplies the control colours, using
   * the action bar colour as the accent; -1 falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int iconColor, int actionBarColor) {
    if (iconColor != -1) {
      toolbarColor = iconColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(actionBarColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Interval between progressUpdater ticks.
   */
  private static final int PROGRESS_UPDATE_TIME_MILLISECS = 1000;

  /**
   * True if playlist has expand/refresh
   */
  private boolean playlistExpandable;
  /**
   * True while bound to the audio service
   */
  private boolean serviceBound = false;
  /**
   * True from bindService until the connection arrives; onStop clears it with serviceBound.
   */
  private boolean serviceBinding = false;

  /**
   * True if the ringtone option is offered
   */
  private boolean ringtoneEnabled = true;
  /**
   * True if the notification sound option is offered
   */
  private boolean notificationEnabled = true;
  /**
   * refreshAction keeps the refresh menu item. needsAutoPlay asks for track 0 to start once the
   * list and the service are ready. autoPlayTrack holds a one-time track index, or -1.
   */
  private boolean refreshAction;
  private CacheSyncTask cacheTask;
  private boolean needsAutoPlay;
  private int autoPlayTrack = -1;
  private int displayRotation = -1;
  private boolean paused;

  /**
   * Produces "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  private SeekBar progressBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  /**
   * Updates shuffle indicator view
   */
  private void updateShuffleIndicator(Playlist.PlaybackOrder mode) {
    // Shuffle on tints the icon with the accent; sequential and any other mode reset the drawable
    // and use iconColor.
    ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      switch (mode) {
        case SEQUENTIAL:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Updates repeat indicator view
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    // Each mode sets both the drawable and the tint. ONE_TRACK uses the repeat-one drawable, and
    // both active modes use the accent colour.
    ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
    if (iv != null) {
      switch (mode) {
        case OFF:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the shuffle mode
   *
   * @param mode The shuffle mode
   */
  private void setShuffleMode(Playlist.PlaybackOrder mode, String messageToDisplay) {
    {
      // The local list is reshuffled on every switch to SHUFFLE.
      if (playlist != null) {
        playlist.playbackOrder = mode;
        if (mode == Playlist.PlaybackOrder.SHUFFLE) {
          playlist.shuffle();
        }
      }

      Playlist playerPlaylist = null;
      if (audioService != null) {
        playerPlaylist = audioService.getPlaylist();
      }

      if (playerPlaylist != null) {
        playerPlaylist.playbackOrder = mode;

        if (mode == Playlist.PlaybackOrder.SHUFFLE) {
          // The service's list is reshuffled only when its order differs from the local list's, so
          // a shared or already matching order is kept in step.
          if (playlist == null || !playerPlaylist.hasSameOrder(playlist)) {
            playerPlaylist.shuffle();
          }
        }
      }
    }

    updateShuffleIndicator(mode);

    // The mode is stored as its enum name under PLAYLIST_MODE. commit writes synchronously, so
    // getSavedShuffleMode sees it at once.
    SharedPreferences sp = getPrefs();

    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (messageToDisplay != null && messageToDisplay.length() > 0) {
      showToast(messageToDisplay);
    }
  }

  /**
   * Sets the repeat mode
   *
   * @param mode The repeat mode
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String messageToDisplay) {
    {
      // The service gets the mode directly, the local list gets it as a field, and the preference
      // under REPEAT_MODE keeps it for future loads.
      if (audioService != null) {
        audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
        playlist.repeatMode = mode;
      }

      updateRepeatIndicator(mode);

      SharedPreferences sp = getPrefs();

      if (sp != null) {
        SharedPreferences.Editor editor = sp.edit();

        if (editor != null) {
          editor.putString("REPEAT_MODE", mode.name());
          editor.commit();
        }
      }
    }

    if (messageToDisplay != null && messageToDisplay.length() > 0) {
      showToast(messageToDisplay);
    }
  }

  /**
   * A named preference file shared under this name; it holds PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev62321.app247539.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads REPEAT_MODE with OFF as the default; the stored name must match a RepeatMode constant
   * for valueOf. Only when there are no preferences does it fall back to the playlist, then the
   * service, then OFF.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences sp = getPrefs();
    Playlist.RepeatMode mode;
    if (sp != null) {
      mode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      mode = null;
    }
    if (mode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same scheme as getSavedRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
   */
  private Playlist.PlaybackOrder getSavedShuffleMode() {
    SharedPreferences sp = getPrefs();
    Playlist.PlaybackOrder order;
    if (sp != null) {
      order = Playlist.PlaybackOrder.valueOf(sp.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
    } else {
      order = null;
    }
    if (order == null) {
      if (playlist != null) {
        return playlist.playbackOrder;
      }
      if (audioService != null) {
        return audioService.getPlaybackOrder();
      }
      order = Playlist.PlaybackOrder.SEQUENTIAL;
    }
    return order;
  }

  /**
   * Shows a confirm dialog with the given message and a task to perform upon completion
   *
   * @param message The message to display
   * @param onOk    The handler for the Yes and No buttons
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
    // One listener serves both buttons and tells them apart by its which argument. Dismissing
    // without a button goes to onCancel instead.
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onOk)
            .setNegativeButton(android.R.string.cancel, onOk)
            .setOnCancelListener(onCancel)
            .create()
            .show();
  }

  /**
   * Shows or hides play/pause buttons
   *
   * @param isPlaying if true and this playlist is playing, pause button is shown, play button is hidden
   */
  private void updatePlayPauseButtons(boolean isPlaying) {

    // The pause button shows only when playback is on and belongs to this playlist; otherwise the
    // play button shows.
    boolean playlistPlaying = isPlaying && isPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (playlistPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (playlistPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Blinks the current time while paused
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView == null)
        return;

      // Each tick flips the clock's visibility. blinkVisible starts false, so the first tick hides
      // it. Nothing happens until the clock view has been looked up.
      currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

      blinkVisible = !blinkVisible;
    }
  });
  /**
   * Holds the visibility that the next blink tick will apply.
   */
  private boolean blinkVisible = false;

  /**
   * Handler posting runnables back to UI thread
   */
  private final Handler handler = new Handler();
  /**
   * Looked up lazily by onCreate and updatePlayPauseButtons.
   */
  private ImageButton pauseButton;
  private ImageButton playButton;

  /**
   * Setup audio connection
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {

    // Takes the service from the binder and brings the controls up to date. It then either adopts
    // the service's own playlist instance, when that list is non-empty and matches this one, or
    // gives this playlist to a service whose list is empty or missing. Finally it runs any pending
    // auto-play.
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      {
        // The binder is expected to be a ServiceBinder, and its serviceReference is expected to
        // still hold the service.
        audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
        serviceBound = true;
      }
      refreshControls();

      if (audioService != null && isPlaylistPlaying()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinker != null) {
            blinker.start();
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist plist = audioService.getPlaylist();

        // A non-empty service list that does not match is left in place; this screen keeps its own
        // list and the service is not changed.
        if (plist != null && plist.size() != 0) {
          if (playlist.matches(plist)) {
            // Using the service's instance means index and state changes made by the service show
            // directly in this list.
            playlist = plist;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              ((PlaylistAdapter)adapter).setPlaylist(plist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }

        // An explicit auto-play track wins over needsAutoPlay, and both are cleared once used.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          needsAutoPlay = false;
        } else {
          if (needsAutoPlay) {
            playTrack(0);
            needsAutoPlay = false;
          }
        }
      }

      updateShuffleIndicator(getSavedShuffleMode());

      updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag changes here. The service reference stays set until onDestroy clears
      // it.
      serviceBound = false;
    }
  };

  /**
   * On connect it selects the shared cache file, merges this screen's own cache file into it, and
   * syncs the cache against the loaded playlist.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheBound = true;
      cacheService.selectCache("audio_cache.dat");

      cacheService.mergeAndDeleteCache("Audio25676_cache.dat");
      syncCache();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clears the bound flag so the next onStart binds again.
      cacheBound = false;
      playlistController = null;
    }
  };

  /**
   * Request codes for the storage permission; they equal the menu sound types 1 to 3 that
   * ensureStoragePermissionThenSet passes as codes.
   */
  private static final int PERM_SET_RINGTONE = 1;
  private static final int PERM_SET_NOTIFICATION_SOUND = 2;
  private static final int PERM_SET_ALARM_SOUND = 3;

  /**
   * Request code for the system write-settings screen; onActivityResult matches on it.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;

  /**
   * Sets as ringtone, notification sound, or device alarm sound
   *
   * @param which index of the track
   */
  private void setAsRingtoneOrSound(int which, int targetId) {
    // Needs mounted external storage and a valid index. The work is done by SetRingtoneService,
    // which receives the item, the playlist folder and the target.
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem ai = null;
        if (playlist.isValidIndex(which)) {
          ai = playlist.getItem(which);
        }
        if (ai != null) {
          // The labelled blocks allow an early exit: break nontelephony skips starting the service
          // after a toast has explained the refusal.
          message:
          {
            nontelephony:
            {
              // Live streams cannot be set as any sound; the toast names the chosen sound type.
              if (ai.type.isLiveStream()) {
                String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(targetId));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break nontelephony;
              }

              // Without telephony only the ringtone target is refused; notification and alarm
              // sounds proceed.
              if (!hasTelephony()) {
                switch (targetId) {
                  case RINGTONE_AUDIO_TARGET:
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    break nontelephony;
                  default:
                    break;
                }
              }
              Intent intent = new Intent(this, SetRingtoneService.class);

              intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_ITEM", ai);
              intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_TYPE", targetId);
              startService(intent);
              break message;
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(targetId)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * request write settings
   */
  private void requestWriteSettingsThenSet(int type, int index) {
    // Stores type and index before leaving for the settings screen; onActivityResult reads them on
    // return.
    pendingPermRequest = type;
    pendingPermResult = index;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                  case Dialog.BUTTON_POSITIVE:
                    // Open the system screen where the user can grant the permission
                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                      // The Uri opens this package's own entry on the system write-settings
                      // screen.
                      intent.setData(Uri.parse("package:com.mivorio.dev62321.app247539"));
                      startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                    break;
                  case Dialog.BUTTON_NEGATIVE:
                  default:
                    pendingPermRequest = -1;
                    pendingPermResult = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermResult = -1;
              }
            });
  }

  /**
   * Before Android 6.0 (M), writing system settings needs no runtime grant, so this returns true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Returns true if phone is CDMA/GSM
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager also counts as telephony present; only a reported PHONE_TYPE_NONE
    // returns false.
    if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      return true;
    }

    return false;
  }

  /**
   * Accepts only the target values 1, 2 and 4; any other value throws.
   */
  private String getSoundTypeName(int targetId) {
    switch (targetId) {
      case RINGTONE_AUDIO_TARGET:
        return getString(R.string.ringtone);
      case NOTIFICATION_SOUND_AUDIO_TARGET:
        return getString(R.string.notification_sound);
      case ALARM_SOUND_AUDIO_TARGET:
        return getString(R.string.alarm_sound);
    }

    throw new IllegalArgumentException("Invalid type: " + targetId);
  }

  private void showToast(String msg) {
    if (msg == null || msg.length() == 0) {
      return;
    }

    // The toast is created once with empty text, and later messages only change its text.
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    if (toast != null) {
      toast.setText(msg);
      toast.show();
    }
  }

  /**
   * Stores the first fully visible row, with -1 mapped to 0 when no row is fully visible, and the
   * playlist's player state and current index. Everything goes to this activity's own preferences,
   * and nothing is written before the layout manager exists.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences sp = getPreferences(MODE_PRIVATE);
      if (sp != null) {
        SharedPreferences.Editor edit = sp.edit();
        if (edit != null) {
          edit.putInt("listIndex", index);
          if (playlist != null) {
            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * Clears the running task at once, then on the UI thread replaces the spinner dialog with the
   * info dialog. Track fields not read from metadata are blanked, the description comes from the
   * item, and the scroll resets to the top.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    currentTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          String desc = "";
          // Empty info shows just the item title and an empty stream section.
          if (info == null || info == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
          } else {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is placed under the item title after a blank line.
            trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + newline + newline + info.getSongTitle()) : item.title;

            // Any non-zero status reads as online. The listener, peak, max and bitrate lines
            // follow, one per line.
            String stateText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listenerText = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakText = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxText = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);
            desc = stateText + newline + listenerText + newline + peakText + newline + maxText + newline + bitrateText;
          }

          trackInfoShoutcast = desc;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  // The track info helpers (InfoCallbackForItem, Audio25676_ShowTrackInfoRunnable) are classes of
  // their own and reach the activity through these.
  void resetTrackInfoState() {
    // Clears the running task and pendingItem together, as showTrackInfo does.
    currentTask = null;
    pendingItem = null;
  }

  // A new track's info opens scrolled to the top.
  void prepareTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  /**
   * Rebuilds the options menu through invalidateOptionsMenu.
   */
  void hideTrackInfoViews() {
    invalidateOptionsMenu();
  }

  /**
   * True only for a non-null uri that differs from lastBadHtml; null always gives false.
   */
  private boolean isNewBadHtml(String newHtml) {
    if (newHtml != null) {
      if (!newHtml.equals(lastBadHtml)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when the service exists and holds a playlist matching this one. Most playback broadcasts
   * and controls are gated on this.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Asks the cache service for the local path of a uri and checks that the file exists; false when
   * the service is not bound or the uri is empty.
   */
  private boolean cachedFileExists(String path) {
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
  }

  /**
   * Sets the list's current index, then asks the service to play that index. Nothing is sent
   * unless the adapter has an item at that index and the service is bound.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The service receives this playlist before the play intent, so TRACK_INDEX refers to this
    // list.
    if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", index);
      startService(intent);

      // The title view reference is dropped, so the next setTrackTitleText looks it up again.
      trackTitleView = null;

      // If the connection is not marked bound yet, the play intent is also used to bind, and the
      // control refresh waits for onServiceConnected.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      refreshControls();
    }
  }

  /**
   * Formatting is left to TimeFormatter; the same units are used for positions and durations.
   */
  private static String formatTime(int totalSeconds) {
    return TimeFormatter.format(totalSeconds);
  }

  /**
   * These setters look up their views lazily, because onStop clears the cached references.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * statusText changes even when the title view is missing, so saved state and the no_track checks
   * stay current.
   */
  private void setTrackTitleText(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Background pass that makes the cache service's flags and states agree with the files on disk
   * and with what the player is doing. It reads and writes through the activity reference set by
   * syncCache and returns whether any row needs redrawing.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio25676 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
      Playlist currentPlaylist = activity.playlist;
      boolean invalidateView = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        // autoCache decides whether a downloaded file counts as cached; cacheQueue decides whether
        // QUEUED items start downloading now.
        boolean autoCache = CachePolicy.isCachingEnabled();
        boolean cacheQueue = CachePolicy.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // When the service plays another playlist, current is AudioItem.empty(), and no row is
          // treated as the current track.
          boolean checkCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem current = checkCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();

          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem ai = activity.playlist.getItem(i);

            if (ai == null) continue;
            String key = ai.uri;
            boolean isCurrent = ai.matches(current);

            if (activity.cacheService.isItemDownloaded(key)) {
              boolean removing = false;
              CacheItem item = activity.cacheService.getCacheItem(key);

              // A cached flag is cleared if caching is off or the file is gone. An unflagged
              // DOWNLOADED item gets the flag when its file exists and caching is on; otherwise it
              // is reset to NONE.
              if (item.cached) {
                if (!autoCache || !activity.cachedFileExists(key)) {
                  activity.cacheService.setItemFlag(key, false);
                  removing = true;
                }
              } else {
                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  if (autoCache && activity.cachedFileExists(key)) {
                    activity.cacheService.setItemFlag(key, true);
                  } else {
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                  }

                  removing = true;
                }
              }

              // The state was read before the changes above, so the queue and playing checks use
              // the state from the start of this pass.
              CacheItem.CacheState state = item.state;

              // Queued items are started only if cacheable and not live streams.
              if (cacheQueue && state == CacheItem.CacheState.QUEUED) {
                if (ai.isCacheable() && !ai.type.isLiveStream()) {
                  activity.cacheService.download(ai.uri);
                }
              } else {
                // A row marked PLAYING or STREAMING that is not the track the service is on is
                // marked STOPPED.
                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!checkCurrent || !isCurrent) {
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                    removing = true;
                  }
                }
              }

              if (removing) {
                invalidateView = true;
              }
            }

            // set the appropriate state if this is the current track
            if (checkCurrent && isCurrent) {
              // The current track is marked STREAMING or PLAYING while playing, and PAUSED while
              // paused. A stopped player leaves its state untouched, because continue skips the
              // update.
              CacheItem.CacheState newState = CacheItem.CacheState.NONE;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  newState = CacheItem.CacheState.STREAMING;
                } else {
                  newState = CacheItem.CacheState.PLAYING;
                }
              } else if (activity.audioService.isPaused()) {
                newState = CacheItem.CacheState.PAUSED;
              } else {
                continue;
              }

              activity.cacheService.setItemStatus(key, newState);
              invalidateView = true;
            }
          }
        } else {
          // Without a playback service, only the cached flags are reconciled; play states are left
          // as they are.
          int count = activity.playlist.size();

          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem ai = activity.playlist.getItem(i);

            if (ai == null) continue;
            String key = ai.uri;

            if (activity.cacheService.isItemDownloaded(key)) {
              boolean removing = false;
              CacheItem item = activity.cacheService.getCacheItem(key);

              if (item.cached) {
                if (!autoCache || !activity.cachedFileExists(key)) {
                  activity.cacheService.setItemFlag(key, false);
                  removing = true;
                }
              } else {
                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  if (autoCache && activity.cachedFileExists(key)) {
                    activity.cacheService.setItemFlag(key, true);
                  } else {
                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                  }

                  removing = true;
                }
              }

              if (removing) {
                invalidateView = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      // The flag is returned boxed, because this AsyncTask is untyped.
      return new Boolean(invalidateView);
    }

    /**
     * A cancelled pass does not redraw. A finished one redraws only when some flag or state
     * changed.
     */
    @Override
    protected final void onPostExecute(Object o) {
      Boolean result = (Boolean)o;

      if (isCancelled()) {
        return;
      }

      if (result.booleanValue()) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  // The cache's flags follow the files on disk once the screen holds both its playlist and its
  // cache service.
  private void syncCache() {
    // Starts a new sync pass only when both the playlist and the cache service are present; the
    // newest task is stored in cacheTask so onStop can cancel it.
    if (playlist != null && cacheService != null) {
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
    }
  }

  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioCacheServiceReceiver cacheReceiver;

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  private AudioService audioService;

  /**
   * Uri compared by isNewBadHtml to decide whether a live stream's metadata is fetched; it is kept
   * across recreation under "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * The item whose track info is being fetched; it is parcelled across recreation so
   * onPrepareDialog can restart the fetch.
   */
  AudioItem pendingItem;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;

  /**
   * The running info task; the dialog's cancel listener and onDestroy cancel it.
   */
  TrackInfoTask currentTask;

  /**
   * Rebuilds the control bar from the service. When this playlist is playing, the bar gets the
   * duration as its maximum plus the current position, and the updater starts if playing.
   * Otherwise everything resets to 0:00 and no_track.
   */
  private void refreshControls() {
    progressBar = (SeekBar)findViewById(R.id.seekbar);
    if (progressBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        progressBar.setEnabled(true);

        if (audioService.hasTrack()) {
          progressBar.setMax(audioService.getDuration());
          // The service's now-playing text replaces the title only when there is no title yet or
          // it reads no_track, so an error message in the title is kept.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            String trackTitle = audioService.getNowPlayingText();
            setTrackTitleText(trackTitle);
          }

          // A position of -1 shows 0:00 and an empty bar; a duration of -1 shows 0:00 as the
          // total.
          final int pos = audioService.getCurrentPosition();

          String text = "0:00";
          if (pos != -1) {
            progressBar.setProgress(pos);
            text = formatTime(pos);
          } else {
            progressBar.setProgress(0);
          }

          setCurrentTimeText(text);

          int duration = audioService.getDuration();
          text = "0:00";

          if (duration != -1) {
            text = formatTime(duration);
          }

          setTotalTimeText(text);

          // The one-second updater starts only while playing; later ticks re-post themselves.
          if (audioService.isPlaying()) {
            progressBar.postDelayed(progressUpdater, PROGRESS_UPDATE_TIME_MILLISECS);
          }
        } else {
          progressBar.setProgress(0);
        }

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek, and only while this playlist is the one playing; the
            // clock follows the thumb either way.
            if (fromUser && audioService != null) {
              if (isPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(formatTime(progress));
            }
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // With no matching playback, the bar is disabled and the blinking clock is left visible.
        progressBar.setEnabled(false);
        progressBar.setProgress(0);

        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");

        setTrackTitleText(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }
  }

  /**
   * Hands the current playlist to the manager's static slot, then asks the manager to save it to
   * Audio25676_playlist.json; the slot must be set before the intent runs.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio25676.PlaylistManager.action.SAVE", null, this, Audio25676_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio25676_playlist.json");

    Audio25676_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Stops the timer and forces the clock visible, so it is never left hidden mid-blink. Nothing is
   * done before the clock view has been looked up.
   */
  private void stopBlinking() {
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }
}
