/*
 * Runs the shared ScreenTestBase tests and three of its own against each of the 11 screens in
 * screens(), one parameterized run per screen. These screens have no player controls, so rows()
 * turns the list into text and playing() turns the AudioService state into text for the
 * assertions.
 */
package com.mivorio.dev62321.app247539;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The screens built on PlaylistScreen, which have no music controls: their rows and the audio service tell what plays. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {AppServices.class, AppServices.ManagedDialogs.class, AppServices.SelfStop.class})
public class PlaylistScreenTest extends ScreenTestBase
{
    // Group ids of the row context menu items; pick() selects the item whose group id matches.
    private static final int PLAY = 14, PAUSE = 16, STOP = 17, PLAY_FROM_START = 18;

    // The name pattern labels each run with its screen name.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        List<Object[]> screens = new ArrayList<>();
        for (String screen : new String[] {"Audio25655", "Audio25661", "Audio25663", "Audio26663", "Audio26905", "Audio28055",
            "Audio28171", "Audio28216", "Audio26665", "Audio27230", "Audio27295"})
        {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    // The base class uses the name to load the activity class and build the remote track's URL.
    public PlaylistScreenTest(String name)
    {
        super(name);
    }

    /** The rows; > marks the current track. */
    private String rows()
    {
        // Only rows laid out as children of the RecyclerView are listed.
        StringBuilder out = new StringBuilder();
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            // An activated row is the current track and gets a leading ">".
            out.append(list.getChildAt(i).isActivated() ? ">" : "").append(text(list.getChildAt(i), R.id.row_title)).append(", ");
        }
        return out.toString();
    }

    /** The audio service's state, track and position in whole seconds. */
    private String playing()
    {
        AudioService service = AppServices.get(AudioService.class);
        // Integer division drops the milliseconds, e.g. 1500 ms gives 1.
        return service.getState() + " " + service.getCurrentItem().title + " " + service.getCurrentPosition() / 1000;
    }

    @Test
    public void listFillsFromItsArraysThroughItsPlaylistService() throws Exception
    {
        // All four tracks of the screen's arrays are shown.
        assertEquals("Low tone, High tone, Remote tone, Live stream, ", rows());
        // The screen's playlist service has saved its file by the time the screen is open.
        assertTrue(activity.getFileStreamPath(name + "_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void tappingARowPlaysIt()
    {
        // Row 1 is High tone.
        tap(row(1));
        AppServices.idleFor(1500);
        assertEquals("Low tone, >High tone, Remote tone, Live stream, ", rows());
        // After 1500 ms of playing, the position reads 1 second.
        assertEquals("Playing High tone 1", playing());
    }

    @Test
    public void theLongPressMenuPlaysPausesPlaysFromTheStartAndStops()
    {
        // Row 2 is Remote tone, served by the local HTTP server.
        contextMenu(2, PLAY);
        AppServices.idleFor(1500);
        assertEquals("Low tone, High tone, >Remote tone, Live stream, ", rows());
        contextMenu(2, PAUSE);
        // Paused after about 1.5 s, so the position reads 1.
        assertEquals("Paused Remote tone 1", playing());
        contextMenu(2, PLAY_FROM_START);
        // Play from start moves to 0 but keeps the track paused.
        assertEquals("Paused Remote tone 0", playing());
        contextMenu(2, STOP);
        // After STOP, the service state is Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, AppServices.get(AudioService.class).getState());
    }
}
