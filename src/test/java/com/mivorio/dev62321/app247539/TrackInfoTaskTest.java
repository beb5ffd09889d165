/*
 * Checks three track-info tasks under Robolectric. MetadataTask reads a stream server's listener
 * status page. StreamMetadataTask and AssetInfoTask read the tags of a remote file or an asset
 * through MediaMetadataRetriever, whose Robolectric shadow answers from metadata the tests
 * register for each data source. The test class is the callback for all three and appends each
 * argument to calls, so a test checks both what was reported and in what order. run waits for a
 * task's background work, checks that nothing has been reported yet, and only then idles the main
 * looper to deliver the result.
 */
package com.mivorio.dev62321.app247539;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest implements MetadataTask.Callback, TrackInfoCallback
{
    /**
     * Stream address on the local test server; the tests serve its status page at /7.html on the
     * same server.
     */
    private static final String STREAM = LocalHttpServer.url("/live.mp3");

    /**
     * Callback arguments in arrival order: TrackInfo2 or TrackInfo objects, null, or "url code"
     * strings from onError.
     */
    private final List<Object> calls = new ArrayList<>();

    @Override
    public void onResult(TrackInfo2 info)
    {
        calls.add(info);
    }

    @Override
    public void onError(String url, int code)
    {
        // Joined as "url code", e.g. STREAM + " -1", so one equality check covers both values.
        calls.add(url + " " + code);
    }

    @Override
    public void onTrackInfo(TrackInfo info)
    {
        calls.add(info);
    }

    /** Runs the task and hands its result to the main looper, as the screens see it. */
    @SafeVarargs
    private final <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception
    {
        int before = calls.size();
        task.execute(params);
        // Waits at most 20 seconds for the background work; a timeout throws and fails the test.
        task.get(20, TimeUnit.SECONDS);
        // No callback may have run yet: results reach the callbacks only through the main looper,
        // which is idled next.
        assertEquals(before, calls.size());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() throws Exception
    {
        try (LocalHttpServer server = new LocalHttpServer())
        {
            // The asserted fields map 3 to currentListeners, 1 to status, 9 to peakListeners, 100
            // to maxListeners, 2 to uniqueListeners and 128 to bitrate. The rest, "Band - Song,
            // live", must come back whole as the title, comma included.
            server.serve("/7.html", "text/html", ("<html><body>3,1,9,100,2,128,Band - Song, live"
                + "</body></html>").getBytes(StandardCharsets.UTF_8));
            run(new MetadataTask(this), STREAM);
        }
        TrackInfo2 info = (TrackInfo2) calls.get(0);
        assertEquals("3 1 9 100 2 128 Band - Song, live", info.currentListeners + " " + info.status
            + " " + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " "
            + info.bitrate + " " + info.getSongTitle());
    }

    @Test
    public void badPageOrNoServerReportsTheUrlThenTheEmptyInfo() throws Exception
    {
        try (LocalHttpServer server = new LocalHttpServer())
        {
            server.serve("/7.html", "text/html", "<html><body>no status</body></html>".getBytes());
            // A page without the status list yields onError with -1 and then the empty info.
            run(new MetadataTask(this), STREAM);
        }
        // Runs after the server is closed, so nothing answers; this yields -3 and then the empty
        // info.
        run(new MetadataTask(this), STREAM);
        assertEquals(4, calls.size());
        assertEquals(STREAM + " -1", calls.get(0));
        // assertSame: both failures hand over the one shared empty instance, not copies.
        assertSame(TrackInfo2.empty(), calls.get(1));
        assertEquals(STREAM + " -3", calls.get(2));
        assertSame(TrackInfo2.empty(), calls.get(3));
    }

    @Test
    public void readsTheTagsOfARemoteFileOrNullWhenItCannot() throws Exception
    {
        String url = LocalHttpServer.url("/song.mp3");
        // The shadow keys metadata by data source, so this must match the URL and the empty header
        // map the task opens.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new StreamMetadataTask(this), url);
        TrackInfo info = (TrackInfo) calls.get(0);
        // No album was registered, yet the middle field is empty. A null would print as "null"
        // here, so the task must give an empty string.
        assertEquals("Band||1999", info.artist + "|" + info.album + "|" + info.year);

        String missing = LocalHttpServer.url("/missing.mp3");
        // The retriever throws for this data source, and the task must then report null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing,
            new HashMap<String, String>()), new IllegalArgumentException());
        calls.clear();
        run(new StreamMetadataTask(this), missing);
        assertNull(calls.get(0));
    }

    @Test
    public void readsTheTagsOfAnAsset() throws Exception
    {
        File file = File.createTempFile("tone", ".wav");
        file.deleteOnExit();
        AssetFileDescriptor asset = new AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
            asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        run(new AssetInfoTask(this), asset);
        assertEquals("Tones", ((TrackInfo) calls.get(0)).album);
    }

    @Test
    public void reportsNothingOnceCancelled()
    {
        // The background work runs synchronously inside execute, so the task has finished before
        // cancel. Cancelling must still stop the result queued for the main looper from reaching
        // any callback.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MetadataTask task = new MetadataTask(this);
        task.execute(STREAM);
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, calls.size());
    }
}
