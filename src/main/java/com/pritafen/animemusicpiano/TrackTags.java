/*
 * Parses audio file tags from a stream read front to back. read checks the first ten bytes for an
 * ID3v2 header, reads the whole tag and scans its frames with readId3v2; if that finds nothing it
 * reads the rest of the stream, keeping only a rolling window of its last 128 bytes with keepLast,
 * and decodes the ID3v1 fields from that window. Empty text is stored as an empty string, never
 * null.
 */
package com.pritafen.animemusicpiano;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The title, artist, album and year tags of an audio file, read from its ID3v2 tag (versions 2.3
 * and 2.4) or else from its ID3v1 tag.
 */
final class TrackTags {

    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackTags(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags from the start of a file; null when it has none. */
    static TrackTags read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] head = new byte[10];
        int count = readFully(in, head);
        // Byte 3 is the major version; a 2.2 header or a file shorter than ten bytes skips
        // straight to the ID3v1 search.
        if (count == 10 && new String(head, 0, 3, LATIN_1).equals("ID3") && (head[3] == 3 || head[3] == 4)) {
            // Bytes 6 to 9 give the tag size without its header; for example 00 00 02 01 gives 2
            // << 7 | 1 = 257 bytes. readFully throws EOFException if the stream ends sooner.
            byte[] tag = new byte[syncsafe(head, 6)];
            in.readFully(tag);
            TrackTags tags = readId3v2(tag, head[3]);
            if (tags != null) {
                return tags;
            }
            // The header was consumed as part of the ID3v2 tag, so it is not fed into the tail
            // window.
            count = 0;
        }
        // An ID3v1 tag is the file's last 128 bytes.
        byte[] last = new byte[128];
        // When there was no ID3v2 tag, the ten header bytes are the file's first bytes and count
        // toward its tail.
        long total = keepLast(last, head, count);
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            total += keepLast(last, buffer, n);
        }
        // Fewer than 128 bytes seen means the window still holds zero fill, not a real tag.
        if (total < 128 || !new String(last, 0, 3, LATIN_1).equals("TAG")) {
            return null;
        }
        // Fixed ID3v1 layout after "TAG": title at 3, artist at 33, album at 63 (30 bytes each),
        // year at 93 (4 bytes); trim drops the padding.
        return new TrackTags(new String(last, 3, 30, LATIN_1).trim(),
                new String(last, 33, 30, LATIN_1).trim(), new String(last, 63, 30, LATIN_1).trim(),
                new String(last, 93, 4, LATIN_1).trim());
    }

    private static TrackTags readId3v2(byte[] tag, int version) {
        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        int i = 0;
        // A zero byte marks padding after the last frame; fewer than ten bytes left cannot hold a
        // frame header.
        while (i + 10 <= tag.length && tag[i] != 0) {
            String id = new String(tag, i, 4, LATIN_1);
            // Version 2.4 frame sizes are syncsafe, 2.3 sizes plain big-endian: bytes 00 00 01 00
            // give 128 in 2.4 but 256 in 2.3.
            int size = version == 4 ? syncsafe(tag, i + 4) : (tag[i + 4] & 0xff) << 24
                    | (tag[i + 5] & 0xff) << 16 | (tag[i + 6] & 0xff) << 8 | (tag[i + 7] & 0xff);
            i += 10;
            // A zero or negative size, or a frame running past the tag, ends the scan while
            // keeping what was already found.
            if (size <= 0 || i + size > tag.length) {
                break;
            }
            if (id.equals("TIT2")) {
                title = readText(tag, i, size);
            } else if (id.equals("TPE1")) {
                artist = readText(tag, i, size);
            } else if (id.equals("TALB")) {
                album = readText(tag, i, size);
            } else if (id.equals("TYER") || id.equals("TDRC")) {
                year = readText(tag, i, size);
                // TDRC can hold a full date such as "2004-05-06"; only "2004" is kept.
                year = year.length() > 4 ? year.substring(0, 4) : year;
            }
            i += size;
        }
        // Null when no known frame gave text, so read falls back to the ID3v1 tag.
        boolean found = title.length() + artist.length() + album.length() + year.length() > 0;
        return found ? new TrackTags(title, artist, album, year) : null;
    }

    /** A text frame: one encoding byte, then the text. */
    private static String readText(byte[] tag, int offset, int size) {
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        // Encoding bytes 0 to 3 index the charsets above; any other value is decoded as Latin-1.
        int encoding = tag[offset] >= 0 && tag[offset] < 4 ? tag[offset] : 0;
        String text = new String(tag, offset + 1, size - 1, Charset.forName(charsets[encoding]));
        // Text stops at the first NUL, which drops a terminator and any further values.
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    /** Four bytes of seven bits each. */
    private static int syncsafe(byte[] bytes, int i) {
        // The high bit of each byte is ignored: 00 00 02 01 gives 2 * 128 + 1 = 257.
        return (bytes[i] & 0x7f) << 21 | (bytes[i + 1] & 0x7f) << 14 | (bytes[i + 2] & 0x7f) << 7
                | (bytes[i + 3] & 0x7f);
    }

    /** Shifts the first n bytes into the end of last; returns n. */
    private static int keepLast(byte[] last, byte[] bytes, int n) {
        int keep = Math.min(n, last.length);
        // The window slides left by keep bytes, then the last keep bytes of the input fill its
        // end; a chunk of 8192 replaces all 128 bytes with input bytes 8064 to 8191.
        System.arraycopy(last, keep, last, 0, last.length - keep);
        System.arraycopy(bytes, n - keep, last, last.length - keep, keep);
        return n;
    }

    private static int readFully(InputStream in, byte[] bytes) throws IOException {
        int offset = 0;
        int n;
        // Stops when the array is full or the stream ends, so the count returned can be short.
        while (offset < bytes.length && (n = in.read(bytes, offset, bytes.length - offset)) > 0) {
            offset += n;
        }
        return offset;
    }
}
