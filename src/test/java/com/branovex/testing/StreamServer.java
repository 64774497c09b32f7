package com.branovex.testing;

import android.net.Uri;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tests' server on 127.0.0.1. It serves the {@link Streams}:
 * <ul>
 * <li>/dash/stream.mpd (12 s), /drm/stream.mpd (the same with Widevine), /ss/stream.ism/Manifest,
 * /hls/master.m3u8 and /file/movie.mp4 (fragmented MP4);</li>
 * <li>/dash/manifest.mpd (4 s, 180p and 360p, English and German) and /subs/en.vtt;</li>
 * <li>for downloads /offline/manifest.mpd, /offline-drm/manifest.mpd (Widevine),
 * /offline/ss/stream.ism/Manifest and /media/video.mp4 (2 MiB, sent slowly, byte ranges honoured);</li>
 * <li>/dai/master.m3u8 (an ad break from 4 s to 6 s) and /vmap.xml (a pre-roll and a mid-roll at 5 s
 * of 2 s each: /ads/pre.mp4, /ads/mid.mp4).</li>
 * </ul>
 * Any other path in a folder is a media segment (zeros; under /offline random bytes and a real
 * initialization segment); /licence... is a licence server that refuses every request, /missing...
 * is not found and any other path answers 200 (the measurement pings). Every request is recorded.
 * As a JUnit rule it runs for each test; {@link #start} and {@link #stop} run it otherwise.
 */
public final class StreamServer extends ExternalResource {

    /** Size of /media/video.mp4. */
    public static final int MP4_SIZE = 2 * 1024 * 1024;

    /** A request as the server saw it. */
    public static final class Request {
        public final String method;
        /** The path and query as sent. */
        public final String target;
        /** The full URL. */
        public final Uri uri;
        /**
         * The headers as the exchange received them.
         */
        public final Headers headers;
        /**
         * The whole request body, read when the request is recorded.
         */
        public final byte[] body;

        Request(String method, String target, Uri uri, Headers headers, byte[] body) {
            this.method = method;
            this.target = target;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }
    }

    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;
    /**
     * Prefix handlers, tried before any other route; a matching handler writes the whole answer
     * itself.
     */
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Statuses by exact path, unlike handlers' prefixes; a status wins over a stored body.
     */
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    /** Bodies by path: the streams, what a test puts, and each media segment once served. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Requests in arrival order. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    /** Starts the server; as a rule, it runs for each test. */
    @Override
    protected void before() throws IOException {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    public StreamServer start() throws IOException {
        executor = Executors.newCachedThreadPool();
        // Port 0 lets the system choose a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at "/" takes every path, and handle does the routing.
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        put("/dash/stream.mpd", Streams.DASH);
        put("/drm/stream.mpd", Streams.protect(Streams.DASH));
        put("/ss/stream.ism/Manifest", Streams.SS);
        put("/hls/master.m3u8", Streams.HLS_MASTER);
        // Every HLS media playlist gets the same body.
        for (String playlist : new String[] {"v720", "v360", "audio_en", "audio_de"}) {
            put("/hls/" + playlist + ".m3u8", Streams.HLS_MEDIA);
        }
        files.put("/file/movie.mp4", Streams.mp4());
        put("/dash/manifest.mpd", Streams.DASH_SHORT);
        put("/subs/en.vtt", Streams.VTT);
        put("/offline/manifest.mpd", Streams.DASH_OFFLINE);
        put("/offline-drm/manifest.mpd", Streams.protect(Streams.DASH_OFFLINE));
        put("/offline/ss/stream.ism/Manifest", Streams.SS_OFFLINE);
        // Seeded by path, so the 2 MiB body is the same in every run and a downloaded copy can be
        // compared byte for byte.
        files.put("/media/video.mp4", random("/media/video.mp4", MP4_SIZE));
        put("/dai/master.m3u8", Streams.DAI_MASTER);
        put("/dai/v720.m3u8", Streams.DAI_MEDIA);
        put("/dai/v360.m3u8", Streams.DAI_MEDIA);
        // The VMAP needs absolute ad URLs, which exist only once baseUrl is known, so it is filled
        // in here.
        put("/vmap.xml", String.format(Streams.VMAP, url("/ads/pre.mp4"), url("/ads/mid.mp4")));
        files.put("/ads/pre.mp4", Streams.mp4(2000));
        files.put("/ads/mid.mp4", Streams.mp4(2000));
        return this;
    }

    /** The URL of a path on this server. */
    public String url(String path) {
        return baseUrl + path;
    }

    /** Serves the text at the path. */
    public void put(String path, String body) {
        files.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers the path with this status (and no body) from now on. */
    public void respond(String path, int status) {
        statuses.put(path, status);
    }

    /** Hands the requests of paths that start with the prefix to the handler. */
    public void handle(String prefix, HttpHandler handler) {
        handlers.put(prefix, handler);
    }

    /** The paths requested, each with its Range header when one was sent ("/media/video.mp4 bytes=0-"). */
    public List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (Request request : requests) {
            String range = request.headers.getFirst("Range");
            paths.add(range == null ? request.uri.getPath() : request.uri.getPath() + " " + range);
        }
        return paths;
    }

    /** The requests as method and path with query ("GET /ping?ci=..."). */
    public List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (Request request : requests) {
            hits.add(request.method + " " + request.target);
        }
        return hits;
    }

    /** The requests to the licence server, in arrival order. */
    public List<Request> licenceRequests() {
        List<Request> licence = new ArrayList<>();
        for (Request request : requests) {
            if (request.uri.getPath().startsWith("/licence")) {
                licence.add(request);
            }
        }
        return licence;
    }

    public void stop() {
        // stop(0) closes without waiting for open exchanges, and shutdownNow interrupts running
        // ones, which ends a paced send early.
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String target = exchange.getRequestURI().toString();
        // The request is recorded before any routing, so refused and missing requests count too;
        // its body is read in full here, so a handler finds the stream already consumed.
        requests.add(new Request(exchange.getRequestMethod(), target, Uri.parse(baseUrl + target),
                exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes()));
        try {
            // A matching handler's answer is final: the return skips every built-in route, and the
            // finally still closes the exchange.
            for (Map.Entry<String, HttpHandler> handler : handlers.entrySet()) {
                if (path.startsWith(handler.getKey())) {
                    handler.getValue().handle(exchange);
                    return;
                }
            }
            Integer status = statuses.get(path);
            byte[] body = files.get(path);
            // A set status comes first, so it overrides even the /licence and /missing answers.
            if (status != null) {
                send(exchange, status, new byte[0]);
            } else if (path.startsWith("/licence")) {
                send(exchange, 403, "licence refused".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/missing")) {
                send(exchange, 404, new byte[0]);
            } else if (body != null || path.indexOf('/', 1) > 0) {
                send(exchange, 200, body != null ? body : files.computeIfAbsent(path, StreamServer::segment));
            } else {
                send(exchange, 200, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * A "Range: bytes=N-" request gets the bytes from N on with status 206. /media/video.mp4 goes
     * out in 16 KiB pieces with a pause after each.
     */
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        // Ranges apply only to 200 answers, and only the number before the dash is read, so the
        // answer always runs to the end: with a 1024-byte body, "bytes=1000-" gives 206, "bytes
        // 1000-1023/1024" and 24 bytes.
        if (range != null && range.startsWith("bytes=") && status == 200) {
            String spec = range.substring(6);
            from = Integer.parseInt(spec.substring(0, spec.indexOf('-')));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            status = 206;
        }
        // Content type chosen by suffix; playlists, XML and other paths get none.
        String type = path.endsWith(".mpd") ? "application/dash+xml" : path.endsWith("/Manifest") ? "text/xml"
                : path.endsWith(".vtt") ? "text/vtt" : path.endsWith(".json") ? "application/json"
                : path.endsWith(".mp4") || path.endsWith(".m4s") ? "video/mp4" : null;
        if (type != null) {
            exchange.getResponseHeaders().add("Content-Type", type);
        }
        int length = body.length - from;
        // -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length == 0) {
            return;
        }
        // Only this path is paced: 10 ms after each 16 KiB piece makes the 2 MiB body's 128 pieces
        // take at least about 1.3 s from offset 0.
        boolean slow = path.equals("/media/video.mp4");
        OutputStream out = exchange.getResponseBody();
        for (int offset = from; offset < body.length; offset += 16 * 1024) {
            out.write(body, offset, Math.min(16 * 1024, body.length - offset));
            if (slow) {
                out.flush();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // On an interrupt, such as from shutdownNow, the flag is set again and the
                    // rest of the body is dropped; handle's finally still closes the exchange.
                    return;
                }
            }
        }
        out.close();
    }

    /** A media segment: the same path always gives the same bytes. */
    private static byte[] segment(String path) {
        // Segments outside /offline are 1024 zero bytes.
        if (!path.startsWith("/offline")) {
            return new byte[1024];
        }
        // Under /offline an init.mp4 path gets a real initialization segment and any other path
        // 20,000 seeded bytes.
        return path.endsWith("/init.mp4") ? Streams.initSegment() : random(path, 20_000);
    }

    private static byte[] random(String path, int size) {
        byte[] data = new byte[size];
        // The path's hashCode seeds the generator, so the bytes depend only on the path and size.
        new Random(path.hashCode()).nextBytes(data);
        return data;
    }
}
