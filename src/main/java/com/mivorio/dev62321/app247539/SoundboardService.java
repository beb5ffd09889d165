/*
 * Specializes the AudioService playback base for the soundboard: it supplies its own action
 * strings, stream type and notification id, leaves the playback event hooks empty, and routes each
 * start intent by action to the inherited playback methods. requestFocus and abandonFocus change
 * the inherited focusState only when focusListener reports success; on API 26 and up both pass one
 * cached AudioFocusRequest. Once the player is prepared, the state becomes Playing and the service
 * posts its notification and moves to the foreground.
 */
package com.mivorio.dev62321.app247539;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Implementation of {@link AudioService} for Soundboard.
 */
public class SoundboardService extends AudioService {
    /**
     * Every action is this prefix plus a suffix; callers must use the constants, which
     * onStartCommand compares with equals.
     */
    private static final String ACTION_BASE = "com.mivorio.dev62321.app247539.soundboard.action.";

    public static final String ACTION_PLAY = ACTION_BASE + "PLAY";
    public static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
    public static final String ACTION_STOP = ACTION_BASE + "STOP";
    public static final String ACTION_SKIP = ACTION_BASE + "SKIP";
    public static final String ACTION_REWIND = ACTION_BASE + "REWIND";
    public static final String ACTION_URL = ACTION_BASE + "URL";
    public static final String ACTION_PAUSE_IF_PLAYING = ACTION_BASE + "PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = ACTION_BASE + "PLAY_IF_PAUSED";

    protected AudioFocusRequest focusRequest = null;

    @Override
    public final String getActionPlay() { return ACTION_PLAY; }

    @Override
    public final String getActionPause() { return ACTION_PAUSE; }

    @Override
    public final String getActionStop() { return ACTION_STOP; }

    @Override
    public final String getActionSkip() { return ACTION_SKIP; }

    @Override
    public final String getActionRewind() { return ACTION_REWIND; }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onTrackChanged(String name, long id) {
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    final int getStreamType() { return 1; }

    @Override
    final void play(Intent intent) {
        // A play request while already playing restarts the current sound: the player is seeked to
        // 0 first, only when it exists and reports SEEK_TO support, and then the base play runs as
        // usual.
        if (playbackState == PlaybackState.Playing) {
            if (mediaPlayer != null) {
                if (mediaPlayer.supports(MediaCommand.SEEK_TO)) {
                    mediaPlayer.seekTo(0);
                }
            }
        }
        super.play(intent);
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        // Built once and reused, so abandonFocus hands over the same request object that
        // requestFocus used.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(3)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    /**
     * Abandons audio focus.
     */
    @Override
    final void abandonFocus() {
        // The SDK_INT branch keeps the AudioFocusRequest path off devices below API 26, where that
        // class does not exist; a failed or skipped abandon leaves focusState at Focused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandon(buildFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        }
        else {
            if (focusState == FocusState.Focused && focusListener != null && focusListener.abandon()) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    /**
     * Requests audio focus.
     */
    @Override
    @SuppressWarnings("deprecation")
    final void requestFocus() {
        // Nothing is requested when focus is already held or there is no listener; the state
        // becomes Focused only when the listener's request returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.Focused && focusListener != null && focusListener.request(buildFocusRequest())) {
                focusState = FocusState.Focused;
            }
        }
        else {
            if (focusState != FocusState.Focused && focusListener != null && focusListener.request(3)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        ServiceBinder<SoundboardService> binder = new ServiceBinder<>(this);
        return binder;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The notification text is the track title with the playing label appended, and it is
        // posted before startForegroundNotification runs.
        setPlaybackState(PlaybackState.Playing);
        showNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of the constants, is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            }
            else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            }
            else if (ACTION_SKIP.equals(action)) {
                skip();
            }
            else if (ACTION_STOP.equals(action)) {
                stop();
            }
            else if (ACTION_REWIND.equals(action)) {
                rewind();
            }
            else if (ACTION_URL.equals(action)) {
                loadSource(intent);
            }
            else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            }
            else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }

        // With START_NOT_STICKY, a killed service is not recreated until another start intent
        // arrives.
        return START_NOT_STICKY;
    }
}
