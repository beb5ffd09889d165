package com.mivorio.dev62321.app247539;

import android.media.MediaPlayer;

/**
 * The audio service's media player. It starts as soon as its track is prepared, then tells its
 * listener, and it tells which commands its state takes, so that the service never calls the
 * player in a state where that is illegal.
 */
class AudioPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener {
    private final MediaPlayer.OnPreparedListener listener;
    private boolean prepared;

    AudioPlayer(MediaPlayer.OnPreparedListener listener) {
        this.listener = listener;
        // The player listens to itself, so the prepared flag and start() always come before the
        // outer listener.
        setOnPreparedListener(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Started before the listener runs, so the listener already sees a playing track.
        start();
        listener.onPrepared(mp);
    }

    @Override
    public void reset() {
        // Cleared before the reset, so supports() turns false as soon as the track is gone.
        prepared = false;
        super.reset();
    }

    /**
     * START and PAUSE need a prepared track; SEEK_TO also needs one of known length, which a live
     * stream is not.
     */
    boolean supports(MediaCommand command) {
        // getDuration is only reached when prepared. A duration of 0 or less, as for a live
        // stream, refuses SEEK_TO.
        return prepared && (command != MediaCommand.SEEK_TO || getDuration() > 0);
    }
}
