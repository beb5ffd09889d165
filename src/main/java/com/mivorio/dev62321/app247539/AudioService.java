/*
 * Plays the tracks of a playlist in one reused media player and reports every change through local
 * broadcasts. Screens bind to the service and hand it a playlist, then send command intents that
 * onStartCommand routes to play, pause, skip, stop, rewind, URL playback or the ad pause and
 * resume pair. startTrack resets the player, picks a bundled asset, a cached file or the remote
 * address and prepares it asynchronously; AudioPlayer starts the track once prepared and then
 * calls onPrepared here, which moves the service to the foreground. Playlist services on worker
 * threads reach the running instance through static hooks that post their work onto the
 * main-thread handler.
 */
package com.mivorio.dev62321.app247539;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist: bundled assets, remote files and live streams. The screens bind
 * to it, hand it their playlist and send it commands with startService; it reports what it does
 * through local broadcasts and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setPlaybackState sends name() of these constants as EXTRA_STATE, so renaming one changes the
     * text that receivers compare against.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Focused is set only by a granted request or a gain callback; requestFocus and abandonFocus
     * use it to skip calls that would change nothing.
     */
    enum FocusState { NoFocus, Focused }

    private static final String PREFIX = "com.mivorio.dev62321.app247539.";
    private static final String ACTION_BASE = PREFIX + "audio.action.";

    /**
     * onStartCommand matches the first five actions through the getAction methods, which a
     * subclass may override, and the last three directly against these constants.
     */
    public static final String ACTION_PLAY = ACTION_BASE + "PLAY";
    public static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
    public static final String ACTION_STOP = ACTION_BASE + "STOP";
    public static final String ACTION_SKIP = ACTION_BASE + "SKIP";
    public static final String ACTION_REWIND = ACTION_BASE + "REWIND";
    public static final String ACTION_URL = ACTION_BASE + "URL";
    public static final String ACTION_PAUSE_IF_PLAYING = ACTION_BASE + "PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = ACTION_BASE + "PLAY_IF_PAUSED";

    /**
     * newBroadcast adds CATEGORY_DEFAULT to each of these, so a receiver's filter has to list that
     * category for the broadcast to match.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    /**
     * setPlaybackState always puts 0 here.
     */
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * Missing or -1 means the playlist's current index.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    /**
     * A PendingIntent that play sends to have the named playlist loaded when the service holds a
     * different or stale one.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";

    private static final String CHANNEL_ID = "audio";

    /**
     * The running service, for the static hooks that the playlist services call from their
     * worker threads; null while there is none.
     */
    private static volatile AudioService instance;

    /**
     * Track index to play once the playlist of a deferred play (see setAutoStart) has loaded.
     * The screens reset it when they take over.
     */
    public int startIndex;

    /**
     * Deferred-play state: play sets pendingPlaylistId and autoStart before sending the load
     * intent, and adoptPlaylist clears autoStart when the matching playlist arrives.
     * playlistSuperseded marks the held copy as stale after an expansion, so that the next play
     * naming a playlist reloads it; setPlaylist clears it.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    private boolean playlistSuperseded;

    protected PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null until the first startTrack and again after releasePlayer; between those it is reset and
     * reused for each track.
     */
    protected AudioPlayer mediaPlayer;
    protected FocusListener focusListener;
    protected FocusState focusState = FocusState.NoFocus;

    /**
     * Bound to the main looper; the static hooks post here, so adoptPlaylist and the superseded
     * flag run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    private Notification notification;
    private AudioFocusRequest audioFocusRequest;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Empty means nothing to show; getNowPlayingText then substitutes the no-track string.
     */
    private String nowPlayingText = "";
    /**
     * True for a non-asset track with no cached file; isStreaming also requires that playback is
     * not Stopped.
     */
    private boolean streaming;
    /**
     * Used only while there is no playlist or the playlist has no mode of its own; setRepeatMode
     * writes both.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * The download cache while some screen has it running; remote files it holds play from there.
     */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other kind of binder leaves cacheService null, and getCachedPath then plays
            // remote tracks from their address.
            cacheService = binder instanceof ServiceBinder ? (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on remote tracks stream from their address until the cache service
            // connects again.
            cacheService = null;
        }
    };

    /**
     * A playlist service has loaded a playlist. A deferred play waiting for it starts now; a
     * service holding another copy of the same playlist takes the fresh one, on the same track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once, so the posted runnable works on the same service even
        // if instance changes before it runs.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptPlaylist(loaded);
                }
            });
        }
    }

    /**
     * A playlist service has expanded this playlist into a new one; a deferred play no longer
     * plays from this copy but has the playlist loaded again.
     */
    public static void onPlaylistExpanded(final Playlist beforeExpansion) {
        final AudioService service = instance;
        if (service != null && beforeExpansion != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A reference comparison: only the exact copy the service holds is marked
                    // stale, not another copy with the same id.
                    if (service.playlist == beforeExpansion) {
                        service.playlistSuperseded = true;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only while it still points at this service.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        focusListener = new FocusListener();
        // Flag 0 does not create the cache service; the connection comes up only while something
        // else keeps it running, and drops when it stops.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);

        // Notification channels exist from API 26; the low importance keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Guards against clearing a newer instance that was created before this one was destroyed.
        if (instance == this) {
            instance = null;
        }
        // Drops adoptPlaylist runnables still queued, so none of them runs on a destroyed service.
        handler.removeCallbacksAndMessages(null);
        unbindService(cacheConnection);
        releasePlayer();
        abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder that carries this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action that matches nothing does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            if (action.equals(getActionPlay())) {
                play(intent);
            }
            else if (action.equals(getActionPause())) {
                pause(true);
            }
            else if (action.equals(getActionSkip())) {
                skip();
            }
            else if (action.equals(getActionStop())) {
                stop();
            }
            else if (action.equals(getActionRewind())) {
                rewind();
            }
            else if (action.equals(ACTION_URL)) {
                loadSource(intent);
            }
            else if (action.equals(ACTION_PAUSE_IF_PLAYING)) {
                pauseIfPlaying();
            }
            else if (action.equals(ACTION_PLAY_IF_PAUSED)) {
                playIfPaused(intent);
            }
        }
        // If the process is killed, the system does not recreate the service until a new start
        // arrives.
        return START_NOT_STICKY;
    }

    public String getActionPlay() { return ACTION_PLAY; }

    public String getActionPause() { return ACTION_PAUSE; }

    public String getActionStop() { return ACTION_STOP; }

    public String getActionSkip() { return ACTION_SKIP; }

    public String getActionRewind() { return ACTION_REWIND; }

    /**
     * These final aliases delegate to the overridable getters, so callers always see a subclass's
     * action strings.
     */
    public final String getPlayAction() { return getActionPlay(); }

    public final String getPauseAction() { return getActionPause(); }

    public final String getStopAction() { return getActionStop(); }

    public final String getNextAction() { return getActionSkip(); }

    public final String getPreviousAction() { return getActionRewind(); }

    /**
     * Empty hooks for subclasses, each called right after the matching change in playback.
     */
    protected void onPlaybackPaused() {
    }

    protected void onTrackChanged(String name, long id) {
    }

    protected void onSourceChanged(String source) {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onPlaybackReset() {
    }

    protected void onPlaybackStopped() {
    }

    /**
     * Used both as the legacy stream type in the audio attributes and as the stream of the pre-API
     * 26 focus request.
     */
    int getStreamType() { return AudioManager.STREAM_MUSIC; }

    /**
     * The same id is used for notify and for startForeground, so each new notification replaces
     * the one already shown.
     */
    int getNotificationId() { return 1; }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    AudioFocusRequest buildFocusRequest() {
        // Built once and cached, so abandonFocus passes the same request object that requestFocus
        // registered.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestFocus() {
        if (focusState != FocusState.Focused && focusListener != null) {
            // API 26 and up ask with an AudioFocusRequest; older versions use the listener form
            // with AUDIOFOCUS_GAIN.
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.request(buildFocusRequest()) : focusListener.request(AudioManager.AUDIOFOCUS_GAIN);
            // A denied request leaves NoFocus; playback still goes ahead, and the next resume or
            // track asks again.
            if (granted) {
                focusState = FocusState.Focused;
            }
        }
    }

    void abandonFocus() {
        if (focusState == FocusState.Focused && focusListener != null) {
            boolean done = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusListener.abandon(buildFocusRequest()) : focusListener.abandon();
            // A failed abandon leaves the state Focused, so a later call tries once more.
            if (done) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist; playback does not start or stop.
     */
    public void setPlaylist(Playlist playlist) {
        // currentItem and the player are untouched, so the playing track plays on even if it is
        // not in the new playlist.
        this.playlist = playlist;
        playlistSuperseded = false;
    }

    /**
     * With false, a deferred play (a PLAY for a playlist that had to be loaded first) is
     * dropped, so that handing over a playlist never starts playback by itself.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * The current track plays from its remote address rather than from a bundled file.
     */
    public boolean isStreaming() {
        return streaming && playbackState != PlaybackState.Stopped;
    }

    /**
     * A track is prepared, so it has a position and a duration.
     */
    public boolean hasTrack() {
        return mediaPlayer != null && mediaPlayer.supports(MediaCommand.START);
    }

    /**
     * Milliseconds, -1 without a prepared track.
     */
    public int getCurrentPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, -1 without a prepared track or for a stream of unknown length.
     */
    public int getDuration() {
        int duration = hasTrack() ? mediaPlayer.getDuration() : -1;
        return duration > 0 ? duration : -1;
    }

    String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /**
     * The title of the track or the text shown while it is waited for; "no track" when there
     * is none.
     */
    public String getNowPlayingText() {
        return nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins whenever it has one.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null && playlist.playbackOrder != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /**
     * Plays the track at TRACK_INDEX of the playlist, or resumes it when it is the paused one; a
     * track that is already playing plays on. A play from a PendingIntent names its playlist:
     * when the service holds another, it has the playlist loaded and plays once it arrives.
     */
    void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Example: a notification PLAY names playlist "b" while the service holds "a"; it records
        // "b" and the index, arms autoStart, shows the intent's title, sends the load intent and
        // returns. adoptPlaylist later replays the play with startIndex once "b" arrives.
        if (playlistId != null && loadIntent != null
                && (playlist == null || playlistSuperseded || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            startIndex = index;
            setAutoStart(true);
            String title = intent.getStringExtra(EXTRA_TITLE);
            setNowPlayingText(title != null ? title : "");
            try {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                // A cancelled load intent disarms the deferred play, so a later loaded playlist
                // does not start by itself.
                setAutoStart(false);
            }
            return;
        }

        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // With no current track the playlist reports -1, which the max turns into 0, the first
        // track.
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
        }
        else if (item.matches(currentItem) && playbackState == PlaybackState.Paused) {
            playlist.setCurrentIndex(index);
            resume();
        }
        else if (!item.matches(currentItem) || playbackState == PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            startTrack(item, index);
        }
    }

    /**
     * Pauses a playing track. A pause that the user asked for gives up audio focus; one for a
     * lost focus does not need to.
     */
    void pause(boolean giveUpFocus) {
        // A pause while Preparing is ignored, since the player is not yet prepared and AudioPlayer
        // would start it anyway.
        if (playbackState == PlaybackState.Playing && mediaPlayer != null && mediaPlayer.supports(MediaCommand.PAUSE)) {
            mediaPlayer.pause();
            if (giveUpFocus) {
                abandonFocus();
            }
            // false keeps the notification shown but lets the system treat the service as no
            // longer in the foreground.
            stopForegroundNotification(false);
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void skip() {
        // Starts a track only when the playlist reports that it moved; at the end nothing changes.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.getCurrentItem(), playlist.getCurrentIndex());
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous()) {
            startTrack(playlist.getCurrentItem(), playlist.getCurrentIndex());
        }
    }

    void stop() {
        // The player is released before the Stopped broadcast, so receivers that ask for position
        // or duration get -1.
        releasePlayer();
        currentItem = null;
        streaming = false;
        abandonFocus();
        stopForegroundNotification(true);
        setNowPlayingText("");
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        // Ends the started state; bound screens keep the service alive until they unbind.
        stopSelf();
    }

    public void seekTo(int position) {
        // SEEK_TO needs a positive duration, so on a live stream nothing happens and no position
        // broadcast is sent.
        if (mediaPlayer != null && mediaPlayer.supports(MediaCommand.SEEK_TO)) {
            mediaPlayer.seekTo(position);
            Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    /**
     * Plays the stream at the intent's data URL, outside the playlist.
     */
    void loadSource(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // The URL doubles as the title, and index -1 tells onTrackChanged that the track is
            // outside the playlist; the playlist's current index is left as it was.
            startTrack(new AudioItem(url, url, null, AudioItem.TrackType.REMOTE), -1);
        }
    }

    /**
     * Pauses for an interstitial ad. The paused broadcast carries the item, so that the ad can
     * have it resumed. A service that only came up for this request ends again.
     */
    void pauseIfPlaying() {
        // While Paused or Preparing nothing happens.
        if (isPlaying()) {
            pause(true);
        }
        else if (isStopped()) {
            // A service that is stopped only came up to take this request, so it ends again.
            stopSelf();
        }
    }

    void playIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Resumes only the paused track that matches the item the paused broadcast carried, so a
        // track changed during the ad stays paused.
        if (isPaused() && item != null && item.matches(currentItem)) {
            resume();
        }
        else if (isStopped()) {
            stopSelf();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // AudioPlayer has already called start on the player before it calls this.
        setPlaybackState(PlaybackState.Playing);
        // The notification text is the title followed by the playing label in parentheses; an
        // empty title leaves just the label in parentheses.
        showNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startForegroundNotification();
    }

    /**
     * A finished track is followed by the next one in play order, or by itself under repeat one;
     * after the last one playback stops unless all tracks repeat.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // Advances only from a valid current index and when the playlist reports a next track;
        // every other case ends in stop.
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())
                && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentItem(), playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Read before stop, because stop clears currentItem.
        String title = getTrackTitle();
        stop();
        broadcastError(getString(R.string.error_could_not_get_selected_item) + (title.length() > 0 ? ": " + title : ""));
        // Returning true marks the error handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, state.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, 0);
        // The paused broadcast carries the item so that a later PLAY_IF_PAUSED can name the same
        // track.
        if (state == PlaybackState.Paused && currentItem != null) {
            broadcast.putExtra(EXTRA_AUDIO_ITEM, currentItem);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    void showNotification(String text) {
        notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        // notify runs on every track, so the notification text updates even while the service is
        // already in the foreground.
        notificationManager.notify(getNotificationId(), notification);
    }

    void startForegroundNotification() {
        if (notification != null) {
            startForeground(getNotificationId(), notification);
        }
    }

    @SuppressWarnings("deprecation")
    private void stopForegroundNotification(boolean remove) {
        // The boolean form of stopForeground is deprecated on newer APIs, hence the suppression.
        stopForeground(remove);
    }

    private void resume() {
        // Needs a prepared player; after stop the player is null and nothing resumes.
        if (mediaPlayer != null && mediaPlayer.supports(MediaCommand.START)) {
            requestFocus();
            mediaPlayer.start();
            setPlaybackState(PlaybackState.Playing);
            startForegroundNotification();
        }
    }

    /**
     * Prepares the item in the player, which starts it once prepared (see onPrepared). Assets
     * come from the playlist's asset folder, remote files from the download cache if it has them.
     */
    private void startTrack(AudioItem item, int index) {
        if (item == null) {
            return;
        }
        if (mediaPlayer == null) {
            mediaPlayer = new AudioPlayer(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setAudioAttributes(getAudioAttributes());
            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        }
        else {
            // reset clears AudioPlayer's prepared flag, so supports answers false until the new
            // track is prepared.
            mediaPlayer.reset();
            onPlaybackReset();
        }

        // Looked up before currentItem changes; streaming then holds for live streams and for
        // remote files the cache lacks.
        String cachedPath = getCachedPath(item);
        currentItem = item;
        streaming = !item.isAsset() && cachedPath == null;
        setNowPlayingText(getTrackTitle());
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        onTrackChanged(getTrackTitle(), index);
        onSourceChanged(item.uri);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "rock" and uri "a.mp3" open "rock/a.mp3"; a null or empty folder
                // opens the uri alone.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                fd.close();
            }
            else {
                mediaPlayer.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
            requestFocus();
            setPlaybackState(PlaybackState.Preparing);
            // Preparation runs in the background; AudioPlayer.onPrepared starts the track and then
            // calls onPrepared here.
            mediaPlayer.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // A missing asset, a bad source or an illegal player state all go through onError,
            // which stops and broadcasts the error.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private String getCachedPath(AudioItem item) {
        // Only REMOTE tracks are looked up, and the path must exist on disk, since the index can
        // hold an entry whose file is gone.
        if (cacheService != null && item.isCacheable() && cacheService.isItemReady(item.uri)) {
            String path = cacheService.getItemPath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void adoptPlaylist(Playlist loaded) {
        // The replayed intent carries no playlist id, so play takes the normal path instead of
        // deferring again.
        if (autoStart && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            setPlaylist(loaded);
            setAutoStart(false);
            play(new Intent(getActionPlay()).putExtra(EXTRA_TRACK_INDEX, startIndex));
        }
        else if (loaded.matches(playlist) && loaded != playlist) {
            int index = currentItem != null ? loaded.indexOf(currentItem.uri) : -1;
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
            setPlaylist(loaded);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent broadcast = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(String message) {
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(broadcast);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Asks for and gives up audio focus, and pauses while another app has it: for a short loss
     * playback resumes when focus comes back.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Set only on a non-permanent loss while playing, and cleared when focus returns.
         */
        private boolean resumeOnGain;

        private AudioManager audioManager() {
            return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        boolean request(AudioFocusRequest request) {
            return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean request(int durationHint) {
            return audioManager().requestAudioFocus(this, getStreamType(), durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandon(AudioFocusRequest request) {
            return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean abandon() {
            return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (resumeOnGain) {
                    resumeOnGain = false;
                    resume();
                }
            }
            else {
                focusState = FocusState.NoFocus;
                // Example: a transient loss while Playing sets this true and pauses; a permanent
                // AUDIOFOCUS_LOSS sets it false, so the later gain does not resume.
                resumeOnGain = focusChange != AudioManager.AUDIOFOCUS_LOSS && isPlaying();
                // false keeps the focus request registered, so the gain callback can still arrive.
                pause(false);
            }
        }
    }
}
