/*
 * Runs the track-info loaders against real inputs: a bundled MP3 whose tags are read from its file
 * descriptor, and HTTP stream addresses whose status is fetched from a local server. finish blocks
 * on each task's background result and then drains the main looper, so the callback has filled
 * results before any assertion. The results list takes tags, TrackInfo objects and failure strings
 * alike, in arrival order. The failure test uses that order to pair each error with the empty
 * status that follows it.
 */
package com.pritafen.animemusicpiano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private final List<Object> results = new ArrayList<>();

    private void finish(TrackInfoTask<?, ?> task) throws Exception {
        // get() only waits for the background work; the callback is posted to the main looper, so
        // idling it is what actually delivers the result.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheTagsOfABundledAsset() throws Exception {
        AssetTrackInfoTask task = new AssetTrackInfoTask(new LoadCallback() {
            @Override
            public void onTrackInfoLoaded(TrackTags tags) {
                results.add(tags);
            }
        });
        task.execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio463115/piano_01.mp3"));
        finish(task);
        TrackTags tags = (TrackTags) results.get(0);
        assertEquals("Piano 01", tags.title);
        assertEquals("Anime Music Piano", tags.artist);
        assertEquals("Piano Placeholders", tags.album);
        assertEquals("2024", tags.year);
    }

    @Test
    public void readsTheStationStatusWhileSomeoneListens() throws Exception {
        // StationServer counts a listener when /stream is opened and builds its status line as
        // current,1,peak,max,unique,bitrate,title from those counts.
        StationServer station = StationServer.start(8724);
        InputStream listener = new URL("http://localhost:8724/stream").openStream();
        try {
            // Reading one 417-byte frame makes sure the stream handler has already counted this
            // listener before the status is fetched, so the page reads 1,1,1,32,1,128,Station 8724
            // song 1.
            listener.read(new byte[417]);
            fetch("http://localhost:8724/stream");
        } finally {
            listener.close();
            // Closing the listener advances the song number, but only after the fetch, so the
            // title captured above still ends in song 1.
            station.stop();
        }
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(1, info.online);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(1, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Station 8724 song 1", info.getSongTitle());
    }

    @Test
    public void aFailingFetchGivesItsCodeAndTheStreamAddressThenNoStatus() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The fetch is expected to read the /7.html page beside the stream address; this page
        // answers 200 with no status line, which gives FAILURE_BAD_PAGE.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Server is busy</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            fetch("http://localhost:" + port + "/stream");
            // With the context gone the server answers 404, which gives FAILURE_HTTP_STATUS on the
            // second fetch.
            server.removeContext("/7.html");
            fetch("http://localhost:" + port + "/stream");
        } finally {
            server.stop(0);
        }
        // The server is stopped, so the connection itself fails and gives FAILURE_IO.
        fetch("http://localhost:" + port + "/stream");
        assertEquals("http://localhost:" + port + "/stream " + HttpMetadataTask.FAILURE_BAD_PAGE, results.get(0));
        assertEquals("http://localhost:" + port + "/stream " + HttpMetadataTask.FAILURE_HTTP_STATUS, results.get(2));
        assertEquals("http://localhost:" + port + "/stream " + HttpMetadataTask.FAILURE_IO, results.get(4));
        // Each failure is followed by one onMetadataFetched call with the shared empty instance,
        // so entries 1, 3 and 5 are that same object.
        for (int i = 1; i < 6; i += 2) {
            assertSame(TrackInfo.empty(), results.get(i));
        }
    }

    private void fetch(String uri) throws Exception {
        HttpMetadataTask task = new HttpMetadataTask(new HttpMetadataTask.ResultListener() {
            @Override
            public void onMetadataFetched(TrackInfo info) {
                results.add(info);
            }

            @Override
            public void onFetchFailed(String badHtml, int failureType) {
                // Failures are stored as "address code", so one string comparison checks both
                // values.
                results.add(badHtml + " " + failureType);
            }
        });
        task.execute(uri);
        finish(task);
    }
}
