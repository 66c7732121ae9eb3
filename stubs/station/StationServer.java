/*
 * Stand-in for the internet radio stations that the radio screens play (the real stations can't be reached here).
 * A small HTTP server on this machine, one per station port, serving:
 *   /stream          a live MP3 stream (audio/mpeg with ICY headers), sent at the station's bitrate while read
 *   /7.html          the SHOUTcast v1 status page, computed from this station's own state
 *   /playlist.m3u    an M3U playlist of this station's addresses
 *   /files/PATH      downloadable audio files, taken from the folder in -Dstation.files (src/main/assets)
 * Start all six stations (ports 8724..8729) with: java stubs.StationServer
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

public class StationServer {

    private static final int BITRATE = 128;
    private static final int MAX_LISTENERS = 32;
    /** One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, no padding (417 bytes). */
    private static final byte[] SILENT_FRAME = new byte[417];

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0x64;
    }

    private final HttpServer server;
    private final int port;
    private final File files = new File(System.getProperty("station.files", "src/main/assets"));
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private int songNumber = 1;

    private StationServer(int port) throws IOException {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/playlist.m3u", this::playlist);
        server.createContext("/files/", this::file);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public static StationServer start(int port) throws IOException {
        return new StationServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** The song that the station plays now; the next one starts each time a listener hangs up. */
    public synchronized String songTitle() {
        return "Station " + port + " song " + songNumber;
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().add("icy-name", "Station " + port);
        exchange.getResponseHeaders().add("icy-br", String.valueOf(BITRATE));
        // No icy-metaint header is ever sent, so the stream carries no in-band titles, even for a
        // client that asks for them with Icy-MetaData.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            // A second of frames (about 38) at a time, at the station's pace, until the listener hangs up.
            while (true) {
                for (int i = 0; i < 38; i++) {
                    out.write(SILENT_FRAME);
                }
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException hungUp) {
            // the listener went away
        } finally {
            synchronized (this) {
                currentListeners--;
                songNumber++;
            }
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // The second field, the stream status, is always 1 here; a SHOUTcast server reports 0
            // while no source is connected.
            line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                    + "," + BITRATE + "," + songTitle();
        }
        send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    private void playlist(HttpExchange exchange) throws IOException {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        m3u.append("#EXTINF:-1,Station ").append(port).append('\n');
        m3u.append("http://localhost:").append(port).append("/stream\n");
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(files.toPath())) {
            for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
                String name = files.toPath().relativize(path).toString().replace(File.separatorChar, '/');
                m3u.append("#EXTINF:-1,").append(path.getFileName()).append('\n');
                m3u.append("http://localhost:").append(port).append("/files/").append(name).append('\n');
            }
        }
        send(exchange, 200, "audio/x-mpegurl", m3u.toString());
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(files, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator)) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        for (int port = 8724; port <= 8729; port++) {
            start(port);
            System.out.println("Station on http://localhost:" + port + "/stream");
        }
    }
}
