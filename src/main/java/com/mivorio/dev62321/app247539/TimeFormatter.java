package com.mivorio.dev62321.app247539;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * @param time a position or duration in milliseconds
     * @return minutes and seconds, "m:ss" (e.g. 83000 gives "1:23")
     */
    public static String format(int time)
    {
        // Truncates rather than rounds: 83999 gives "1:23". Minutes are not capped, so an hour
        // shows "60:00".
        int seconds = time / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
