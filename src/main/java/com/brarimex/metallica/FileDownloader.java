/*
 * Runs each request on the IntentService worker thread: it checks the target file, opens an
 * HttpURLConnection with the request's Accept header, turns error codes and refused MIME types
 * into exceptions, then copies the body into the file while sending throttled PROGRESS broadcasts.
 * Every broadcast carries all the request's extras, so a receiver can match it to its download.
 * onDestroy sets cancelled, which the copy loop checks between reads.
 */
package com.brarimex.metallica;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR, each with the request's extras. A refused MIME type, an HTTP error or a
 * failed transfer is an ERROR, and leaves no partial file.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.example.metallica.extra.";
    private static final String BROADCAST = "com.example.metallica.FileDownloader.broadcast.";

    /**
     * Set by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE set to true, an existing file is an ERROR before any DOWNLOADING is
        // sent, and the file is left alone.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && to.exists()) {
            send(broadcast(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "File exists: " + to));
            return;
        }
        send(broadcast(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Codes of 400 and up become IOExceptions and share the catch below; ERROR then
            // carries e.g. "java.io.IOException: HTTP 404 Not Found".
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed and lower-cased: "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg", so the list's entries must be lower case to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type: " + type);
            }
            // -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long progress = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                // Stops at end of stream, when read returns -1, or when cancelled is seen after a
                // buffer has been written; progress counts the bytes written so far.
                for (int count; !cancelled && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // A PROGRESS at most every quarter second
                    if (System.currentTimeMillis() - lastProgressTime >= 250) {
                        // lastProgressTime starts at 0, so the first buffer always sends a
                        // PROGRESS; reads within 250 ms of the last one send none.
                        lastProgressTime = System.currentTimeMillis();
                        sendProgress(intent, progress, total);
                    }
                }
            }
            // The try-with-resources has already closed the file, so the partial file can be
            // deleted.
            if (cancelled) {
                to.delete();
                send(broadcast(intent, "CANCELLED"));
            } else {
                // A last PROGRESS with the full count, since the throttle may have skipped the
                // final reads.
                sendProgress(intent, progress, total);
                send(broadcast(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // The HTTP and MIME checks also end here, before the file is opened; any partial file
            // is deleted and ERROR carries the exception text.
            to.delete();
            send(broadcast(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // A broadcast of the given action that carries the request's extras
    private static Intent broadcast(Intent request, String action) {
        // Adds CATEGORY_DEFAULT and copies every extra of the request onto the broadcast.
        return new Intent(BROADCAST + action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void sendProgress(Intent request, long progress, long total) {
        send(broadcast(request, "PROGRESS")
                .putExtra(EXTRA + "PROGRESS_BYTES", progress).putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
