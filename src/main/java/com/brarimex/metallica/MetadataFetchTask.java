/*
 * doInBackground opens at most MAX_HOPS connections in turn, each with redirects off. At each one
 * it either moves on or stops. It moves on for a 3xx Location or for the first entry of a
 * playlist, resolved against the current address. It stops with readStats on any other 200, or
 * with null on another code. Each move stores the new address in redirectedUrl, and the kind of
 * the last move sets duration: -3 for a redirect, the playlist's own value otherwise. Both fields
 * are written on the background thread and read in onPostExecute, which calls onRedirect before
 * onStats. Any IOException or RuntimeException, a bad number in a playlist included, ends with
 * null stats.
 */
package com.brarimex.metallica;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Follows an item's address, through a playlist file (.m3u, .pls) or an HTTP redirect, to the
 * stream, then reads the stream's ICY headers and, where icy-metaint is given, its StreamTitle.
 * The callback gets, on the main thread, the address it was led to, with the duration that the
 * playlist gives (-1 for a live stream) or -3 for a redirect, and the stats, null on a failure.
 */
public class MetadataFetchTask extends AsyncTask<String, Void, StreamStats> {
    public interface Callback {
        void onStats(StreamStats streamStats);

        void onRedirect(String redirectedUrl, int duration);
    }

    /**
     * Counts connections, not moves: hops 0 to 4. A fifth address that still redirects ends the
     * loop with null stats, though onRedirect still fires.
     */
    private static final int MAX_HOPS = 5;
    /**
     * The lazy group stops at the first "';", so StreamTitle='Now playing'; gives Now playing.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    private final Callback callback;
    private String redirectedUrl;
    private int duration;

    public MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamStats doInBackground(String... urls) {
        try {
            URL address = new URL(urls[0]);
            for (int hop = 0; hop < MAX_HOPS; hop++) {
                HttpURLConnection connection = (HttpURLConnection) address.openConnection();
                // Redirects are taken by hand so that each Location counts toward MAX_HOPS and
                // lands in redirectedUrl.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Icy-MetaData", "1");
                try {
                    int code = connection.getResponseCode();
                    String location = connection.getHeaderField("Location");
                    // String.valueOf turns a missing Content-Type into the text null, so the
                    // contains checks below never meet a null reference.
                    String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT);
                    String path = address.getPath().toLowerCase(Locale.ROOT);
                    if (code / 100 == 3 && location != null) {
                        address = new URL(address, location);
                        duration = -3;
                    } else if (code != HttpURLConnection.HTTP_OK) {
                        return null;
                    } else if (path.endsWith(".m3u") || path.endsWith(".pls")
                            || type.contains("mpegurl") || type.contains("scpls")) {
                        // A playlist is known by its path suffix or its content type, and a
                        // relative entry resolves against the playlist's own address.
                        address = new URL(address, readPlaylist(connection));
                    } else {
                        return readStats(connection);
                    }
                } finally {
                    // This also runs after readStats has produced its result, so the metadata is
                    // read before the connection closes.
                    connection.disconnect();
                }
                // Where a redirect or a playlist led
                redirectedUrl = address.toString();
            }
        } catch (IOException | RuntimeException e) {
            // A bad address, playlist or stream: no stats
        }
        return null;
    }

    // The playlist's first entry; its duration is kept for onRedirect
    private String readPlaylist(HttpURLConnection connection) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        String entry = null;
        // The value kept when the playlist gives no #EXTINF or Length1, meaning a live stream.
        duration = -1;
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            // A .pls line is Key=value; an .m3u line is a comment or an address
            String key = line.matches("[A-Za-z]+\\d*=.*")
                    ? line.substring(0, line.indexOf('=')).toLowerCase(Locale.ROOT) : "";
            String value = line.substring(line.indexOf('=') + 1).trim();
            // Only an #EXTINF before the first entry counts. #EXTINF:-1,Radio leaves -1,Radio
            // after the 8-character prefix and parses -1.
            if (entry == null && line.toUpperCase(Locale.ROOT).startsWith("#EXTINF:")) {
                duration = Integer.parseInt(line.substring(8).split(",")[0].trim());
            } else if (key.equals("length1")) {
                duration = Integer.parseInt(value);
            } else if (key.equals("file1")) {
                // File1 has no entry == null check, so it replaces an address taken from an
                // earlier bare line.
                entry = value;
            } else if (entry == null && key.isEmpty() && line.length() > 0
                    && !line.startsWith("#") && !line.startsWith("[")) {
                entry = line;
            }
        }
        if (entry == null) {
            throw new IOException("No entry in the playlist");
        }
        return entry;
    }

    private StreamStats readStats(HttpURLConnection connection) throws IOException {
        StreamStats stats = new StreamStats();
        stats.name = connection.getHeaderField("icy-name");
        stats.genre = connection.getHeaderField("icy-genre");
        stats.bitrate = connection.getHeaderField("icy-br");
        stats.description = connection.getHeaderField("icy-description");
        int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
        if (metaint > 0) {
            // After each metaint bytes of audio: a length byte, in 16s, and that much metadata
            DataInputStream in = new DataInputStream(connection.getInputStream());
            in.readFully(new byte[metaint]);
            // The length byte is unsigned, 0 to 255, so the block is 0 to 4080 bytes; e.g. 2 gives
            // 32 bytes, and 0 gives no title.
            byte[] metadata = new byte[in.readUnsignedByte() * 16];
            in.readFully(metadata);
            Matcher matcher = STREAM_TITLE.matcher(new String(metadata, StandardCharsets.UTF_8));
            if (matcher.find()) {
                stats.title = matcher.group(1);
            }
        }
        return stats;
    }

    @Override
    protected void onPostExecute(StreamStats streamStats) {
        // This is null only when no hop moved, so a direct stream reports just its stats.
        if (redirectedUrl != null) {
            callback.onRedirect(redirectedUrl, duration);
        }
        callback.onStats(streamStats);
    }
}
