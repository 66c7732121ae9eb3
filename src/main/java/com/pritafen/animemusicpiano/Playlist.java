package com.pritafen.animemusicpiano;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index and its shuffle and repeat modes. The activity and the
 * service share one Playlist object.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * AUTOMATIC is the only source.
     */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * TRACK_ENDED lets ONE_TRACK repeat the track. MANUAL always moves on.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final Random random = new Random();

    /** The list key, e.g. "Audio463115/playlist_0". */
    public String id;
    public String name;
    /** The asset folder: the part of the id before its last '/'. */
    public String folder;
    /** Class name of the activity that shows this list. */
    public String ownerName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * shuffle() reorders this list in place. The builder and fromJson hand over lists that nothing
     * else holds.
     */
    private final List<AudioItem> items;
    private int currentIndex;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // For example, "Audio463115/playlist_0" gives "Audio463115". A null id, or one without
        // '/', gives "".
        this.folder = (id != null && id.lastIndexOf('/') >= 0) ? id.substring(0, id.lastIndexOf('/')) : "";
        this.items = items;
        // -1 means there is no current track. An empty list always starts there.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Whether the list holds a remote playlist, so that it has to be expanded by its manager. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // Only positions present in both arrays are checked. A playlist entry with an empty
        // address does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PlayerType.fromTrackType(types[i]) == PlayerType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Lists are loaded whole before they are handed out, so there is nothing to wait for. */
    public static void ensureLoaded() {
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // -1 clears the current track. Any other out-of-range index is ignored, and the current
        // track stays.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** True when the index is this list's current track. */
    public boolean isCurrentIndex(int index) {
        // Always false for -1.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Throws IndexOutOfBoundsException for an invalid index, unlike getCurrentItem().
     */
    public String getUri(int index) {
        return items.get(index).uri;
    }

    /**
     * Compares with matches(), not equals(). With duplicates, the first match wins.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, and a null argument never matches.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (by id), not necessarily the same object. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, so two lists that both have a null id are not the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object. */
    public boolean isSameAs(Object other) {
        return this == other;
    }

    /**
     * Order matters: the same tracks in another order give false.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Reorders the tracks in place; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            // List.indexOf compares with equals(). With no current track, the index stays -1.
            currentIndex = items.indexOf(current);
        }
    }

    public void previous() {
        // At index 0 or -1, previous() wraps to the last track only under ALL_TRACKS. Otherwise it
        // stays put.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Moves to the next track: a random other one in shuffle mode, else the following one. When a
     * track has ended, ONE_TRACK stays on it; past the last track only ALL_TRACKS starts over.
     * Returns false when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            // A MANUAL advance still moves on under ONE_TRACK.
            return isValidIndex(currentIndex);
        }
        int next;
        // Shuffle with more than one track always finds a next track, whatever the repeat mode. A
        // one-track list takes the sequential branch.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // This draws among the size - 1 other positions and then skips the current one, so the
            // current track never repeats. For example, with size 4 and current 2, draws 0, 1, 2
            // map to 0, 1, 3.
            next = random.nextInt(size - 1);
            if (next >= currentIndex) {
                next++;
            }
        } else {
            // From -1 this moves to the first track.
            next = currentIndex + 1;
            if (next >= size) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                next = 0;
            }
        }
        currentIndex = next;
        return true;
    }

    /**
     * Builds a playlist from a screen's four parallel arrays (files, titles, descriptions, track
     * types). addTracks also expands remote playlists, so it runs on a worker thread and can be
     * cancelled.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String ownerName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * pending stays true until addTracks() starts. running is true only while it runs. Both
         * are volatile so another thread can poll them while the worker fills the list.
         */
        private volatile boolean pending = true;
        private volatile boolean running = false;
        private volatile boolean cancelled = false;
        private boolean failed = false;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the resource arrays as they are, without expanding. */
        public PlaylistBuilder withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            // The titles, descriptions and types arrays must be at least as long as files, or this
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], PlayerType.fromTrackType(types[i])));
            }
            return this;
        }

        /** Adds the tracks, replacing each remote playlist by the addresses it lists. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            try {
                // Cancel is checked between entries and between M3U lines. Tracks added before the
                // cancel stay in the builder.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    PlayerType type = PlayerType.fromTrackType(trackTypes[i]);
                    if (type != PlayerType.PLAYLIST) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                        continue;
                    }
                    try {
                        for (String address : readM3u(files[i])) {
                            items.add(listedItem(address, titles[i], descriptions[i]));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // One unreadable playlist makes build() return null, but the loop still
                        // adds the remaining entries.
                        failed = true;
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * An address from a remote playlist: a file name ending (e.g. ".mp3") makes it a remote
         * file, anything else a live stream. Its title is the list's title with that name.
         */
        private static AudioItem listedItem(String address, String title, String description) {
            String name = address.substring(address.lastIndexOf('/') + 1);
            PlayerType type = name.indexOf('.') > 0 ? PlayerType.FILE : PlayerType.STREAM;
            return new AudioItem(address, title + " (" + name + ")", description, type);
        }

        /** M3U: one address a line; '#' lines and blank lines are skipped. */
        private List<String> readM3u(String address) throws IOException {
            List<String> addresses = new ArrayList<String>();
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // 15 s limits on the connect and on each read stop a silent server from holding the
            // worker forever.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                // A cancel ends reading early and returns the addresses read so far.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("#")) {
                        addresses.add(line);
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            return addresses;
        }

        /** Null when a remote playlist could not be read. */
        public Playlist build() {
            // A failed build never yields a partial list. A cancelled one still builds from what
            // it has.
            if (failed) {
                return null;
            }
            // The copy keeps the new playlist separate from the builder, whose list could still
            // grow.
            Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(items));
            playlist.ownerName = ownerName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files folder: a header line holding the saved
     * time, then the body. open() reads only the header, so a stale body is never read.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, SAVING, DONE, CANCELLED }

        /**
         * volatile so a state change made on one thread is seen by a loader running on another.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private String filename;
        private boolean failed = false;

        public PlaylistLoader() {
            this.playlist = null;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the header. Throws FileNotFoundException for a missing file; an unreadable header
         * marks the loader failed.
         */
        public void open(Context context, String filename) throws IOException {
            // A cancelled loader neither reads nor changes filename or state.
            if (isCancelled()) {
                return;
            }
            state = LoadState.LOADING;
            this.filename = filename;
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                String header = reader.readLine();
                // An empty file gives a null header. The resulting NullPointerException is treated
                // like a bad JSON header and marks the loader failed.
                timestamp = new JSONObject(header).getLong("timestamp");
            } catch (JSONException | NullPointerException e) {
                failed = true;
            } finally {
                reader.close();
            }
        }

        /** Reads the body of the file opened before. */
        public Playlist createPlaylist(Context context) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try {
                // Skips the timestamp line written by save().
                reader.readLine();
                StringBuilder body = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line).append('\n');
                }
                return fromJson(new JSONObject(body.toString()));
            } catch (JSONException e) {
                throw new IOException("Bad playlist file " + filename, e);
            } finally {
                reader.close();
                // The state becomes DONE even after a failed read, but a cancel is never
                // overwritten.
                if (!isCancelled()) {
                    state = LoadState.DONE;
                }
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            // MODE_PRIVATE replaces any earlier content of the file.
            Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                // JSONObject.toString() without indentation writes one line, so the header fits
                // exactly on the first line.
                writer.write(new JSONObject().put("timestamp", System.currentTimeMillis()).toString());
                writer.write('\n');
                writer.write(toJson(playlist).toString());
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + filename, e);
            } finally {
                writer.close();
                if (!isCancelled()) {
                    state = LoadState.DONE;
                }
            }
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("year", item.year)
                        .put("type", item.type.name()));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("folder", playlist.folder)
                    .put("ownerName", playlist.ownerName)
                    .put("source", playlist.source != null ? playlist.source.name() : null)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                        PlayerType.valueOf(o.getString("type")));
                item.album = text(o, "album");
                item.artist = text(o, "artist");
                item.year = text(o, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(text(json, "id"), text(json, "name"), items);
            // Unlike the other strings, a missing folder throws JSONException.
            playlist.folder = json.getString("folder");
            playlist.ownerName = text(json, "ownerName");
            playlist.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // A saved index outside the list is ignored, leaving 0, or -1 for an empty list.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }

        private static String text(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }
    }
}
