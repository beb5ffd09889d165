/*
 * Drives each playlist IntentService named in SERVICES the way a screen does, and checks the
 * Playlist and AudioItem rules directly. start() loads the service class, creates it, registers
 * the local broadcast receiver for its five broadcast actions and clears the service's static
 * playlist. intent() and send() then deliver one action, run the service's worker looper and then
 * the main looper until idle, and return the broadcasts received as a comma-joined string. start()
 * must run before intent(), send() or accessor(), since they read controller, type and prefix.
 */
package com.mivorio.dev62321.app247539;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The 26 playlist services driven with the intents the screens send; the playlist rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Package prefix that class names, action names and extra keys are all built from.
     */
    private static final String P = "com.mivorio.dev62321.app247539.";
    /**
     * Extra keys append their name, e.g. EXTRA + "FILENAME" gives P +
     * "PlaylistManager.extra.FILENAME", the same for every service.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Each entry is the number in P + "Audio" + number + "_PlaylistManager"; both service tests
     * run through all 26 in this order.
     */
    private static final String[] SERVICES = {"25655", "25657", "25660", "25661", "25663", "25664", "25665",
        "25667", "25671", "25672", "25673", "25676", "26663", "26665", "26694", "26905", "26909", "27230",
        "27282", "27295", "28055", "28171", "28211", "28216", "28287", "31341"};

    /**
     * Context for file output, resources and the local broadcast manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts seen since the last send(), in arrival order, as built by receiver.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Rebuilt by start() for each service; send() starts commands on it and reads its worker
     * looper.
     */
    private ServiceController<? extends IntentService> controller;
    private Class<? extends IntentService> type;
    private String prefix;
    /**
     * Raised by every send(), so each startCommand in a test gets a new start id, even across
     * services.
     */
    private int startId;
    /**
     * Records each broadcast from the current service into events.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // STATUS is optional; without it only the action name is recorded.
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps the text after the last dot, e.g. prefix + "broadcast.PLAYLIST_NOT_LOADED"
            // with STATUS "STALE" is recorded as "PLAYLIST_NOT_LOADED:STALE".
            events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
        }
    };

    /**
     * Drops the registration left by the last start(), so the receiver does not outlive the test.
     */
    @After
    public void tearDown()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Creates the service and listens to its broadcasts as a screen does. */
    private void start(String number) throws Exception
    {
        // For "25655" this gives P + "Audio25655.PlaylistManager.", which all actions and
        // broadcast names of that service hang off.
        prefix = P + "Audio" + number + ".PlaylistManager.";
        // asSubclass fails the test with a ClassCastException if the loaded class is not an
        // IntentService.
        type = Class.forName(P + "Audio" + number + "_PlaylistManager").asSubclass(IntentService.class);
        // Only created here; each intent reaches it through startCommand in send().
        controller = Robolectric.buildService(type).create();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(prefix + "broadcast." + action);
        }
        // An intent matches only if the filter holds all of its categories, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The tests call start() once per service on the same receiver, so unregistering first
        // keeps one registration instead of piling them up.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The (Object) cast passes null as the single Playlist argument rather than as a null
        // varargs array; this clears the playlist a previous service or test left behind.
        accessor(true).invoke(null, (Object) null);
    }

    /**
     * Explicit intent to the current service type, action prefix + "action." + action.
     */
    private Intent intent(String action, String filename)
    {
        Intent intent = new Intent(prefix + "action." + action, null, app, type);
        // A null filename leaves the extra out, which the error test uses to get ERROR_LOADING.
        return filename != null ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    /** Starts the service with the intent, lets its worker finish and returns what it broadcast. */
    private String send(Intent intent) throws Exception
    {
        // Cleared first so the result holds only what this intent caused.
        events.clear();
        // Queues the intent to the service's worker thread; nothing is handled until that looper
        // runs.
        controller.withIntent(intent).startCommand(0, ++startId);
        // IntentService keeps its worker looper in this private field, so it is read by
        // reflection.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        // Running the worker looper to idle runs the handler for the intent, which sends the
        // broadcasts.
        shadowOf((Looper) looper.get(controller.get())).idle();
        // Local broadcasts are delivered on the main looper, so it has to run after the worker, or
        // events stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        return String.join(",", events);
    }

    /** The service's static getter (no argument) or setter (a Playlist argument) of its playlist. */
    private Method accessor(boolean setter)
    {
        // Returns the first static method that fits; a service with more than one candidate would
        // get whichever reflection lists first.
        for (Method method : type.getDeclaredMethods())
        {
            Class<?>[] parameters = method.getParameterTypes();
            // Setter: exactly one Playlist parameter. Getter: no parameters and a Playlist return
            // type.
            if (Modifier.isStatic(method.getModifiers()) && (setter ? parameters.length == 1 && parameters[0] == Playlist.class
                : parameters.length == 0 && method.getReturnType() == Playlist.class))
            {
                method.setAccessible(true);
                return method;
            }
        }
        // Fails with the service class as the message when no such method exists.
        throw new AssertionError(type);
    }

    private int array(String screen, String name)
    {
        // E.g. ("25657", "files") looks up array Audio25657_track_files; returns 0 when there is
        // none, which the first test uses to pick a screen.
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + name, "array", app.getPackageName());
    }

    /**
     * Per service: expand a screen's four arrays with saving on, keep that playlist, clear it,
     * load it back from the saved file and compare.
     */
    @Test
    public void everyServiceExpandsAScreensArraysSavesAndLoadsThemBack() throws Exception
    {
        for (String number : SERVICES)
        {
            // The 11 services whose screen is not here expand the arrays of 25657.
            String screen = array(number, "files") != 0 ? number : "25657";
            start(number);
            // The folder given to the template must come back unchanged on the loaded playlist,
            // checked below.
            String folder = "Audio" + screen + "/playlist_247539_62321_" + screen;
            Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
            template.path = folder;
            template.id = P + "Audio" + number;
            // The template holds the folder and an id built from the service number, and is set
            // before EXPAND runs.
            accessor(true).invoke(null, template.build());
            String file = "Audio" + number + "_playlist.json";
            // EXPAND with all four array ids and SAVE_AFTER_EXPANDING must broadcast expanded,
            // then saved, in that order.
            assertEquals(number, "PLAYLIST_EXPANDED,PLAYLIST_SAVED", send(intent("EXPAND", file)
                .putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
            // Kept before clearing, so LOAD has to build a new Playlist rather than return this
            // one.
            Playlist expanded = (Playlist) accessor(false).invoke(null);
            accessor(true).invoke(null, (Object) null);

            // 86400000 ms is 24 hours, far longer than the file written moments ago has existed.
            assertEquals(number, "PLAYLIST_LOADED", send(intent("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)));
            Playlist loaded = (Playlist) accessor(false).invoke(null);
            // A distinct object with matching items in the same order.
            assertTrue(number, loaded != expanded && loaded.matches(expanded) && loaded.hasSameOrder(expanded));
            assertEquals(number, folder, loaded.folder);
            assertEquals(number, "Remote tone", loaded.getItem(2).title);
            // Item 0 is an asset, item 2 is cacheable and item 3 is a live stream, as in the
            // screens' arrays.
            assertTrue(number, loaded.getItem(0).isAsset() && loaded.getItem(2).isCacheable() && loaded.getItem(3).type.isLiveStream());
            // Destroyed before the next service, whose start() builds a new controller.
            controller.destroy();
        }
    }

    /**
     * Per service, a fixed series of failures; each send() checks only the broadcasts of its own
     * intent.
     */
    @Test
    public void everyServiceReportsAMissingNameOrFileAStaleOrBrokenCopyAndACancel() throws Exception
    {
        for (String number : SERVICES)
        {
            start(number);
            String file = "Audio" + number + "_playlist.json";
            // LOAD with no filename at all reports ERROR_LOADING as an error, not as not-loaded.
            assertEquals(number, "ERROR:ERROR_LOADING", send(intent("LOAD", null)));
            assertEquals(number, "PLAYLIST_NOT_LOADED:NOT_FOUND", send(intent("LOAD", "missing.json")));
            // A file whose timestamp is 1 is reported STALE even though this LOAD carries no
            // MAX_AGE_MILLISECS extra.
            write(file, "{\"timestamp\":1}");
            assertEquals(number, "PLAYLIST_NOT_LOADED:STALE", send(intent("LOAD", file)));
            // Truncated JSON makes the file unreadable rather than missing.
            write(file, "{");
            assertEquals(number, "PLAYLIST_NOT_LOADED:ERROR_LOADING", send(intent("LOAD", file)));
            // EXPAND without any array extras fails with ERROR_EXPANDING.
            assertEquals(number, "ERROR:ERROR_EXPANDING", send(intent("EXPAND", file)));
            // The broadcasts of the cancel itself are not checked.
            send(intent("CANCEL", null));
            // After CANCEL, the next LOAD reports CANCELLED_LOADING as an error.
            assertEquals(number, "ERROR:CANCELLED_LOADING", send(intent("LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
            controller.destroy();
        }
    }

    /**
     * Replaces the named file in the app's private files directory with the given UTF-8 text.
     */
    private void write(String file, String text) throws Exception
    {
        try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Uses Playlist directly with the four tracks of screen 25657; index 3 is the last one.
     */
    @Test
    public void playlistMovesAlongItsPlayOrderByRepeatMode()
    {
        // isExpandable is checked on the same types and files arrays that addTracks uses below.
        assertTrue(Playlist.isExpandable(app, R.array.Audio25657_track_types, R.array.Audio25657_track_files));
        Playlist playlist = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio25657_track_files,
            R.array.Audio25657_track_titles, R.array.Audio25657_track_descriptions, R.array.Audio25657_track_types).build();
        playlist.setCurrentIndex(3);
        // At the last track, with the default repeat mode, a completed track does not advance.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        // A manual next from the last track wraps around to index 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL) && playlist.isCurrentIndex(0));
        // previous from index 0 wraps back to the last index, 3.
        assertTrue(playlist.previous() && playlist.isCurrentIndex(3));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the same track when it completes.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED) && playlist.isCurrentIndex(3));

        // A shuffled order starts at the current track and plays each track once per round.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // Shuffle starts from current index 3.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // Four completions over four tracks make one full round.
        for (int i = 0; i < 4; i++)
        {
            played.add(playlist.getCurrentIndex());
            assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        }
        // Four distinct indexes were played and the round ends back on index 3, where it started.
        assertTrue(played.size() == 4 && playlist.isCurrentIndex(3));

        // Screens keep an item across restarts as a parcel.
        Parcel parcel = Parcel.obtain();
        // Item 3 is the live stream, so the copy must keep its stream type.
        playlist.getItem(3).writeToParcel(parcel, 0);
        // Rewinds so the read starts at the first byte written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // The copy must also differ from AudioItem.empty(), so an empty read would fail.
        assertTrue(copy.matches(playlist.getItem(3)) && copy.type.isLiveStream() && !AudioItem.areSame(copy, AudioItem.empty()));
    }
}
