package com.mivorio.dev62321.app247539;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index from the app's files folder, hands the map to AudioCacheService under the
 * file name, and replies by local broadcast.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.mivorio.dev62321.app247539.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev62321.app247539.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.mivorio.dev62321.app247539.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

        String action;
        try {
            // The map is in place before the reply, which fetches it from AudioCacheService.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            // A missing index is its own outcome, apart from an error, and nothing is logged.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            // This covers any other read failure, including a file that holds another type, which
            // read turns into an IOException.
            action = BROADCAST_ERROR;
        }

        // A reply goes out on every outcome and always carries the file name.
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The merge flag is passed through unchanged and defaults to false. The receiver decides
        // what to do with the loaded map.
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
