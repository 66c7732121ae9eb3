/*
 * Holds a station's listener counts, bitrate and current song title as an immutable record, with
 * one shared instance standing for no status.
 */
package com.pritafen.animemusicpiano;

/**
 * A station's status as its SHOUTcast /7.html page gives it.
 */
final class TrackInfo {

    /**
     * All counts zero and an empty title; built once, so every call to empty() returns this same
     * object.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Read through getSongTitle; the counts are package fields read directly.
     */
    private final String songTitle;

    TrackInfo(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no status" record; compare with ==. */
    static TrackInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
