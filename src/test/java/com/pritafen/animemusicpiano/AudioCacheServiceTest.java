/*
 * Runs AudioCacheService under Robolectric against a local HTTP server on a fixed port. Each
 * service the cache starts is picked from the shadow application's start queue in
 * runStartedServices: FileDownloader gets start commands, the loader, saver and updater have their
 * intents handled directly, and other starts are kept for assertions. waitFor polls that loop,
 * because downloads finish on other threads. The tests cover a full download, save, reload and
 * delete cycle, cancelling a running download, and merging an older per-screen cache file.
 */
package com.pritafen.animemusicpiano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pritafen.animemusicpiano.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StationServer;

/** The cache against the station stand-in; the services the cache starts are run as Android would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The server and every test address must use this same port.
     */
    private static final int PORT = 8791;
    /**
     * The downloaded copy is compared with the bundled asset at the same path.
     */
    private static final String FILE = "http://localhost:" + PORT + "/files/Audio463115/piano_01.mp3";

    private Application app;
    private StationServer station;
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    /**
     * Starts of services the helper does not run, such as the player.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * One instance receives every start command, as a running service would, with startId counting
     * up.
     */
    private FileDownloader downloader;
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        station = StationServer.start(PORT);
        // Drops any map kept in memory under either file name, so one test's cache never shows up
        // in the next.
        for (String name : new String[] {"audio_cache.dat", "Radio250124_cache.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
    }

    @After
    public void tearDown() {
        // Destroys every service created here, including those made by create.
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        station.stop();
    }

    @Test
    public void downloadIsCachedSavedLoadedBackAndDeleted() throws Exception {
        AudioCacheService service = startCache();
        assertTrue(service.downloadFile(FILE));
        // Cached but no longer pending means the download has fully finished.
        waitFor(() -> service.isCached(FILE) && !service.isPending(FILE));
        CacheItem item = service.getItem(FILE);
        assertEquals(CacheState.DOWNLOADED, item.state);
        File file = new File(service.getFilePath(item.fileName));
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio463115/piano_01.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The last finished download saved the map; a new process loads it back.
        waitFor(() -> app.getFileStreamPath("audio_cache.dat").exists());
        // With the map gone from memory, the next service must load it from the saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService loaded = startCache();
        waitFor(() -> loaded.isCached(FILE));
        assertEquals(item.fileName, loaded.getItem(FILE).fileName);

        // "Download and play" on a cached track plays it at once and leaves no download notification.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent(app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(loaded.download(FILE, false, true, play));
        runStartedServices();
        // The player start goes to otherStarts because the helper does not run it.
        assertEquals(AudioService.class.getName(), otherStarts.get(0).getComponent().getClassName());
        assertNull(shadowOf(loaded).getLastForegroundNotification());

        // Deleting needs no network.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(loaded.deleteCachedFile(FILE));
        waitFor(() -> !loaded.isCached(FILE));
        assertFalse(file.exists());
        // The entry stays in the map, back in the READY state.
        assertEquals(CacheState.READY, loaded.getItem(FILE).state);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Used so the download can be seen in the DOWNLOADING state before it is cancelled.
        String live = "http://localhost:" + PORT + "/stream";
        AudioCacheService service = startCache();
        service.downloadFile(live);
        waitFor(() -> service.getItem(live).state == CacheState.DOWNLOADING);
        service.cancelDownload(live);
        waitFor(() -> service.getItem(live).state == CacheState.CANCELLED);
        assertFalse(service.isPending(live));
        assertTrue(shadowOf(service).isForegroundStopped());
        File[] left = new File(service.getCacheDirectory()).listFiles();
        // A cancelled download leaves no file in the cache directory.
        assertEquals(0, left.length);
    }

    @Test
    public void mergesAnOldScreenFileOnceAndDeletesIt() throws Exception {
        AudioCacheService service = startCache();
        // An older per-screen cache file that already lists FILE as downloaded.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setFilePath(FILE, old.generateFilePath(FILE));
        old.setDownloaded(FILE, true);
        old.setStatus(FILE, CacheState.DOWNLOADED);
        File oldFile = app.getFileStreamPath("Radio250124_cache.dat");
        old.writeTo(oldFile);
        // An entry that exists only in the current map; it must survive the merge.
        service.setStatus("http://localhost/other.mp3", CacheState.QUEUED);

        service.mergeAndDelete("Radio250124_cache.dat");
        waitFor(() -> service.isCached(FILE) && !oldFile.exists());
        assertTrue(service.hasItem("http://localhost/other.mp3"));
        assertEquals(old.getFileName(FILE), service.getItem(FILE).fileName);

        // The old file is gone by now, so a second merge must start no service.
        service.mergeAndDelete("Radio250124_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** A bound cache service with "audio_cache.dat" as its current file, as the screens set it. */
    private AudioCacheService startCache() {
        // Created but not started or bound; setting the current file is what starts the first
        // loader.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        AudioCacheService service = controller.get();
        service.setCurrentFile("audio_cache.dat");
        runStartedServices();
        return service;
    }

    private void runStartedServices() {
        // Runs posted main-thread work first, since that can queue further starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each handled service can queue more starts, such as a save after a download, so the
        // queue is drained and the looper idled after each one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = create(FileDownloader.class, intent);
                }
                downloader.onStartCommand(intent, 0, ++startId);
            }
            else if (name.equals(AudioCacheLoader.class.getName())) {
                // Handled on the test thread instead of an IntentService worker thread.
                create(AudioCacheLoader.class, intent).onHandleIntent(intent);
            }
            else if (name.equals(AudioCacheSaver.class.getName())) {
                create(AudioCacheSaver.class, intent).onHandleIntent(intent);
            }
            else if (name.equals(AudioCacheUpdater.class.getName())) {
                create(AudioCacheUpdater.class, intent).onHandleIntent(intent);
            }
            else {
                otherStarts.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private <T extends Service> T create(Class<T> type, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        controllers.add(controller);
        return controller.get();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1500 polls of 20 ms, about 30 seconds, running queued services before each
        // check.
        for (int i = 0; i < 1500; i++) {
            runStartedServices();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
