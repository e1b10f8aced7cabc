/*
 * Applies a finished download to a cache file as a foreground IntentService. It uses the map
 * AudioCacheService.getCache returns when there is one, else reads the file or starts empty, then
 * changes the entry for KEY through AudioCacheMap and writes the whole map back. The outcome is
 * broadcast with every extra of the request.
 */
package com.brarimex.metallica;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brarimex.metallica.CacheItem.CacheState;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered cache, else what the file holds), in the foreground, writes the file back and
 * broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_worker_notification, AudioCacheSaver.workerNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.example.metallica.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.metallica.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.metallica.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // With nothing registered and no file yet, an empty map is used, so the file
                // written holds only this one entry.
                cache = getFileStreamPath(filename).exists()
                        ? AudioCacheMap.readFile(this, filename) : new AudioCacheMap(null);
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Order matters: replace sets fileAvailable to false and may delete the entry's
                // previous file, so setFileAvailable(true) must follow it; setStatus then tells
                // the map's listener if the status changed.
                cache.replace(key, intent.getStringExtra("com.example.metallica.extra.PATH"));
                cache.setFileAvailable(key, true);
                cache.setStatus(key, CacheState.DOWNLOADED);
                cache.writeFile(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.example.metallica.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH and the file name travel with the result, so a receiver can tell which entry
        // it concerns.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
