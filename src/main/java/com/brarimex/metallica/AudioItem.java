/*
 * Holds a playlist entry's four strings, set once by the constructor and never changed.
 */
package com.brarimex.metallica;

/**
 * One entry of a playlist: its address, what to show for it, and its track type
 * ("stream" or "file").
 */
public class AudioItem {
    final String url;
    final String title;
    final String description;
    /**
     * Audio171054.trackInfo compares this with "stream" to pick the metadata fetch; any other
     * value takes the cached or item-only path.
     */
    final String trackType;

    AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
