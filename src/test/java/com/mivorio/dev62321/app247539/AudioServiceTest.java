/*
 * Exercises AudioService and SoundboardService under Robolectric's ShadowMediaPlayer, where each
 * source reports a 1000 ms duration and time moves only when the main looper is idled. bind()
 * builds the service, takes it through its binder and gives it the playlist built from the
 * Audio25657 resource arrays. send() then delivers actions through onStartCommand, as the screens
 * do, and runs what they posted. A local broadcast receiver records each broadcast as a short
 * string so tests can compare event order. Each test calls bind first, because tearDown destroys
 * its controller.
 */
package com.mivorio.dev62321.app247539;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Playback through AudioService as the screens drive it, and SoundboardService on top of it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the app's action and extra names.
     */
    private static final String P = "com.mivorio.dev62321.app247539.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so the STATE_CHANGED broadcast with state
            // Playing is recorded as "STATE_CHANGED:Playing".
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String state = intent.getStringExtra(P + "extra.STATE");
            events.add(action + (state != null ? ":" + state : "")
                    + (intent.hasExtra(P + "extra.SEEK_POSITION") ? ":" + intent.getIntExtra(P + "extra.SEEK_POSITION", 0) : "")
                    + (intent.hasExtra(P + "extra.NOW_PLAYING_TEXT") ? ":" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT") : ""));
        }
    };
    private ServiceController<? extends AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source gets a 1000 ms duration and no preparation delay, which the
        // end-of-track tests rely on when they idle 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Binds the service the way a screen does and hands it the screen's playlist of 25657. */
    private Playlist bind(Class<? extends AudioService> type) {
        // Created but not started; the service is reached through onBind, so the test holds the
        // same instance a screen would.
        controller = Robolectric.buildService(type, new Intent(P + "audio.action.START")).create();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) controller.get().onBind(new Intent(P + "audio.action.START"));
        // Reads the service instance back from the reference the binder holds.
        service = binder.serviceReference.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio25657/playlist_247539_62321_25657";
        expander.id = P + "Audio25657";
        // The four arrays give each track its file, title, description and type; the tests below
        // rely on item 1 being "High tone" and item 2 being a stream.
        Playlist playlist = expander.addTracks(app, R.array.Audio25657_track_files, R.array.Audio25657_track_titles,
                R.array.Audio25657_track_descriptions, R.array.Audio25657_track_types).build();
        service.setPlaylist(playlist);
        // Starts at track 0 with auto start off, so nothing plays until an action is sent.
        service.startIndex = 0;
        service.setAutoStart(false);
        return playlist;
    }

    private void send(String action, int trackIndex) {
        // Explicit intent to the bound service's own class, so a SoundboardService receives it
        // too.
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index means no TRACK_INDEX extra, as used for pause, next, previous and stop.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        // Calls onStartCommand directly rather than startService, so the action runs at once on
        // the bound instance; idle(0) then runs only what is already due.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(long millis) {
        // Moves the main looper's clock forward by millis, which also advances ShadowMediaPlayer
        // playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsAPlaylistAsAScreenDoes() {
        Playlist playlist = bind(AudioService.class);
        assertTrue(service.isStopped());
        // -1 is the position reported while no track is loaded.
        assertEquals(-1, service.getCurrentPosition());

        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("High tone", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Order for a first play: now-playing text, track change, then Preparing before Playing.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED:High tone, TRACK_CHANGED, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]", events.toString());

        idle(300);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Play on the track already loaded resumes from the paused position instead of restarting,
        // even after a further 300 ms.
        int pausedAt = service.getCurrentPosition();
        idle(300);
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(pausedAt, service.getCurrentPosition());

        service.seekTo(600);
        idle(0);
        assertEquals(600, service.getCurrentPosition());
        // The seek is also reported as a POSITION_CHANGED broadcast that carries the new position.
        assertTrue(events.contains("POSITION_CHANGED:600"));

        // Next from track 1 moves to track 2, a stream; previous then comes back to track 1, a
        // local file.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        send(service.getPreviousAction(), -1);
        assertEquals("High tone", service.getCurrentItem().title);
        assertFalse(service.isStreaming());

        events.clear();
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals("No track", service.getNowPlayingText());
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Stopping broadcasts empty now-playing text, while getNowPlayingText returns "No track".
        assertEquals("[NOW_PLAYING_TEXT_CHANGED:, STATE_CHANGED:Stopped]", events.toString());
    }

    @Test
    public void repeatAndShuffleAdvanceAtATracksEnd() {
        Playlist playlist = bind(AudioService.class);
        // Track 3 is the last, so with repeat off its end after 1000 ms stops playback.
        send(service.getPlayAction(), 3);
        idle(1000);
        assertTrue("repeat off ends after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        idle(1000);
        // ONE_TRACK replays track 1 when it ends.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        idle(1000);
        // ALL_TRACKS wraps from the last track, index 3, back to index 0.
        assertEquals(0, playlist.getCurrentIndex());

        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // Each track ends after 1000 ms; four distinct indexes over four tracks means the shuffle
        // visited each once, and ALL_TRACKS keeps playback going afterwards.
        for (int i = 0; i < 4; i++) {
            played.add(playlist.getCurrentIndex());
            idle(1000);
        }
        assertEquals(4, played.size());
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardRestartsASoundThatIsPlaying() {
        bind(SoundboardService.class);
        send(SoundboardService.ACTION_PLAY, 0);
        idle(400);
        // The position has moved by the 400 ms idled; a second play of the same sound rewinds to 0
        // and keeps playing.
        assertTrue(service.getCurrentPosition() >= 400);
        send(SoundboardService.ACTION_PLAY, 0);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());
    }

    @Test
    public void downloadAndPlayWaitsForItsPlaylistAndPlaysTheCachedFile() throws Exception {
        // Built but not created; binding to AudioCacheService returns this instance, so
        // AudioService sees the cache entry set below.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
        Playlist playlist = bind(AudioService.class);
        File file = new File(app.getCacheDir(), "remote.wav");
        Files.write(file.toPath(), new byte[] {1});
        // Registers a one-byte local file for item 2's URI and flags it cached, so playing item 2
        // uses the file and does not stream.
        cache.cacheMap.setPath(playlist.getItemUri(2), file.getPath());
        cache.setItemFlag(playlist.getItemUri(2), true);
        // With no playlist, the PLAY intent must obtain one through its PLAYLIST_LOAD_INTENT.
        service.setPlaylist(null);
        Intent load = new Intent().setClassName(app, P + "Audio25657_PlaylistManager");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.TITLE", "Remote tone")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // The pending intent fired as a service start of the playlist manager, and TITLE stands in
        // as now-playing text while it loads.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> i.getComponent().getClassName().equals(P + "Audio25657_PlaylistManager")));
        assertEquals("Remote tone", service.getNowPlayingText());
        // Delivering the loaded playlist resumes the pending play of index 2.
        AudioService.onPlaylistLoaded(playlist);
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(service.isStreaming());
    }

    @Test
    public void faultsAreReported() {
        Playlist playlist = bind(AudioService.class);

        // A URI with no file behind it makes play fail: the service ends stopped and the last
        // broadcast is an ERROR.
        playlist.getItem(0).uri = "missing.wav";
        events.clear();
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertTrue(events.toString(), events.get(events.size() - 1).startsWith("ERROR"));

        // PAUSE_IF_PLAYING while nothing plays makes the service stop itself.
        service.onStartCommand(new Intent(P + "audio.action.PAUSE_IF_PLAYING"), 0, 1);
        assertTrue("an idle service does not stay up for the ad", shadowOf(service).isStoppedBySelf());
    }
}
