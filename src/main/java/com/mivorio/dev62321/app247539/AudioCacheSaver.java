package com.mivorio.dev62321.app247539;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index that AudioCacheService hands over under a file name to the app's files
 * folder, and replies by local broadcast.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.mivorio.dev62321.app247539.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev62321.app247539.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The notification of a cache service started with ContextCompat.startForegroundService,
     * on AudioCacheService's channel.
     */
    static Notification foregroundNotification(Context context) {
        // The id must name a channel that already exists. This class does not create it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started as a foreground service, so it goes foreground at once.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The map is fetched from the service by file name. When the service holds none, nothing
        // is written.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

        // ERROR stays the answer both when there is no map and when the write fails.
        String action = BROADCAST_ERROR;
        if (cacheMap != null) {
            try {
                cacheMap.write(this, fileName);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
