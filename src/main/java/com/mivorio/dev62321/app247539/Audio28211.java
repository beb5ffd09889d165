/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends playback commands as intents to a bound AudioService, while a bound AudioCacheService
 * keeps per-track download state. onStart binds both services and registers four local broadcast
 * receivers, and onStop unbinds and unregisters them again. Between those calls, service and
 * playlist-manager broadcasts drive the seek bar, title, play/pause buttons, blink state and list
 * rows. The `playlist` field and the service's own playlist are reconciled with matches and merge
 * checks before commands are sent. Shuffle and repeat modes persist in shared preferences, and
 * long-press menu actions set ringtones, share, fetch track info into dialogs, or manage cached
 * downloads after permission checks.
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
 * Listens to its own buttons and to the PlaylistAdapter row callbacks, so row taps arrive in
 * onItemClick and long-press menus are built in onCreateItemContextMenu and handled in
 * onContextItemSelected.
 */
public class Audio28211 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ActivityChecker parentChecker = new MivorioActivity.ActivityChecker();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * True from cacheConnection's connect callback until onStop unbinds or the service
     * disconnects; onStart binds the cache service only while this is false.
     */
    private boolean cacheBound;
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView call plays track 0; onCreate
     * resets it to false and both paths clear it after use.
     */
    private boolean reloadPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configRetained;

    /**
     * The metadata task that is running for the track info dialog; the progress dialog's cancel
     * handler and onDestroy cancel it, and clearTrackInfo drops it once results arrive.
     */
    TrackInfoTask pendingTask;

    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioStateReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private MenuItem refreshMenuItem;

    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    private Toast toast = null;

    /**
     * Display rotation read in onCreate; -1 until a display is found.
     */
    private int rotationIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; whichever of
     * onServiceConnected or refreshPlaylistView handles it first resets it to -1 so it plays at
     * most once.
     */
    private int autoPlayIndex = -1;
    /**
     * Both colours start as the same translucent white and are replaced by applyToolbarTheme;
     * primary goes on transport controls and text, tint on the idle shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * -1 marks it unset, and onCreate fills it from AppColors; it is later passed to
     * AppColors.getAppName for the fallback share text.
     */
    int accentColor = -1;

    /**
     * URI compared by isNewHtml; a live stream whose URI equals it gets an empty TrackInfo2
     * instead of a metadata fetch. Saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Flipped on every blinker tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the menu item existed, so onCreateOptionsMenu
     * can start it once the item is created; saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Together these stop onStart and playTrack from binding the audio service twice:
     * serviceStarting is set when a bind is requested, serviceBound when it connects, and onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Feature switches checked both when the long-press menu is built and when an entry is chosen;
     * shareMenuVisible decides whether the toolbar share action exists.
     */
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private CacheSyncTask cacheSyncTask;
    private PlaylistLoadTask cacheCallback;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private String statusText;

    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track index held while
     * permission dialogs and the settings screen are open; -1 in both means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Content view of the track info dialog (id 2), kept so onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    /**
     * Values shown by the track info dialog. They are saved and restored across recreation, so the
     * dialog can be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; showDialog(3) reads it in onPrepareDialog, and it is
     * saved as "GettingTrackInfo" so a fetch interrupted by recreation is restarted.
     */
    AudioItem pendingItem;
    private int toolbarColor;

    /**
     * Created when the activity is constructed, so it posts to the main thread; used to touch
     * dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick toggles the current-time label, giving the paused indicator; startBlinking and
     * stopBlinking control it.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays, moving the seek bar and time label; the
     * loop ends itself when playback stops and is restarted by updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means there is no position yet; the bar is still
                // given that value, but the label shows 0:00 instead of a formatted -1.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent("0:00");
                }

                // Continue only while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the AudioService bound in onStart or playTrack, then reconciles the service's
     * playlist with this screen's one and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through its serviceReference; the null checks that
            // follow cover the case where the reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused service on this playlist resumes the blinking time label, as after a screen
            // rotation.
            if (audioService != null && isPlaylistInService()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                // An idle service with no tracks takes this playlist without auto-starting.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Autoplay wins over a pending reload; both flags are cleared so neither fires
                // again on a later reconnect.
                if (autoPlayIndex >= 0) {
                    // We are requesting an autoplay, so just go for it
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    reloadPending = false;
                }
                else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            // Icons follow the stored preferences, not the service, so they are refreshed after
            // every connect.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService bound in onStart; on connect it selects the shared cache,
     * folds the activity-specific cache file into it, and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio28211_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping cacheCallback on disconnect leaves nothing tied to the lost service.
            cacheCallback = null;
        }
    };

    /**
     * Builds share text as "title (artist, album, year)", dropping empty parts and the parentheses
     * when all three are empty, then adds the URI for remote items. Example: title "Song", no
     * artist, album "A", year "1999" gives "Song (A, 1999)", plus " " and the URI if remote. With
     * no title only the URI is used. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String stringToShare = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Artist decides the layout: with an artist, album and year follow it after
                // commas; without one, album leads and year follows it, or year stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    stringToShare += title + " (";
                    if (hasArtist) {
                        stringToShare += artist;
                        if (hasAlbum) {
                            stringToShare += ", " + album;
                        }
                        if (hasYear) {
                            stringToShare += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            stringToShare += album;
                            if (hasYear) {
                                stringToShare += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            stringToShare += year;
                        }
                    }
                    stringToShare += ")";
                }
                else {
                    stringToShare += title;
                }

                if (item.isRemote()) {
                    if (stringToShare.length() > 0) {
                        stringToShare += " ";
                    }
                    stringToShare += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    stringToShare += item.uri;
                }
            }
        }
        // Even an empty description goes through listening_to, so the string returned is the
        // formatted resource text.
        return getString(R.string.listening_to, stringToShare);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Title and type reported to the base class's analytics hooks.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio28211_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Sets up controls and the list, restores saved dialog and status state, then either asks the
     * playlist manager service to load an expandable playlist or builds one straight from resource
     * arrays. Playback state is not touched here; it follows once onStart binds the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio28211_activity_title);

        // The music controls live in a ViewStub; with NO_ID the inflated root keeps the id from
        // its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields for updatePlayPauseButtons; the null checks let that method
        // fill them too.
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

        // Prev, next, shuffle and repeat share onClick, which tells them apart by view id.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Filled only once per instance, since -1 marks it unset.
        if (accentColor == -1) {
            accentColor = AppColors.getAppNameResId(this);
        }

        // True when the track info dialog was open or a fetch was in progress, which changes the
        // cache age used for loading below.
        boolean showingTrackInfoRetained = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoRetained = showingTrackInfo;
            // Each key here must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfoRetained = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the saved title so the controls show it before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An "AutoPlayTrack" extra picks a track to start once the service and playlist are
            // ready; without it the value stays -1.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        reloadPending = false;

        // Starts no second load while the manager is already loading or expanding; in that case
        // only the refresh flags are restored and, if it is expanding, the spinner is started.
        if (! Audio28211_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio28211_track_types, R.array.Audio28211_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 24 * 60 * 60 * 1000 = 86,400,000 ms normally, but 0 when the track
                // info dialog was showing or being fetched.
                loadPlaylist(! showingTrackInfo && ! showingTrackInfoRetained ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes and the class name as its id, then
                // handed to the list view.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio28211/playlist_247539_62321_28211";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio28211_track_files,
                        R.array.Audio28211_track_titles,
                        R.array.Audio28211_track_descriptions,
                        R.array.Audio28211_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.playbackOrder = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio28211_track_types, R.array.Audio28211_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio28211_PlaylistManager.isExpanding(this)) {
                // The refresh item may not exist yet; startRefreshAnimation then records the
                // request in progressPending.
                startRefreshAnimation();
            }
        }

        // Volume buttons will always adjust music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach content ads (i.e. mrec).
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the rotation state
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getRotation returns a Surface rotation constant, kept in rotationIndex.
            rotationIndex = display.getRotation();
        }

        // Apply theme colors to UI. If this is onCreate, the default theme color will be applied
        // because the theme color intent has yet to be received.
        applyToolbarTheme(-1);
    }

    /**
     * Called by the base class with theme colours: a primary other than -1 paints the controls
     * container, and the swatch recolours icons and text.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int toolbarSwatch) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(toolbarSwatch);
    }

    /**
     * -1 means use the toolbar theme attribute; if that theme cannot be resolved, primaryColor
     * keeps its previous value. tintColor then becomes the theme's secondary colour derived from
     * primaryColor, or equals primaryColor when no theme is found. Transport icons and time/title
     * text get the primary colour, the shuffle and repeat indicators the tint.
     */
    private void applyToolbarTheme(int primary) {
        if (primary == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                primaryColor = primary;
            }
        }
        else {
            primaryColor = primary;
        }
        tintColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, toolbarTheme), primaryColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as capable. Gates the ringtone menu entry and ringtone setting.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tmport = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tmport != null) {
            int phoneType = tmport.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                 return true;
            }
            else {
                 return false;
            }
        }
        return true;
    }

    /**
     * With the refresh item present, its action view is expanded at once; otherwise
     * progressPending is set so onCreateOptionsMenu can start it when the item exists.
     */
    private void startRefreshAnimation() {
        boolean startAnimation = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startAnimation = false;
        }
        progressPending = startAnimation;
    }

    /**
     * Clearing progressPending also stops a later menu rebuild from restarting the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Re-finds the seek bar, since onStop drops it, and redraws all playback controls. Only when
     * the service holds this screen's playlist does it show real duration, position and title;
     * otherwise everything returns to 0:00, "no track" and a disabled bar, and rows are redrawn so
     * no item looks active.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistInService()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // was dropped (after playTrack or onStop), no status is stored, or the status
                    // is the "no track" string, so a message set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int durationSecs = audioService.getDuration();
                    // -1 from the service means no duration, shown as 0:00.
                    setTimeTotal(durationSecs != -1 ? TimeFormatter.format(durationSecs) : "0:00");

                    if (audioService.isPlaying()) {
                        // Restarts the once-per-second updater; progressUpdater stops itself when
                        // playback ends.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek; while the service plays another playlist the label still
                // follows the thumb but no seek is sent.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistInService()) audioService.seekTo(progress);
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // updatePlayPauseButtons checks isPlaylistInService again, so a service busy with
                // another list still shows play.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist matches this one; most UI updates
     * and broadcasts are gated on it.
     */
    private boolean isPlaylistInService() {
        boolean isThisPlaylist = false;
        if (audioService != null && playlist != null) {
            isThisPlaylist = playlist.matches(audioService.getPlaylist());
        }

        return isThisPlaylist;
    }

    /**
     * False for a null URI or the URI last stored in lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Moves the playlist cursor, pushes the playlist to the service and sends its play action with
     * the index. The item is looked up through the adapter, so nothing is sent before the list
     * view has an adapter or while the service is unbound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // Action comes from the service instance, and the same intent is reused for binding
            // below.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", index);
            startService(intent);

            // Playing a different track requires getting new metadata, so require it
            trackTitleView = null;

            // Not yet bound: bind with the same intent and return; onServiceConnected then redraws
            // the controls, so updatePlaybackUi is skipped here.
            if (! serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Exactly one of play and pause is visible; pause only when playing and the service holds this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistInService();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, because it is saved in instance state
     * and compared against the "no track" string elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Nothing happens until the time view has been found; afterwards the label is forced visible
     * so a stop never leaves it hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible), the player state name and
     * the current track index into this activity's own preferences, separate from the file
     * getPrefs opens. refreshPlaylistView reads "listIndex" back to scroll. commit writes
     * synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                // No item is completely visible
                firstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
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
     * Fills the dialog fields from the item and optional stream metadata. With metadata the title
     * becomes item title, two line separators, then the song title, and the stream section lists
     * status, listeners, peak, max and bitrate on five lines. Artist, album and year are always
     * blanked, so those sections stay hidden in the dialog.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        // TrackInfo2.empty() is compared by reference, so only that exact instance means no
        // metadata.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + trackInfo.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch, then on the main thread drops the progress dialog, fills the
     * fields, resets the scroll offset, marks the info as showing and opens dialog 2, whose
     * onPrepareDialog writes the fields into the views.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        clearTrackInfo(this);
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    updateTrackInfoViews(Audio28211.this);
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The track info helpers (Audio28211$16 to $18) are classes of their own and reach the
    // activity through these.
    static void showTrackInfo(Audio28211 activity, AudioItem item, TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    /**
     * With both cleared, onSaveInstanceState no longer saves "GettingTrackInfo", so a finished
     * fetch is not restarted after recreation.
     */
    static void clearTrackInfo(Audio28211 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    // A new track's info opens scrolled to the top.
    static void updateTrackInfoViews(Audio28211 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Forces the options menu to be rebuilt through onCreateOptionsMenu and onPrepareOptionsMenu.
     */
    static void refreshTrackInfoMenu(Audio28211 activity) {
        activity.invalidateOptionsMenu();
    }

    /**
     * Installs newList in the service while keeping the service's place. If the service holds a
     * different object that does not match newList, the service is left untouched. Otherwise its
     * current track is carried into newList, and the service's player state is copied before the
     * swap. A service with no playlist simply receives newList.
     */
    private void mergeServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist beforeList = audioService.getPlaylist();
            if (beforeList != null) {
                Playlist.prepare();
                // Callers assign newList to playlist first, so this test asks whether the service
                // already holds the new list itself; if it does, no index carry-over is needed.
                if (! beforeList.isSameObject(playlist)) {
                    if (! beforeList.matches(newList)) {
                        return;
                    }
                    int newCurrentIndex = beforeList.getCurrentIndex();
                    // The service list's own index is kept only if it still points at the item the
                    // service plays. Example: index 3 holds a different item than the service's
                    // current one, so newList is searched for that item, then for its URI; if
                    // neither is found the index stays -1 and newList's index is left as it was.
                    if (newCurrentIndex == -1 ||
                            ! AudioItem.areSame(beforeList.getItem(newCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            newCurrentIndex = newList.indexOf(oldItem);
                            if (newCurrentIndex == -1) {
                                // Look for the URL somewhere else in the list
                                newCurrentIndex = newList.indexOf(oldItem.uri);
                            }
                        }
                        else {
                            newCurrentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(newCurrentIndex)) {
                        newList.setCurrentIndex(newCurrentIndex);
                    }
                }
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Broadcasts are ignored whenever the service
     * is playing some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Is this activity currently connected to the audio service?
            if (! isPlaylistInService()) {
                return;
            }

            if ("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws on a missing
                // or unknown name.
                String state = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.STATE");
                intent.getIntExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // Stopped may arrive after onStop dropped the bar, so it is looked up
                        // again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked after a stop unless it already reads "no track".
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the pause button is shown and the position reset to
                            // 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    default:
                        break;
                }
                // Update the indicator icons
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move the bar and label only while a seek bar has been
                    // found.
                    int position = intent.getIntExtra("com.mivorio.dev62321.app247539.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringValue = intent.getStringExtra("com.mivorio.dev62321.app247539.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". Non-empty text is blanked when the service has
                // stopped and the title is not already "no track", so a stopped track's name
                // clears.
                if (stringValue == null || stringValue.length() == 0) {
                    stringValue = getString(R.string.no_track);
                }
                else {
                    // If stopped and not showing 'no track', clear text because user stopped and it is disappearing
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        stringValue = "";
                    }
                }
                setTrackTitle(stringValue);
            }
            else if ("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev62321.app247539.broadcast.ERROR".equals(action)) {
                // Playback errors are shown in the title line rather than in a toast.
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

    /**
     * Another cache load finished, so row flags are re-checked against it.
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
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int which) {
        switch(which) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + which);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone for the ringtone type. Each failed check shows a toast. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the type; its result
     * broadcasts go to SetRingtoneReceiver.
     */
    private void setRingtoneOfType(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Check that we have a phone to set the ringtone
                        if (! isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the two managed dialogs: id 2 shows track info in the inflated view kept in
     * trackInfoView, and id 3 is the indeterminate wait shown while info is fetched. Their
     * contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // Inflate the scrollable dialog layout instead of making it dynamically
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // reopened after recreation.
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
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait cancels the running task and forgets the item;
                        // removeDialog discards the managed dialog so the next showDialog(3)
                        // builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each managed dialog is shown. For id 2 it writes the stored fields into the
     * view, hiding a section's heading, line and text when its value is empty. For id 3 it starts
     * the fetch for pendingItem, whose result comes back through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch(dialogId) {
            case 2: // Track Info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Show or hide the sections of the track info
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scroll back down to the last setting
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // text; trackInfoScrollY is the offset saved in
                                // onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: // Getting Track Info
                // pendingItem was set by the track info menu entry or restored from saved state.
                AudioItem item = pendingItem;
                if (item != null) {
                    // Now that we have a dialog, do the real work
                    if (item.type.isLiveStream()) {
                        // A live stream whose URI matches lastBadHtml skips the network task and
                        // shows an empty info block at once.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Audio28211$16 receiver = new Audio28211$16(this, item);
                            MetadataTask metadataTask = new MetadataTask(receiver);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Audio28211$17 receiver = new Audio28211$17(this, item);
                        // Bundled assets are read from a file descriptor on a task; other items go
                        // to StreamMetadataTask with their URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                            pendingTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens the URI alone.
                                String filePath = (folder != null && ! "".equals(folder)) ? folder + "/" + fileName : fileName;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                // A failed open clears the pending fetch, so saved state does not
                                // retry it, and the failure path is posted to the handler.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio28211$18(this, item));
                                }
                            }
                        }
                        else {
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(receiver);
                            pendingTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Dismiss the dialog and say the track info could not be had
                    if (handler != null) {
                        // Without an item there is nothing to fetch, so the posted runnable
                        // handles the dialog on the main thread.
                        handler.post(new Audio28211$19(this));
                    }
                }
                break;
            }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the `which` argument;
     * dismissing by back goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then asks the user to grant system-settings write access. OK opens this
     * package's write-settings screen with request code 50, whose result reaches onActivityResult;
     * Cancel or dismiss clears the pending request.
     */
    private void requestSettingsPermission(final int code, int trackIndex) {
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            i.setData(Uri.parse("package:" + "com.mivorio.dev62321.app247539"));
                            startActivityForResult(i, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Before Android M the permission needs no runtime grant, so it always counts as held.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Second step of ringtone setting: ensures storage write permission, then sets the ringtone.
     * Without the permission it requests it, after a rationale dialog when the system asks for
     * one, and the result arrives in onRequestPermissionsResult. With the permission already held
     * it runs at once.
     */
    private void requestRingtonePermission(final int code, int trackIndex) {
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored group (1, 2 or 3), which
                                    // onRequestPermissionsResult switches on to pick the ringtone
                                    // type.
                                    ActivityCompat.requestPermissions(Audio28211.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        }
        else {
            // Permission is already granted, so just continue
            switch(code) {
                case 1:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestSettingsPermission; once access is
        // granted, the stored request moves on to the storage-permission step, and without it the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the context-menu groups passed to requestPermissions, so 1 to 3 each
        // map to one ringtone type; the stored track index supplies the item.
        switch(requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Every result, including codes handed to the superclass, clears the pending request.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView() {
        // Hook the base class calls to set this screen's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load also fills this screen's content ad slot.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play hands this playlist to the service and plays
     * its current index (0 without a playlist); pause and stop send service actions. Prev and next
     * drive the service when it holds this playlist, or else only move the local cursor. Shuffle
     * toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Without the service on this playlist, prev and next only move the highlighted
                // row; nothing starts playing.
                if (isPlaylistInService()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistInService()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL counts as on, so the next tap turns shuffle off.
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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
    protected void onPause() {
        super.onPause();
        // Scroll position and current track are written on every pause, so refreshPlaylistView can
        // restore them.
        savePlaylistState();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * SEQUENTIAL (and any other order) shows the shuffle icon in the tint colour; SHUFFLE keeps
     * the current drawable and paints it in the primary colour.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder order) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch(order) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // `mode` holds the colour applied after the switch: tint for OFF, primary for
            // ONE_TRACK and ALL_TRACKS. The default case sets its tint itself and returns early.
            int mode = primaryColor;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mode = tintColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(mode, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate reads back. The pending fetch item is saved only when a fetch is in
     * progress, and the scroll offset is read from the live view only while the dialog is showing;
     * every other field is saved each time.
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
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Only update the scroll location if the view exists
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Even if the view is not showing, keep the saved values in case dialog is rebuilt / reopened
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Share is shown as an icon action when shareMenuVisible, otherwise removed. Refresh stays
     * only when needRefreshAction, and its reference is kept for the spinner; an animation
     * requested earlier through progressPending starts now. Ends with the base class's
     * three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; ONE_TRACK maps to
     * repeat_mode_single, and OFF or anything else to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder order = getShuffleMode();
                MenuItem modeMenuItem = subMenu.findItem(order == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeResId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeMenuItem = subMenu.findItem(modeResId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the current scroll and track before asking the manager to rebuild the
            // playlist.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String stringToShare = "";
                // Prefers the service's now-playing text (skipping "no track") plus the remote
                // URI; without a service track it describes the local current item, and if the
                // text is still empty it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        stringToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (stringToShare.length() > 0) {
                            stringToShare += " ";
                        }
                        stringToShare += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    stringToShare = describeTrack(playlist.getCurrentItem());
                }
                if (stringToShare.length() == 0) {
                    stringToShare = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Reads "PLAYLIST_MODE" from getPrefs, defaulting to SEQUENTIAL; valueOf throws if the stored
     * text is not a constant name. The fallback chain runs only when no preferences object is
     * returned.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playerMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String orderString = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            playerMode = Playlist.PlaybackOrder.valueOf(orderString);
        }
        if (playerMode == null) {
            playerMode = playlist != null ? playlist.playbackOrder : (audioService != null ? audioService.getPlaybackOrder() : Playlist.PlaybackOrder.SEQUENTIAL);
        }
        return playerMode;
    }

    /**
     * Applies the order to both this playlist and the service's playlist, persists it and may
     * toast. On SHUFFLE the local list is reshuffled, and the service list is shuffled only when
     * there is no local list or the two orders differ.
     */
    private void setShuffleMode(Playlist.PlaybackOrder newOrder, String message) {
        if (playlist != null) {
            playlist.playbackOrder = newOrder;
            if (newOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = newOrder;
            if (newOrder == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist == null || ! servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newOrder);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast instance and only swaps its text, so quick repeated taps update the message
     * shown.
     */
    private void showToast(String message) {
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

    /**
     * Repeat mode goes to the service, the local playlist, the icon and the "REPEAT_MODE"
     * preference, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Long-press entries carry the track index as item id and the action as group id, as added in
     * onCreateItemContextMenu. Handled groups return true; unknown groups and an id of -1 go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int resId = item.getItemId();

        if (resId != -1) {
            switch(item.getGroupId()) {
                case 1: // Ring Tone
                    if (ringtoneEnabled) {
                        // Ringtone-type actions need write-settings access before storage
                        // permission, so the two requests chain through onActivityResult when
                        // settings access is missing.
                        if (canWriteSettings()) {
                            requestRingtonePermission(item.getGroupId(), resId);
                        }
                        else {
                            requestSettingsPermission(item.getGroupId(), resId);
                        }
                    }
                    break;
                case 2: // Notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(item.getGroupId(), resId);
                        }
                        else {
                            requestSettingsPermission(item.getGroupId(), resId);
                        }
                    }
                    break;
                case 3: // Alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(item.getGroupId(), resId);
                        }
                        else {
                            requestSettingsPermission(item.getGroupId(), resId);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(resId);
                            if (audioItem != null) {
                                String stringToShare = describeTrack(audioItem);
                                if (stringToShare.length() == 0) {
                                    stringToShare = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                case 6: // Track Info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(resId);
                        if (audioItem != null) {
                            boolean needMoreInfo = !audioItem.type.isLiveStream();
                            // Setting pendingItem before showDialog(3) is needed: onPrepareDialog
                            // reads it to start the fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Builds a play intent for the track, with playlist id, manager prefix, title and
                // a pending playlist-load intent, wraps it in a PendingIntent, and hands it to a
                // download so playback can start when the file is ready. Without a bound cache
                // service the same request goes out as a DOWNLOAD intent.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(resId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestId = IdGenerator.next();
                            Playlist tempList = playlist;
                            String trackPrompt = audioItem.title;

                            Intent intent = new Intent("com.mivorio.dev62321.app247539.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev62321.app247539.extra.TRACK_INDEX", resId);
                            intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
                            if (tempList != null) {
                                intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_ID", tempList.id);
                            }
                            intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_MANAGER_PREFIX", Audio28211_PlaylistManager.getActionPrefix());
                            if (trackPrompt != null && !trackPrompt.isEmpty()) {
                                intent.putExtra("com.mivorio.dev62321.app247539.extra.TITLE", trackPrompt);
                            }
                            Intent loadIntent = Audio28211_PlaylistManager.createLoadIntent(this, "Audio28211_playlist.json");
                            // The load and play PendingIntents each get their own request code
                            // from IdGenerator, so they stay distinct PendingIntents.
                            intent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(resId);
                        if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                            // Falls back to a DOWNLOAD intent with AUTOPLAY false when the cache
                            // service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev62321.app247539.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev62321.app247539.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev62321.app247539.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel Download
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(resId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // Play
                case 15:
                    playTrack(resId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service holds.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(resId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(resId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18: // Reset position
                    if (audioService != null && playlist != null) {
                        boolean resetDone = false;
                        // For the playing track this seeks the service to 0 and clears the stored
                        // progress; for any other track only the cache's stored progress is
                        // cleared, which needs the cache service. Rows are redrawn only if one of
                        // these ran.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(resId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(resId), 0);
                            }
                            resetDone = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(resId), 0);
                            resetDone = true;
                        }
                        if (resetDone) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(resId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                            else {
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
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            PlaylistAdapter.addCacheItems(menu, index, item, audioCacheService);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Ignore a negative index
        if (index < 0) {
            return;
        }

        // Make the selected item the one that is playing
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks the manager service to load the saved playlist file when it is newer than maxAge
     * milliseconds; PlaylistManagerReceiver handles the LOADED or NOT_LOADED broadcasts that
     * follow.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio28211.PlaylistManager.action.LOAD", null, this, Audio28211_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio28211_playlist.json");
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Stores a base playlist, with the current modes and class id, in the manager's static slot,
     * then sends the four resource array ids for it to expand and save. The spinner runs until
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio28211.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio28211_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio28211/playlist_247539_62321_28211";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio28211_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILES_RES_ID", R.array.Audio28211_track_files);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio28211_track_titles);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio28211_track_descriptions);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio28211_track_types);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio28211_playlist.json");
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Applies playlist-manager broadcasts. A loaded or expanded playlist replaces the current one
     * with the stored repeat and shuffle modes and is merged into the service; a failed load falls
     * back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Did a new playlist get loaded or updated, etc?
            if ("com.mivorio.dev62321.app247539.Audio28211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, since it must compare the service's list
                // against the old playlist; true when the service has no list or holds this
                // screen's.
                boolean playerLoaded = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.PlaybackOrder currentOrder = getShuffleMode();
                Playlist newList = Audio28211_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = currentMode;
                    playlist.playbackOrder = currentOrder;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    syncCache();
                    updateModeIcons();
                    // Loaded lists are saved back at once, and the controls are redrawn to follow
                    // the new instance.
                    savePlaylist();
                    if (playerLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistInService()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev62321.app247539.Audio28211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev62321.app247539.Audio28211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerLoaded = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.PlaybackOrder currentOrder = getShuffleMode();
                Playlist newList = Audio28211_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = currentMode;
                    playlist.playbackOrder = currentOrder;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    syncCache();
                    updateModeIcons();
                    if (playerLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev62321.app247539.Audio28211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev62321.app247539.Audio28211.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusValue = intent.getStringExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.STATUS");
                if (playlistStatusValue != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING needs
                    // handling here, because it must stop the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusValue);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binds the audio service (START action) unless a bind is already made or in progress, binds
     * the cache service if needed, and registers the four receivers with LocalBroadcastManager, so
     * they only get in-process broadcasts. The receivers are registered only while their fields
     * are null, and onStop clears those fields.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev62321.app247539.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev62321.app247539.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev62321.app247539.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev62321.app247539.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev62321.app247539.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev62321.app247539.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                broadcastManager.registerReceiver(audioStateReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev62321.app247539.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Start listening for load / save playlist
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev62321.app247539.Audio28211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev62321.app247539.Audio28211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev62321.app247539.Audio28211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev62321.app247539.Audio28211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev62321.app247539.Audio28211.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If we have a playlist, save it in case anything about it has changed.
        if (playlistExpandable && ! Audio28211_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache sync is cancelled before the cache service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped views are looked up again on the next start; a null trackTitleView also lets
        // updatePlaybackUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A pending track-info task is cancelled and the blinker stopped before the activity goes
        // away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's stored status decides the next step: EXPANDED
        // expands again, SAVED reloads the file with a max age of 86,400,000 ms (one day).
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio28211_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    // Save the list
    private void savePlaylist() {
        // The playlist is handed over through the manager's static slot before the SAVE intent,
        // which names only the file.
        Intent intent = new Intent("com.mivorio.dev62321.app247539.Audio28211.PlaylistManager.action.SAVE", null, this, Audio28211_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev62321.app247539.PlaylistManager.extra.FILENAME", "Audio28211_playlist.json");
        Audio28211_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings the cache's per-item flags in line with files on disk and with the service's
     * playback. A stored cached flag survives only when caching is enabled and the item's file
     * exists, and a DOWNLOADED entry either gains the flag or falls back to NONE. doInBackground
     * reads the activity's fields from a background thread. It returns whether anything changed,
     * so onPostExecute redraws the rows on the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio28211 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            final Playlist beforePlaylist = activity.playlist;
            AudioService service = activity.audioService;

            boolean cacheModified = false;
            if (beforePlaylist != null && activity.audioCacheService != null) {
                boolean autoCache = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (service != null) {
                    // When the service holds another playlist, currentItem is AudioItem.empty()
                    // and affectCurrent is false, so no row gets a playing state from the service.
                    boolean affectCurrent = activity.playlist.matches(service.getPlaylist());

                    AudioItem currentItem = affectCurrent ? service.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every row so onStop's cancel ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentTrack = item.matches(currentItem);
                        if (activity.audioCacheService.isItemDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (! (autoCache && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(url)).exists()))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    cacheModified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(url)).exists())) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                cacheModified = true;
                            }

                            // Revive pending queued downloads if autoDownload is enabled
                            CacheItem.CacheState mostCurrentState = cacheItem.state;
                            // With auto-download on, queued cacheable non-live items are sent to
                            // download again; items marked playing or streaming that are not the
                            // current track are set to STOPPED.
                            if (autoDownload && mostCurrentState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && ! item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (mostCurrentState == CacheItem.CacheState.PLAYING || mostCurrentState == CacheItem.CacheState.STREAMING) {
                                if (!affectCurrent || ! isCurrentTrack) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheModified = true;
                                }
                            }
                        }
                        // Check if item is currently playing but not registered as such
                        if (affectCurrent && isCurrentTrack) {
                            if (service.isPlaying()) {
                                activity.audioCacheService.setItemStatus(url, service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                cacheModified = true;
                            }
                            else if (service.isPaused()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                cacheModified = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached and downloaded flags are checked; playback
                    // states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.isItemDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (! (autoCache && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(url)).exists()))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    cacheModified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(url)).exists())) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                cacheModified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return cacheModified;
        }

        @Override
        protected void onPostExecute(Boolean mustUpdate) {
            // Rows are redrawn only if the task ran to completion and changed something.
            if (! isCancelled() && mustUpdate && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // The cache's flags follow the files on disk once the screen holds both its playlist and its
    // cache service.
    private void syncCache() {
        if (playlist != null && audioCacheService != null) {
            // The activity is set before execute because doInBackground reads it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Gives the list view this playlist, creating the adapter the first time, and scrolls to the
     * row saved by savePlaylistState. Then it runs a pending autoplay or reload, but only while
     * the service is stopped or paused on a different playlist. A pending autoplay index is used
     * once even if nothing was played.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio28211));
        }
        else {
            PlaylistAdapter adapter = ((PlaylistAdapter)playlistView.getAdapter());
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
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayIndex >= 0) {
            boolean isClientList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && ! isClientList)) {
                // Do not autoplay if the service is paused on a different list
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        }
        else {
            // Without an autoplay request or a pending reload, reloadPending stays as it is.
            if (! reloadPending) {
                return;
            }
            boolean isClientList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && ! isClientList)) {
                playTrack(0);
            }
        }
        reloadPending = false;
    }

    /**
     * Reads "REPEAT_MODE" from getPrefs, defaulting to OFF; valueOf throws if the stored text is
     * not a constant name. The fallback chain runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, separate from the activity-private
        // preferences used for scroll and track state.
        return getSharedPreferences("com.mivorio.dev62321.app247539.AudioActivity", MODE_PRIVATE);
    }
}
