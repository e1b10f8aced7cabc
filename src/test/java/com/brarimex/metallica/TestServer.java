/*
 * Runs an HTTP server on a free loopback port; serve adds a handler per path that records the
 * request's Accept header and answers with fixed status, headers and body. song builds an audio
 * body whose last 128 bytes hold an ID3v1 tag.
 */
package com.brarimex.metallica;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on loopback that serves what a test gives it; any other path is a 404.
 */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    /** The Accept header of the last request, by path. */
    final Map<String, String> accepted = new ConcurrentHashMap<>();

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    // Serves the body at the path, with the headers given as name, value, ...
    String serve(String path, int status, byte[] body, String... headers) {
        server.createContext(path, exchange -> {
            // String.valueOf stores "null" when a request has no Accept header.
            accepted.put(path, String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            // A length of -1 sends no body; 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return url(path);
    }

    // An audio file of some bytes that ends in an ID3v1 tag
    static byte[] song(String artist, String album, String year) {
        byte[] song = new byte[4096];
        // "TAG" plus fields of 30, 30, 30 and 4 bytes makes 127 bytes, copied into the last 128
        // bytes of the 4096, so the final byte stays zero.
        byte[] tag = ("TAG" + pad("Title", 30) + pad(artist, 30) + pad(album, 30) + pad(year, 4)).getBytes();
        System.arraycopy(tag, 0, song, song.length - 128, tag.length);
        return song;
    }

    private static String pad(String text, int length) {
        // Every space becomes a zero byte, including spaces inside the text: "a b" padded to 4 is
        // a, zero, b, zero.
        return String.format("%-" + length + "s", text).replace(' ', '\0');
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
