/*
 * Describes one playlist track by address, display text and PlayerType. The type decides how
 * AudioService opens the track and whether its address is shared. Two items count as the same
 * track when both uri and type match. It passes between components as a Parcelable.
 */
package com.pritafen.animemusicpiano;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {
    /**
     * Its uri is null, so matches() is false for it against any item, while areSame still finds it
     * equal to itself by identity.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", PlayerType.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public PlayerType type;

    public AudioItem(String uri, String title, String description, PlayerType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Must read in the exact order writeToParcel writes: uri, title, description, album, artist,
     * year, then the type's enum name.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        type = PlayerType.valueOf(in.readString());
    }

    /** The shared "no item"; it matches no row. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two nulls are the same and a null and an item are not; otherwise identity or matches()
     * decides.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a == b || a.matches(b);
    }

    /** Streams and remote files get their address appended to the share text; assets do not. */
    public boolean isUriShareable() {
        return type != PlayerType.ASSET;
    }

    /** A remote file that may be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == PlayerType.FILE;
    }

    public boolean isAsset() {
        return type == PlayerType.ASSET;
    }

    public boolean matches(AudioItem other) {
        // Example: two items with uri a.mp3 but types FILE and ASSET do not match.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
