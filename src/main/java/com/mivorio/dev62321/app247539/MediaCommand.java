package com.mivorio.dev62321.app247539;

/**
 * Commands that the audio service's player takes only in some states; see AudioPlayer.supports.
 */
public enum MediaCommand {
    START, PAUSE, SEEK_TO
}
