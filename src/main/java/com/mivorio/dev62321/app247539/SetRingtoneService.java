/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the extras, refuses a
 * missing item, a missing uri or a live stream, and turns any IOException or RuntimeException from
 * setSound into the ERROR broadcast. setSound picks the storage directory and the media-store flag
 * column from the ringtone type, then opens the track from the bundled assets or from its URL.
 * From there it either writes through a new media-store entry or writes a file and registers it
 * afterwards. copy closes the output stream it is given, and setSound closes the input itself.
 */
package com.mivorio.dev62321.app247539;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it to shared storage,
 * adds it to the media store and makes it the default sound of that type. Broadcasts
 * RINGTONE_SET or ERROR when done.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev62321.app247539.SetRingtoneService.";

    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // Defaults to 0, which matches none of the three RingtoneManager types, so a missing
            // extra makes setSound return false.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
            try {
                // The order matters: setSound dereferences item.uri, so the null checks must run
                // first, and live streams are refused before any I/O starts.
                set = item != null && item.uri != null && !item.type.isLiveStream() && setSound(item, folder, type);
            }
            catch (IOException | RuntimeException e) {
                set = false;
            }
        }

        // Sent whether or not the sound was set, so each handled intent gets one of the two
        // broadcasts.
        Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String column;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
        else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        else {
            return false;
        }

        // The file name is the uri's last path segment, so "sounds/bell.mp3" gives "bell.mp3". A
        // uri with no slash is used whole, because lastIndexOf returns -1.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // The guess comes from the name's extension and is null when that extension is missing or
        // unknown, and in that case audio/mpeg is stored.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(column, true);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        // Asset paths are taken relative to the folder extra when it is non-empty, so folder
        // "tones" and uri "a.wav" open "tones/a.wav". Otherwise the uri is fetched as a URL.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try {
            // From Android 10 the entry is inserted first with RELATIVE_PATH and the bytes are
            // written through the resolver. Earlier versions write the file into the public
            // directory first, because the inserted DATA column must point at it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (uri == null) {
                    return false;
                }
                copy(in, resolver.openOutputStream(uri));
            }
            else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    return false;
                }
            }
        }
        finally {
            // Closes the input on every path, including the early returns when insert yields null
            // and any exception thrown by copy.
            in.close();
        }

        // Reached only after both the copy and the insert have succeeded, and uri is the new
        // media-store entry.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Closes out even when a read or a write throws, so callers hand it a freshly opened stream
     * and never close it themselves.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }
}
