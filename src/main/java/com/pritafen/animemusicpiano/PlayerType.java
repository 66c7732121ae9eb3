package com.pritafen.animemusicpiano;

/**
 * The kind of a playlist item. The values of the {@code <Screen>_track_types} string arrays are
 * the {@link #trackType} names below, and nothing else.
 */
public enum PlayerType {
    /** A file bundled in the APK assets, under the playlist's folder. */
    ASSET("asset"),
    /** A remote audio file, played by address and may be cached. */
    FILE("file"),
    /** A live stream, played by address. */
    STREAM("stream"),
    /** A remote M3U playlist; expanding the list replaces it by the addresses it lists. */
    PLAYLIST("playlist");

    public final String trackType;

    PlayerType(String trackType) {
        this.trackType = trackType;
    }

    /**
     * Only STREAM counts as live. ASSET, FILE and PLAYLIST do not.
     */
    public boolean isLive() {
        return this == STREAM;
    }

    /** The kind for a {@code _track_types} value; unknown values count as a remote file. */
    public static PlayerType fromTrackType(String trackType) {
        for (PlayerType type : values()) {
            if (type.trackType.equals(trackType)) {
                return type;
            }
        }
        // A null or misspelt value also gives FILE, because equals() fails for both. Such an entry
        // is played as a remote file rather than rejected.
        return FILE;
    }
}
