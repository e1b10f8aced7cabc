/*
 * Both builders end in the private constructor: PlaylistLoader through the package constructor
 * after load(), PlaylistExpander through build() after expand(). The Playlist keeps the builder's
 * items list itself, not a copy, so later additions to that list show in it. write and load share
 * one layout and must change together: a long timestamp, five UTF strings, an int version, an int
 * count, then four UTF strings per item. In both builders a cancel during the per-item loop stops
 * it and is never replaced by a finished or failed state.
 */
package com.brarimex.metallica;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: what it is and its items. PlaylistLoader reads and writes it in an app-private file;
 * PlaylistExpander builds it from the items given as arrays.
 */
public class Playlist {
    final String id;
    final String title;
    final String description;
    final String author;
    final String category;
    final int version;
    final List<AudioItem> items;

    Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.title, loader.description, loader.author, loader.category,
                loader.version, loader.items);
    }

    private Playlist(String id, String title, String description, String author, String category,
                     int version, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.author = author;
        this.category = category;
        this.version = version;
        this.items = items;
    }

    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was written, in wall-clock millis. */
        long timestamp;
        String id = "";
        String title = "";
        String description = "";
        String author = "";
        String category = "";
        int version;
        final List<AudioItem> items = new ArrayList<AudioItem>();

        PlaylistLoader() {
        }

        /**
         * Copies the fields and adds the items into the loader's own list, so writing never
         * touches the Playlist's list.
         */
        PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            description = playlist.description;
            author = playlist.author;
            category = playlist.category;
            version = playlist.version;
            items.addAll(playlist.items);
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        void write(DataOutputStream out) throws IOException {
            // Stamps the time of writing, not any loaded timestamp, so a loader that is read and
            // written again gets a new time.
            out.writeLong(System.currentTimeMillis());
            writeString(out, id);
            writeString(out, title);
            writeString(out, description);
            writeString(out, author);
            writeString(out, category);
            out.writeInt(version);
            // The count comes before the items so that load knows how many records follow.
            out.writeInt(items.size());
            for (AudioItem item : items) {
                // Four strings per item, in the order load passes them to AudioItem. writeString
                // stores a null as an empty string, so a null comes back as an empty string.
                writeString(out, item.url);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.trackType);
            }
        }

        /**
         * Reads the playlist that write() left in the app-private file. A missing file throws
         * FileNotFoundException, one it can't read IOException; a cancel stops the reading.
         */
        void load(Context context, String filename) throws IOException {
            // A cancel before the start leaves the state CANCELLED and reads nothing.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                timestamp = in.readLong();
                id = in.readUTF();
                title = in.readUTF();
                description = in.readUTF();
                author = in.readUTF();
                category = in.readUTF();
                version = in.readInt();
                int count = in.readInt();
                // A cancel part-way keeps the items already read, and the stream closes without
                // reading the rest.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    // Java evaluates arguments left to right, so the four reads match write's url,
                    // title, description, trackType order. load appends to items without clearing
                    // them.
                    items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (IOException e) {
                // A truncated file ends in EOFException, an IOException, so it lands here. The
                // state stays CANCELLED if a cancel came first.
                if (!isCancelled()) {
                    state = LoaderState.FAILED;
                }
                throw e;
            }
            if (!isCancelled()) {
                state = LoaderState.FINISHED;
            }
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeUTF(value == null ? "" : value);
        }
    }

    public static class PlaylistExpander {
        public enum BuildState { PENDING, RUNNING, FINISHED, CANCELLED }

        volatile BuildState state = BuildState.PENDING;
        final String id;
        final String title;
        String description = "";
        String author = "";
        String category = "";
        int version;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one item for each entry of the arrays, which are read by the same index.
         */
        PlaylistExpander expand(String[] fileIds, String[] fileTitles, String[] fileDescriptions,
                                String[] trackTypes) {
            state = BuildState.RUNNING;
            // fileIds sets the count. Any other array shorter than it throws
            // ArrayIndexOutOfBoundsException part-way, after some items are already added.
            for (int i = 0; i < fileIds.length && !isCancelled(); i++) {
                items.add(new AudioItem(fileIds[i], fileTitles[i], fileDescriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = BuildState.FINISHED;
            }
            return this;
        }

        Playlist build() {
            return new Playlist(id, title, description, author, category, version, items);
        }

        void cancel() {
            state = BuildState.CANCELLED;
        }

        boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }
}
