/*
 * Runs each load on the IntentService worker thread: the file is read with AudioCacheMap.readFile,
 * the map goes to AudioCacheService.registerCache, and the outcome is sent as a local broadcast
 * whose action ends in the result word. FILENAME and MERGE_AND_DELETE are sent back so a receiver
 * can tell which load finished.
 */
package com.brarimex.metallica;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers what it read under that name and broadcasts LOADED;
 * FILE_NOT_FOUND, ERROR or CANCELLED otherwise. A MERGE_AND_DELETE load of a file already merged
 * (AudioCacheService.isNotFound) is not read again.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.metallica.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.example.metallica.extra.MERGE_AND_DELETE", false);
        String result = "FILE_NOT_FOUND";
        // When the skip applies, no file is opened and result stays FILE_NOT_FOUND.
        if (!mergeAndDelete || !AudioCacheService.isNotFound(this, filename)) {
            try {
                AudioCacheMap cache = AudioCacheMap.readFile(this, filename);
                // Cancellation is only seen after the whole read; a cancelled read registers
                // nothing.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, cache);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // For example a successful read sends "...AudioCacheLoader.broadcast.LOADED" with
        // CATEGORY_DEFAULT.
        Intent broadcast = new Intent("com.example.metallica.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.metallica.extra.FILENAME", filename);
        broadcast.putExtra("com.example.metallica.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
