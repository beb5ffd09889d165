/*
 * Drives SetRingtoneService under Robolectric with an intent that carries an AudioItem, the asset
 * folder and a sound type number. It then checks what the service leaves behind: the outcome
 * broadcasts, the bytes written to the media store, the flag column of the inserted row and the
 * system sound setting. A receiver is registered before each test for the RINGTONE_SET and ERROR
 * actions and unregistered after it. It collects each outcome with the shared prefix cut off.
 * Every request goes through run, which handles the intent synchronously and then idles the main
 * looper, because the broadcasts reach the receiver only from there.
 */
package com.mivorio.dev62321.app247539;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** Setting a track as ringtone, notification or alarm sound through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extra keys and its broadcast actions, so the same constant
     * builds both.
     */
    private static final String P = "com.mivorio.dev62321.app247539.SetRingtoneService.";
    /**
     * Asset folder sent with each request; the first test also reads tone_low.wav from it directly
     * to get the expected bytes.
     */
    private static final String FOLDER = "Audio25657/playlist_247539_62321_25657";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowContentResolver resolver = shadowOf(app.getContentResolver());
    private final List<String> outcomes = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the action's suffix, e.g. P + "ERROR" is recorded as "ERROR", so a whole
            // run can be compared as one list string.
            outcomes.add(intent.getAction().substring(P.length()));
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // IntentFilter.match fails when the intent carries a category the filter lacks, so listing
        // the default category lets a broadcast with that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Ends delivery into this test's list once the test is over.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Each call sends one request with the same folder; only the item (which may be null) and the
     * sound type vary.
     */
    private void run(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", FOLDER)
                .putExtra(P + "RINGTONE_TYPE", type);
        // The intent is handled on the test thread, so the service's work is done when this
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // The outcome broadcast is posted to the main looper; without idling it, outcomes would
        // still be empty at the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsEachSoundTypeFromAnAsset() throws Exception {
        ByteArrayOutputStream tone = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open(FOLDER + "/tone_low.wav")) {
            in.transferTo(tone);
        }
        // Sound types are paired by index with the flag columns and settings: 1 with IS_RINGTONE
        // and RINGTONE, 2 with IS_NOTIFICATION and NOTIFICATION_SOUND, 4 with IS_ALARM and
        // ALARM_ALERT.
        int[] types = {1, 2, 4};
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        for (int i = 0; i < 3; i++) {
            // Robolectric's resolver numbers the inserts from 1.
            String uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/" + (i + 1);
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            // Registered before the run, so the bytes the service writes to the newly inserted row
            // (…/1 on the first pass, …/3 on the last) are captured in copy.
            resolver.registerOutputStream(android.net.Uri.parse(uri), copy);

            run(new AudioItem("tone_low.wav", "Low tone", null, AudioItem.TrackType.ASSET), types[i]);

            // The written bytes must equal the asset's bytes exactly.
            assertArrayEquals(tone.toByteArray(), copy.toByteArray());
            // Insert statements accumulate over the loop, so entry i belongs to this pass.
            ContentValues values = resolver.getInsertStatements().get(i).getContentValues();
            assertTrue(values.getAsBoolean(columns[i]));
            assertEquals(uri, Settings.System.getString(app.getContentResolver(), settings[i]));
        }
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", outcomes.toString());
    }

    @Test
    public void refusesLiveStreamsAndMissingTracks() {
        // Three refusals: a LIVE track, no item at all, and an asset that does not exist. Each
        // must send ERROR, and none may insert a media row.
        run(new AudioItem("http://localhost:18089/live", "Live", null, AudioItem.TrackType.LIVE), 1);
        run(null, 2);
        run(new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET), 4);
        assertEquals("[ERROR, ERROR, ERROR]", outcomes.toString());
        assertTrue(resolver.getInsertStatements().isEmpty());
    }
}
