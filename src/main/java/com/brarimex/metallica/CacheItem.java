/*
 * Holds one cache entry's mutable fields, which AudioCacheMap sets directly and serializes field
 * by field.
 */
package com.brarimex.metallica;

/**
 * One entry of the audio cache: the path of its file, whether the file is there, its status and
 * its download progress.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Starts as "" rather than null, which replace relies on when it checks the old path's length
     * and writeFile when it writes it.
     */
    String path = "";
    boolean fileAvailable;
    CacheState status = CacheState.READY;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
