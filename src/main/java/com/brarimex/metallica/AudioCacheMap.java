/*
 * Keeps the cache's entries in a ConcurrentHashMap keyed by URL, so the main thread and service
 * worker threads can share one map. Lookups never return null: an unknown or null URL gets a fresh
 * default CacheItem, while setStatus and replace create entries and setProgress and
 * setFileAvailable change only existing ones. replace hands the file of a superseded path to a
 * FileDeleteTask and reports the outcome to the delete listener. readFile and writeFile move the
 * whole map to and from a file in one binary layout.
 */
package com.brarimex.metallica;

import android.content.Context;

import com.brarimex.metallica.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: its entries by URL. It is written to and read from an app-private file by the
 * cache's worker services.
 */
public class AudioCacheMap {
    /**
     * Told, on the main thread, whether the old file that replace queued for deletion was removed.
     */
    public interface Listener {
        void onFileDeleteResult(String sourceUrl, String destinationPath, boolean result);
    }

    /**
     * A shared map with no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Called by setStatus on a new entry or a changed status; null means nobody is told.
     */
    CacheStateLoader.Listener statusListener;
    Listener deleteListener;
    /**
     * ConcurrentHashMap takes no null keys, so entry, setStatus and replace need a non-null URL;
     * hasEntry and getItem check for null instead.
     */
    private final Map<String, CacheItem> entries = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(Listener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // Tells if the URL has an entry, whatever its status
    boolean hasEntry(String url) {
        return url != null && entries.containsKey(url);
    }

    // Tells if the cache holds the URL's file
    boolean contains(String url) {
        // An unknown URL yields a default item, so this is false for it.
        return getItem(url).fileAvailable;
    }

    /**
     * The default item returned for a missing URL is not stored, so changes made to it are lost.
     */
    CacheItem getItem(String url) {
        CacheItem item = url != null ? entries.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    String getPath(String url) {
        return getItem(url).path;
    }

    // Sets the status of the URL's entry, made if new, and tells the status listener of a change
    void setStatus(String url, CacheState status) {
        // A new entry always reports, even when its status equals the default READY.
        boolean isNew = !hasEntry(url);
        CacheItem item = entry(url);
        if (isNew || item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    private CacheItem entry(String url) {
        CacheItem item = entries.get(url);
        if (item == null) {
            item = new CacheItem();
            entries.put(url, item);
        }
        return item;
    }

    void setProgress(String url, int progress) {
        if (hasEntry(url)) {
            entries.get(url).progress = progress;
        }
    }

    void setFileAvailable(String url, boolean available) {
        if (hasEntry(url)) {
            entries.get(url).fileAvailable = available;
        }
    }

    // The folder downloads go to: on Android, java.io.tmpdir is the app's cache folder
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    // A fresh path in the download folder, named after the URL's last segment
    String createPath(String url) {
        // Characters outside letters, digits, dot, underscore and dash become "_": a URL ending in
        // "/my song.mp3" gives "<millis>_my_song.mp3" in the download folder, and one ending in
        // "/" gives just "<millis>_".
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), System.currentTimeMillis() + "_" + name).getPath();
    }

    // Gives the URL's entry a new path; the file of the path it replaces is deleted
    void replace(final String url, String path) {
        CacheItem item = entry(url);
        final String oldPath = item.path;
        item.path = path;
        // The new path's file is not yet known to be there; the caller sets it available when it
        // is.
        item.fileAvailable = false;
        // Only a non-empty, different, existing old path is deleted: a new entry's path is "", so
        // nothing goes, and giving the same path again keeps the file.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onResult(boolean result) {
                    if (deleteListener != null) {
                        deleteListener.onFileDeleteResult(url, oldPath, result);
                    }
                }
            }).execute(oldPath);
        }
    }

    // Adds the other cache's entries, which replace those of the same URL
    void merge(AudioCacheMap other) {
        // The same CacheItem objects are then held by both maps.
        entries.putAll(other.entries);
    }

    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(filename)))) {
            // Layout, as writeFile writes it: an int count, then per entry the URL, the path, a
            // boolean fileAvailable, the status name and an int progress; a file that ends early
            // throws EOFException, an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.fileAvailable = in.readBoolean();
                // valueOf throws IllegalArgumentException for a name that is no CacheState, which
                // the catch below turns into an IOException naming the file.
                item.status = CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                cache.entries.put(url, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not an audio cache file: " + filename, e);
        }
        return cache;
    }

    void writeFile(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // A snapshot, so the count written matches the entries that follow even if the live
            // map changes during the write.
            Map<String, CacheItem> copy = new HashMap<String, CacheItem>(entries);
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.fileAvailable);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }
}
