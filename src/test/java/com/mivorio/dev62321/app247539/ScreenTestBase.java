package com.mivorio.dev62321.app247539;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * A screen opened with its services routed as on a device (the subclass names the screens and
 * sets up the host with {@code @Config}), the ways to work it, and what every screen does: track
 * info.
 */
public abstract class ScreenTestBase
{
    /**
     * Group id of the track info item in every row's long-press menu.
     */
    static final int TRACK_INFO = 6;

    final String name;
    final String remote;
    LocalHttpServer server;
    ActivityController<? extends Activity> controller;
    Activity activity;

    ScreenTestBase(String name)
    {
        this.name = name;
        // Each screen fetches its remote track from its own path.
        remote = LocalHttpServer.url("/" + name + "/remote.wav");
    }

    /** The playlist service's status (some services name its reader getStatus). */
    PlaylistStatus status() throws Exception
    {
        // Each screen <name> has its service class <name>_PlaylistManager.
        Class<?> manager = Class.forName(getClass().getPackage().getName() + "." + name + "_PlaylistManager");
        try
        {
            // A static method, so it is invoked with a null target and the activity as the
            // context.
            return (PlaylistStatus) manager.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, activity);
        }
        catch (NoSuchMethodException e)
        {
            return (PlaylistStatus) manager.getDeclaredMethod("getStatus", ContextWrapper.class).invoke(null, activity);
        }
    }

    @Before
    public void setUp() throws Exception
    {
        // The host returns the server it started; tearDown closes it after the services shut down.
        server = AppServices.setUpHost();
        open();
    }

    @After
    public void tearDown()
    {
        AppServices.shutdown();
        server.close();
    }

    void open() throws ClassNotFoundException
    {
        // setup() takes the screen through to resumed; the idle then lets its playlist service
        // finish.
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class)).setup();
        activity = controller.get();
        AppServices.idle();
    }

    String text(View parent, int id)
    {
        TextView view = parent.findViewById(id);
        // "-" marks a hidden field so it differs from one shown with empty text.
        return view.getVisibility() != View.GONE ? view.getText().toString() : "-";
    }


    void tap(View view)
    {
        view.performClick();
        AppServices.idle();
    }

    View row(int index)
    {
        // A child index equals the row position only while the list is scrolled to the top.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** Long-presses the row and picks the context menu item of the group. */
    void contextMenu(int index, int group)
    {
        pick(index, group);
        AppServices.idle();
    }

    /** The long-press menu of the row. */
    ContextMenuBuilder longPress(int index)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        return menu;
    }

    /** As contextMenu, with nothing run after the pick. */
    void pick(int index, int group)
    {
        ContextMenuBuilder menu = longPress(index);
        for (int i = 0; i < menu.size(); i++)
        {
            // Every item of the group is selected, not only the first.
            if (menu.getItem(i).getGroupId() == group)
            {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    /** Title, artist, album, year, stream status and description of the track info dialog. */
    String trackInfo()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String out = "";
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
        {
            // Newlines become spaces so a title spread over lines stays in one field, as in "Live
            // stream  Local live - Song".
            out += text(dialog.getWindow().getDecorView(), id).replace("\n", " ") + "|";
        }
        dialog.dismiss();
        return out;
    }

    @Test
    public void aRotationWhileTrackInfoOfAnAssetIsFetchedKeepsTheScreen() throws Exception
    {
        // Picked without idling, so the rotation comes while the info is still being fetched.
        pick(0, TRACK_INFO);
        controller.recreate();
        activity = controller.get();
        AppServices.idle();
        assertEquals("Low tone|-|-|-|-|A short low tone bundled with the app.|", trackInfo());
    }

    @Test
    public void showsTrackInfoOfAnAssetARemoteFileAndALiveStreamOrTellsItFailed() throws Exception
    {
        contextMenu(0, TRACK_INFO);
        assertEquals("Low tone|-|-|-|-|A short low tone bundled with the app.|", trackInfo());
        // Keyed by the exact URL the screen plays, with no headers, or the shadow finds no
        // metadata.
        DataSource file = DataSource.toDataSource(remote, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Chimes");
        contextMenu(2, TRACK_INFO);
        // Audio27295 shows the genre in the year row, headed Genre.
        boolean genre = name.equals("Audio27295");
        assertEquals(genre ? "Genre" : "Year", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.year_heading));
        assertEquals("Remote tone|Band|Tones|" + (genre ? "Chimes" : "1999") + "|-|A tone downloaded from the server.|", trackInfo());
        contextMenu(3, TRACK_INFO);
        assertEquals("Live stream  Local live - Song|-|-|-|Online Listeners: 3 (2 unique) Peak listeners: 9 Max listeners: 100 Bitrate: 128 kbps|A live stream from the server.|", trackInfo());

        // A page that is no status page: the stream's title and description, and no second try.
        server.serve("/7.html", "text/html", "<html><body>gone</body></html>".getBytes(StandardCharsets.UTF_8));
        contextMenu(3, TRACK_INFO);
        assertEquals("Live stream|-|-|-|-|A live stream from the server.|", trackInfo());
        // The status page is back, yet the info stays plain; the earlier failure is not retried.
        server.serve("/7.html", "text/html", AppServices.STATUS_PAGE.getBytes(StandardCharsets.UTF_8));
        contextMenu(3, TRACK_INFO);
        assertEquals("Live stream|-|-|-|-|A live stream from the server.|", trackInfo());
        // Getting track info with no track chosen (as when the dialog comes back without one).
        activity.showDialog(3);
        AppServices.idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
