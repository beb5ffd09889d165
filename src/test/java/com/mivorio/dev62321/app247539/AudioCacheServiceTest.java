/*
 * Tests AudioCacheService against a LocalHttpServer on localhost. Each test starts a download,
 * then runStartedServices() plays the system's part by building and running each service the cache
 * started until none is queued. Outcomes arrive as local broadcasts that the receiver sorts into
 * downloaded and errors, and the first test also reads back the cached file and the saved index.
 * setUp registers the receiver and creates the service before each test, and tearDown destroys it
 * and unregisters.
 */
package com.mivorio.dev62321.app247539;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The download cache: a remote file fetched through AudioCacheService into the cache and its index. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> downloaded = new ArrayList<>();
    private final List<Intent> errors = new ArrayList<>();
    /**
     * Any broadcast that is not BROADCAST_DOWNLOADED counts as an error; the filter lets through
     * only the two cache actions.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            (AudioCacheService.BROADCAST_DOWNLOADED.equals(intent.getAction()) ? downloaded : errors).add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        // An intent matches only if the filter lists each of its categories, so this is needed for
        // broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created, not started, so each test drives the service itself, through its methods
        // or through startCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Runs the services the cache starts, as the system would, until none is left. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // Robolectric only records startService calls; recorded intents are popped in order, so a
        // service started while another runs is picked up on a later pass of this loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            // Polls up to 500 times at 10 ms, about 5 s, until the service stops itself; on
            // timeout it goes on anyway.
            for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
                Thread.sleep(10);
            }
            // Runs what was posted to the main looper, such as the local broadcasts, before the
            // service is destroyed.
            shadowOf(Looper.getMainLooper()).idle();
            service.destroy();
        }
    }

    @Test
    public void downloadLandsInCacheAndIndex() throws Exception {
        // 5000 zero bytes with a 7 at the end, so a file that is cut short or left empty fails the
        // byte comparison.
        byte[] audio = new byte[5000];
        audio[4999] = 7;
        String url = LocalHttpServer.url("/tone.mp3");
        // The server closes before the asserts, so the whole transfer has to finish inside
        // runStartedServices.
        try (LocalHttpServer server = new LocalHttpServer().serve("/tone.mp3", "audio/mpeg", audio)) {
            AudioCacheService cache = controller.get();
            // Names the index file; the same name is read back below through AudioCacheMap.read.
            cache.selectCache("audio_cache.dat");
            assertTrue(cache.startDownload(url, false, false, null));
            runStartedServices();
        }

        assertEquals(1, downloaded.size());
        String path = downloaded.get(0).getStringExtra("com.mivorio.dev62321.app247539.extra.TO_PATH");
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        // The index is keyed by the source URL and has to record the same path that the broadcast
        // reported.
        CacheItem saved = AudioCacheMap.read(app, "audio_cache.dat").getItem(url);
        assertTrue(saved.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.state);
        assertEquals(path, saved.fileName);
    }

    @Test
    public void refusedOrMissingReplyIsAnError() throws Exception {
        // Only /page.html is served, so /missing.mp3 gets a 404 from the server.
        try (LocalHttpServer server = new LocalHttpServer().serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes())) {
            for (String name : new String[] {"/page.html", "/missing.mp3"}) {
                String url = LocalHttpServer.url(name);
                // Starts the same download by intent instead of by method call, with the URL in
                // EXTRA_FROM_URI.
                controller.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                        .putExtra(AudioCacheService.EXTRA_FROM_URI, url)).startCommand(0, 1);
                runStartedServices();
                assertEquals(CacheItem.CacheState.ERROR, controller.get().getCacheItem(url).state);
            }
        }

        assertEquals(0, downloaded.size());
        assertEquals(2, errors.size());
        // Errors arrive in request order: the HTML reply's content type shows up in the first FILE
        // extra and the 404 status in the second.
        assertTrue(errors.get(0).getStringExtra("com.mivorio.dev62321.app247539.extra.FILE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra("com.mivorio.dev62321.app247539.extra.FILE").contains("404"));
    }
}
