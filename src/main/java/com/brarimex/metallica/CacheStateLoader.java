/*
 * Declares what a bound client can do with the cache, each call keyed by an item's URL: set
 * status, progress and availability, ask for a download or deletion, and look entries up.
 */
package com.brarimex.metallica;

import com.brarimex.metallica.CacheItem.CacheState;

/**
 * What the audio cache offers a bound client.
 */
public interface CacheStateLoader {
    interface Listener {
        /**
         * AudioCacheMap calls this from setStatus, only for a new entry or a changed status.
         */
        void onStatusChanged(String file, CacheState status);
    }

    void setItemStatus(String key, CacheState status);

    void setItemProgress(String key, int progress);

    void setFileAvailable(String key, boolean available);

    boolean enqueueDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getItem(String file);

    boolean hasEntry(String file);

    boolean containsItem(String file);

    String getItemPath(String file);
}
