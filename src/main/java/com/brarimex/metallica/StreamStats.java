/*
 * readStats fills these package-private fields directly; nothing here converts or checks them.
 */
package com.brarimex.metallica;

/**
 * What a stream tells of itself in its ICY headers (icy-name, icy-genre, icy-br,
 * icy-description) and its StreamTitle; null where it tells nothing.
 */
public class StreamStats {
    String name;
    String genre;
    String bitrate;
    String description;
    String title;
}
