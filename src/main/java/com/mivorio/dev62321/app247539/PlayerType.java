package com.mivorio.dev62321.app247539;

/**
 * How the screens play podcast tracks: streamed.
 */
public enum PlayerType
{
    /**
     * The only value, so every screen plays podcast tracks the same way.
     */
    STREAM
}
