/*
 * Holds the playlist last passed to either callback, the newer replacing the older whichever way
 * it came.
 */
package com.brarimex.metallica;

/**
 * Told by the playlist manager of each playlist it loads or expands; it keeps the last one.
 */
public final class AudioService {
    /**
     * volatile, so a playlist set on one thread is seen by readers on another.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
