package com.mivorio.dev62321.app247539;

import android.content.Context;

/**
 * The screens' podcast settings.
 */
public final class PodcastPreferences
{
    /**
     * Only static lookups live here, so no instance is ever made.
     */
    private PodcastPreferences()
    {
    }

    /**
     * @return how tracks are played; no setting offers another way than streaming
     */
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
