/*
 * A single method receives the result of SongInfo.read.
 */
package com.brarimex.metallica;

/**
 * Gets the SongInfo read from a file, on the main thread; null where the file has none.
 */
public interface SongInfoCallback {
    void onInfo(SongInfo songInfo);
}
