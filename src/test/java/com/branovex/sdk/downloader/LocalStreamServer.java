package com.branovex.sdk.downloader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the test streams from 127.0.0.1: a DASH stream (two video qualities and one audio track,
 * 2 segments of 2 s each), the same for Smooth Streaming, a plain MP4 file (byte ranges honoured,
 * sent slowly) and a licence server that refuses every request.
 */
public final class LocalStreamServer {

    public static final int MP4_SIZE = 2 * 1024 * 1024;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Request paths in arrival order, with the Range header when one was sent. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Bytes of every media file served, by path. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public LocalStreamServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(range == null ? path : path + " " + range);
        try {
            if (path.startsWith("/licence")) {
                exchange.getRequestBody().readAllBytes();
                send(exchange, 403, "text/plain", "licence refused".getBytes(StandardCharsets.UTF_8), null, false);
            } else if (path.equals("/dash/manifest.mpd")) {
                send(exchange, 200, "application/dash+xml", dashManifest(false), range, false);
            } else if (path.equals("/dash-drm/manifest.mpd")) {
                send(exchange, 200, "application/dash+xml", dashManifest(true), range, false);
            } else if (path.equals("/ss/stream.ism/Manifest")) {
                send(exchange, 200, "text/xml", ssManifest(), range, false);
            } else if (path.equals("/media/video.mp4")) {
                send(exchange, 200, "video/mp4", media(path, MP4_SIZE), range, true);
            } else if (path.endsWith("/init.mp4")) {
                send(exchange, 200, "video/mp4", initSegment(path), range, false);
            } else if (path.startsWith("/dash/") || path.startsWith("/dash-drm/") || path.startsWith("/ss/")) {
                send(exchange, 200, "video/mp4", media(path, 20_000), range, false);
            } else {
                send(exchange, 404, "text/plain", new byte[0], null, false);
            }
        } finally {
            exchange.close();
        }
    }

    /** The same path always gives the same bytes. */
    private byte[] media(String path, int size) {
        return files.computeIfAbsent(path, p -> {
            byte[] data = new byte[size];
            new Random(p.hashCode()).nextBytes(data);
            return data;
        });
    }

    /**
     * A "Range: bytes=N-" request gets the bytes from N on with status 206. A slow response goes
     * out in 16 KiB pieces with a pause after each.
     */
    private static void send(HttpExchange exchange, int status, String type, byte[] body, String range, boolean slow)
            throws IOException {
        int from = 0;
        if (range != null && range.startsWith("bytes=") && status == 200) {
            String spec = range.substring(6);
            from = Integer.parseInt(spec.substring(0, spec.indexOf('-')));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            status = 206;
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        int length = body.length - from;
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length == 0) {
            return;
        }
        OutputStream out = exchange.getResponseBody();
        for (int offset = from; offset < body.length; offset += 16 * 1024) {
            out.write(body, offset, Math.min(16 * 1024, body.length - offset));
            if (slow) {
                out.flush();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        out.close();
    }

    private byte[] dashManifest(boolean drm) {
        String protection = !drm ? "" :
                "<ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\"/>"
                + "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">"
                + "<cenc:pssh>" + java.util.Base64.getEncoder().encodeToString(widevinePssh()) + "</cenc:pssh>"
                + "</ContentProtection>";
        String template = "<SegmentTemplate timescale=\"1000\" duration=\"2000\" startNumber=\"1\""
                + " initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number$.m4s\"/>";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"static\""
                + " mediaPresentationDuration=\"PT4S\" minBufferTime=\"PT2S\""
                + " profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">"
                + "<Period id=\"0\" start=\"PT0S\">"
                + "<AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">"
                + protection + template
                + "<Representation id=\"v360\" codecs=\"avc1.4d401e\" width=\"640\" height=\"360\" frameRate=\"25\" bandwidth=\"500000\"/>"
                + "<Representation id=\"v720\" codecs=\"avc1.4d401f\" width=\"1280\" height=\"720\" frameRate=\"25\" bandwidth=\"1500000\"/>"
                + "</AdaptationSet>"
                + "<AdaptationSet id=\"1\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"en\" segmentAlignment=\"true\">"
                + protection + template
                + "<Representation id=\"aen\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\" bandwidth=\"128000\">"
                + "<AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"2\"/>"
                + "</Representation>"
                + "</AdaptationSet>"
                + "</Period></MPD>";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] ssManifest() {
        String fragments = "<c t=\"0\" d=\"20000000\"/><c d=\"20000000\"/>";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"40000000\">"
                + "<StreamIndex Type=\"video\" Name=\"video\" Chunks=\"2\" QualityLevels=\"2\""
                + " Url=\"QualityLevels({bitrate})/Fragments(video={start time})\" MaxWidth=\"1280\" MaxHeight=\"720\">"
                + "<QualityLevel Index=\"0\" Bitrate=\"500000\" FourCC=\"H264\" MaxWidth=\"640\" MaxHeight=\"360\""
                + " CodecPrivateData=\"00000001674D401EE8802802DD80B501010140000003004000000C83C58B6580000000168EBEF20\"/>"
                + "<QualityLevel Index=\"1\" Bitrate=\"1500000\" FourCC=\"H264\" MaxWidth=\"1280\" MaxHeight=\"720\""
                + " CodecPrivateData=\"00000001674D401FE8802802DD80B501010140000003004000000C83C58B6580000000168EBEF20\"/>"
                + fragments
                + "</StreamIndex>"
                + "<StreamIndex Type=\"audio\" Name=\"audio_en\" Language=\"en\" Chunks=\"2\" QualityLevels=\"1\""
                + " Url=\"QualityLevels({bitrate})/Fragments(audio_en={start time})\">"
                + "<QualityLevel Index=\"0\" Bitrate=\"128000\" FourCC=\"AACL\" SamplingRate=\"48000\" Channels=\"2\""
                + " BitsPerSample=\"16\" PacketSize=\"4\" AudioTag=\"255\" CodecPrivateData=\"1190\"/>"
                + fragments
                + "</StreamIndex>"
                + "</SmoothStreamingMedia>";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    /** An MP4 initialization segment: "ftyp" and a "moov" with its movie header. */
    private byte[] initSegment(String path) {
        return files.computeIfAbsent(path, p -> {
            ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
            writeInt(mvhd, 0);            // version and flags
            writeInt(mvhd, 0);            // creation time
            writeInt(mvhd, 0);            // modification time
            writeInt(mvhd, 1000);         // timescale
            writeInt(mvhd, 4000);         // duration
            mvhd.write(new byte[80], 0, 80);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] ftyp = box("ftyp", "iso6avc1mp41".getBytes(StandardCharsets.US_ASCII));
            out.write(ftyp, 0, ftyp.length);
            byte[] moov = box("moov", box("mvhd", mvhd.toByteArray()));
            out.write(moov, 0, moov.length);
            return out.toByteArray();
        });
    }

    /** A Widevine "pssh" box with a made-up key id, as a DRM manifest carries it. */
    private static byte[] widevinePssh() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeInt(body, 0);
        writeInt(body, 0xedef8ba9);
        writeInt(body, 0x79d64ace);
        writeInt(body, 0xa3c827dc);
        writeInt(body, 0xd51d21ed);
        byte[] data = {0x12, 0x10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        writeInt(body, data.length);
        body.write(data, 0, data.length);
        return box("pssh", body.toByteArray());
    }

    private static byte[] box(String type, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, body.length + 8);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(name, 0, 4);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
