/*
 * Runs as a foreground IntentService: onCreate posts the workers' shared notification, each
 * request looks up the map AudioCacheService.getCache returns for its FILENAME and writes it with
 * AudioCacheMap.writeFile, and the result goes out as a local broadcast. onDestroy sets cancelled,
 * which a queued request checks before it writes.
 */
package com.brarimex.metallica;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that app-private file, in the foreground, and
 * broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The notification of the cache's workers while they run in the foreground
    static Notification workerNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground from creation, so the notification stays while the queue of requests is
        // worked through.
        startForeground(R.id.audio_cache_worker_notification, workerNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.metallica.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR when nothing is registered under FILENAME or the write fails.
        String result = "ERROR";
        // Cancellation is checked only before the write starts, never during it.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.writeFile(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.metallica.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.metallica.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
