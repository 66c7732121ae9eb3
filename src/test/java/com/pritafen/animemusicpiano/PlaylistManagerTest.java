/*
 * Tests the per-screen playlist managers, IntentServices whose onHandleIntent is called straight
 * from the test thread. Each manager reports through local broadcasts named with its screen's
 * prefix, which are collected in received. A manager keeps its last status in SharedPreferences
 * and its current playlist in a static slot, set and read through setCurrentPlaylist and
 * getCurrentPlaylist. Most tests use one Radio250124 manager. The last two reach every screen's
 * manager by building class names from the screen name and calling methods by reflection. Saves,
 * loads and the hand-written fixtures all share the app-private file FILE.
 */
package com.pritafen.animemusicpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import stubs.StationServer;

/** Load, stale, missing, unreadable, cancel and expand through the playlist managers, as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are this prefix plus "action." and a name, and broadcasts are this prefix plus
     * "broadcast." and a name.
     */
    private static final String PREFIX = "com.pritafen.animemusicpiano.Radio250124.PlaylistManager.";
    private static final String FILE = "Radio250124_playlist.json";
    private static final String OWNER = "com.pritafen.animemusicpiano.Radio250124";
    /**
     * Extra keys carry no screen name, so the same keys are used with every manager.
     */
    private static final String EXTRA = "com.pritafen.animemusicpiano.PlaylistManager.extra.";
    /**
     * Every screen with a manager; prefix and manager derive each screen's names from these
     * entries.
     */
    private static final String[] SCREENS = {"Audio463115", "Audio464191", "Radio250124", "Radio250125", "Radio250126",
            "Radio250127", "Radio250128", "Radio250129"};

    private Application app;
    private Radio250124_PlaylistManager manager;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildService(Radio250124_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        // One filter covers all five broadcasts of all eight screens, so the per-screen loops hear
        // whichever manager answers.
        for (String screen : SCREENS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix(screen) + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The current playlist is static, so it is cleared to keep one test's list out of the
        // next.
        Radio250124_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void savedListLoadsBackWithItsItemsIndexAndModes() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Radio250124/radio_playlist_2", "Radio");
        builder.ownerName = OWNER;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Parallel arrays of files, titles, descriptions and types, one entry per track; item 1 is
        // the stream.
        Playlist saved = builder.addTracks(new String[] {"a.mp3", "http://localhost/stream"}, new String[] {"A", "Live"},
                new String[] {"", ""}, new String[] {"asset", "stream"}).build();
        // Index 1 is the live item, so the load below checks the saved index and the item type
        // together.
        saved.setCurrentIndex(1);
        Radio250124_PlaylistManager.setCurrentPlaylist(saved);
        // SAVE writes the static current playlist to FILE and sets the stored status to SAVED.
        handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PlaylistStatus.SAVED, Radio250124_PlaylistManager.readStatus(app));

        // Cleared so the list read afterwards can only have come from the file.
        Radio250124_PlaylistManager.setCurrentPlaylist(null);
        // A max age of 86400000 ms is one day; the file was written just before, so it counts as
        // FRESH.
        handle(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(PlaylistStatus.FRESH, Radio250124_PlaylistManager.readStatus(app));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        Playlist loaded = Radio250124_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(saved) && loaded.hasSameTracks(saved));
        assertEquals("Radio250124", loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.getCurrentItem().type.isLive());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(OWNER, loaded.ownerName);
    }

    @Test
    public void staleAndMissingFilesAreNotLoaded() throws Exception {
        // Saved at 1 s after the epoch; the body is never read, so it need not be valid.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":1000}\nnot read".getBytes("UTF-8"));
        }
        // With the same one-day limit, a timestamp of 1000 ms is far older than the clock allows,
        // so the manager answers PLAYLIST_NOT_LOADED with STALE.
        handle(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        app.deleteFile(FILE);
        // createLoadIntent builds a LOAD intent for the file; with the file deleted, the status is
        // NOT_FOUND and no playlist becomes current.
        handle(Radio250124_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
        assertNull(Radio250124_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandsTheRemotePlaylistFromTheStationAndSavesIt() throws Exception {
        // Left null when the port is taken, so finally stops only a station this test started.
        StationServer station = null;
        try {
            station = StationServer.start(8724);
        } catch (BindException e) {
            // Another test run's station already serves this port with the same content.
        }
        try {
            Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
            seed.id = "Radio250124/radio_playlist_2";
            seed.ownerName = OWNER;
            // The shuffle mode and owner are set here so the checks below can see that expanding
            // keeps them.
            seed.source = Playlist.PlaylistSource.AUTOMATIC;
            seed.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            Radio250124_PlaylistManager.setCurrentPlaylist(seed.build());
            // Confirms the resource arrays hold an item that needs expanding, so the EXPAND below
            // has work to do.
            assertTrue(Playlist.isExpandable(app, R.array.Radio250124_track_types, R.array.Radio250124_track_files));

            // The four array resource ids describe the tracks to expand; SAVE_AFTER_EXPANDING
            // makes the manager also save the result to FILE.
            handle(new Intent(PREFIX + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio250124_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio250124_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio250124_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio250124_track_types)
                    .putExtra(EXTRA + "FILENAME", FILE)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            // EXPANDED arrives first and SAVED last, so the save follows the expansion.
            assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
            assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
            Playlist expanded = Radio250124_PlaylistManager.getCurrentPlaylist();
            // The station's entries take the place of the list item: first a live stream, then
            // downloadable files, ending with a stream on port 8725.
            AudioItem first = expanded.getItem(0);
            assertEquals("http://localhost:8724/stream", first.uri);
            assertTrue(first.type.isLive());
            assertTrue(expanded.getItem(1).uri.startsWith("http://localhost:8724/files/") && expanded.getItem(1).isDownloadable());
            assertEquals("http://localhost:8725/stream", expanded.getItem(expanded.size() - 1).uri);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
            assertEquals(OWNER, expanded.ownerName);
            assertTrue(app.getFileStreamPath(FILE).exists());
        } finally {
            if (station != null) {
                station.stop();
            }
        }

        // A list that cannot be read fails the expansion instead of leaving it half done.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("x/y", "x");
        assertNull(builder.addTracks(new String[] {"http://localhost:1/playlist.m3u"}, new String[] {"t"}, new String[] {"d"},
                new String[] {"playlist"}).build());
    }

    @Test
    public void everyManagerReportsAFileItCannotReadAsALoadingError() throws Exception {
        // Text that does not parse as a playlist, written once and loaded by every manager.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        for (String screen : SCREENS) {
            // Each screen's manager gets a LOAD for the same unreadable file, with no cancel
            // first.
            handleIn(screen, "action.LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE), false);
            assertEquals(screen, prefix(screen) + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
            assertEquals(screen, "ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
            // The failure is also persisted under STATUS in that screen's own preferences.
            assertEquals(screen, "ERROR_LOADING", storedStatus(screen));
        }
    }

    @Test
    public void everyManagerReportsAnExpandAfterACancelOnceAsCancelled() throws Exception {
        for (String screen : SCREENS) {
            // setCurrentPlaylist is static, so it is invoked with a null target on each manager
            // class.
            Method setCurrent = manager(screen).getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            setCurrent.invoke(null, new Playlist.PlaylistBuilder(screen + "/playlist", screen).build());
            // The CANCEL reaches a new manager before its EXPAND, so the expansion is cancelled
            // before it starts.
            handleIn(screen, "action.EXPAND", new Intent(), true);
            // Cleared straight away so this screen's static list does not outlive its round.
            setCurrent.invoke(null, (Playlist) null);
            // Exactly one broadcast: the cancelled expansion is reported once and nothing else is
            // sent.
            assertEquals(screen, 1, received.size());
            assertEquals(screen, "CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
            assertEquals(screen, "CANCELLED_EXPANDING", storedStatus(screen));
        }
    }

    /**
     * The class name is the package, the screen and "_PlaylistManager"; asSubclass fails if that
     * class is not an IntentService.
     */
    private static Class<? extends IntentService> manager(String screen) throws ClassNotFoundException {
        return Class.forName("com.pritafen.animemusicpiano." + screen + "_PlaylistManager").asSubclass(IntentService.class);
    }

    private static String prefix(String screen) {
        return "com.pritafen.animemusicpiano." + screen + ".PlaylistManager.";
    }

    /**
     * The preferences file is named like the prefix without its trailing dot; the result is null
     * when no status was stored.
     */
    private String storedStatus(String screen) {
        return app.getSharedPreferences("com.pritafen.animemusicpiano." + screen + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    /** Hands the action to a new manager of the screen, after a cancel if asked, as the service's worker would. */
    private void handleIn(String screen, String action, Intent intent, boolean cancelFirst) throws Exception {
        IntentService service = Robolectric.buildService(manager(screen)).create().get();
        if (cancelFirst) {
            // The cancel goes through onStartCommand, the path Android uses to deliver an intent
            // to a started service, before the action below is handled.
            service.onStartCommand(new Intent(prefix(screen) + "action.CANCEL"), 0, 1);
        }
        // onHandleIntent is protected in IntentService, so for managers built by class name it is
        // reached by reflection.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Cleared just before the action so received holds only the broadcasts this action causes.
        received.clear();
        onHandleIntent.invoke(service, intent.setAction(prefix(screen) + action));
        // Local broadcasts are delivered on the main looper, so it is drained before the caller
        // reads received.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void handle(Intent intent) {
        received.clear();
        // Callable directly because this test sits in the manager's package.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last() {
        // Throws when nothing was received, which fails the calling test.
        return received.get(received.size() - 1);
    }
}
