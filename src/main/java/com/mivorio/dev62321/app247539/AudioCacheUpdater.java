package com.mivorio.dev62321.app247539;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index other than AudioCacheService's current one and
 * saves that index. The reply echoes the request's extras, so the service can start autoplay.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev62321.app247539.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev62321.app247539.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev62321.app247539.extra.PATH";

    private static final String BROADCAST_SAVED = "com.mivorio.dev62321.app247539.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev62321.app247539.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started as a foreground service, so it goes foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        String action = BROADCAST_ERROR;
        try {
            // The map in memory, if the service holds one for that file, else the file itself.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing index starts as an empty map, so the first recorded download
                    // creates the file.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // Path and flag are set before the state, so a status listener on an in-memory map
            // sees a complete item when setState fires.
            cacheMap.setPath(key, path);
            cacheMap.setFlag(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The file is written even when the map came from memory, so the record survives the
            // process.
            cacheMap.write(this, fileName);
            action = BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras come first, so the service gets back whatever it sent, with key and
        // path set again on top.
        reply.putExtras(intent.getExtras());
        reply.putExtra(EXTRA_KEY, key);
        reply.putExtra(EXTRA_PATH, path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
