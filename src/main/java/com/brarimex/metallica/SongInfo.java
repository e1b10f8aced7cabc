/*
 * read() runs the tag lookup on an AsyncTask and passes its result, a SongInfo or null, to the
 * callback from onPostExecute. The file is opened read-only and only its last 128 bytes are read.
 * A short file, a missing TAG marker or an I/O error gives null.
 */
package com.brarimex.metallica;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The artist, album and year of a downloaded file, from its ID3v1 tag.
 */
public class SongInfo {
    final String artist;
    final String album;
    final String year;

    SongInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    // Reads the tag in the background and hands it to the callback on the main thread
    static void read(final String path, final SongInfoCallback callback) {
        new AsyncTask<Void, Void, SongInfo>() {
            @Override
            protected SongInfo doInBackground(Void... nothing) {
                // ID3v1: the last 128 bytes, "TAG", then title, artist and album of 30 bytes
                // each and the year in 4
                try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                    byte[] tag = new byte[128];
                    // A file under 128 bytes can't hold a tag, and the seek would land before its
                    // start.
                    if (file.length() < tag.length) {
                        return null;
                    }
                    file.seek(file.length() - tag.length);
                    file.readFully(tag);
                    if (!"TAG".equals(field(tag, 0, 3))) {
                        return null;
                    }
                    // The offsets follow the layout: 3 + 30 = 33 skips the title, the album starts
                    // at 63 and the year at 93.
                    return new SongInfo(field(tag, 33, 30), field(tag, 63, 30), field(tag, 93, 4));
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(SongInfo songInfo) {
                callback.onInfo(songInfo);
            }
        }.execute();
    }

    private static String field(byte[] tag, int offset, int length) {
        // ISO-8859-1 maps each byte to one char, so a 30-byte field is 30 chars before its NUL
        // padding becomes spaces and is trimmed.
        return new String(tag, offset, length, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
    }
}
