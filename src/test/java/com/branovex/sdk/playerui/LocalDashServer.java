package com.branovex.sdk.playerui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;

import com.branovex.android.PlayerSDK;
import com.branovex.android.network.DefaultConnectivityCheck;
import com.branovex.android.player.NativeLibraryLoader;
import com.branovex.android.player.PlayerController;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Serves a small DASH stream from 127.0.0.1 (two video qualities, audio in English and German,
 * 4 s in segments of 2 s that hold no media: the player stand-in decodes nothing), a WebVTT file,
 * and a refusal for anything else (the licence registration). Also sets up the rest of a device
 * for playback tests: H.264 and AAC decoders, and the SDK started behind the licence gate with
 * its network check and registration pointed at this machine.
 */
public final class LocalDashServer {

    private final HttpServer server;

    public LocalDashServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds the decoders and starts the SDK (once per process) behind the licence gate. */
    public void startSdk(Context context) throws Exception {
        addDecoder("c2.test.avc.decoder", MediaFormat.createVideoFormat("video/avc", 1920, 1080),
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel41);
        addDecoder("c2.test.aac.decoder", MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), -1, -1);
        // The device's decoders are looked up once per process; this device has the ones above.
        Field cache = MediaCodecUtil.class.getDeclaredField("decoderInfosCache");
        cache.setAccessible(true);
        synchronized (MediaCodecUtil.class) {
            ((Map<?, ?>) cache.get(null)).clear();
        }

        PlayerController.registrationUrl = url("/register");
        PlayerSDK.networkChecker = new DefaultConnectivityCheck(context.getApplicationContext(), "127.0.0.1");
        NativeLibraryLoader.loadingEnabled = false;
        PlayerSDK.init(context, () -> null);
        idleUntil(LocalDashServer::sdkStarted, 10000);
    }

    private static boolean sdkStarted() {
        try {
            return PlayerSDK.getContext() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    private static void addDecoder(String name, MediaFormat format, int profile, int level) {
        CodecProfileLevel[] levels = new CodecProfileLevel[profile < 0 ? 0 : 1];
        if (profile >= 0) {
            levels[0] = new CodecProfileLevel();
            levels[0].profile = profile;
            levels[0].level = level;
        }
        boolean video = format.getString(MediaFormat.KEY_MIME).startsWith("video/");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setProfileLevels(levels)
                        .setColorFormats(video ? new int[]{CodecCapabilities.COLOR_FormatYUV420Flexible} : null)
                        .build())
                .build());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/dash/manifest.mpd")) {
            send(exchange, 200, "application/dash+xml", manifest());
        } else if (path.equals("/subs/en.vtt")) {
            send(exchange, 200, "text/vtt",
                    "WEBVTT\n\n00:00:00.000 --> 00:00:02.000\nHello\n".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/dash/")) {
            send(exchange, 200, "video/mp4", new byte[1024]);
        } else {
            send(exchange, 403, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] manifest() {
        String template = "<SegmentTemplate timescale=\"1000\" duration=\"2000\" startNumber=\"1\""
                + " initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number$.m4s\"/>";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\""
                + " minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">"
                + "<Period id=\"0\" start=\"PT0S\">"
                + "<AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\">" + template
                + "<Representation id=\"v180\" codecs=\"avc1.4d400d\" width=\"320\" height=\"180\" frameRate=\"25\" bandwidth=\"300000\"/>"
                + "<Representation id=\"v360\" codecs=\"avc1.4d401e\" width=\"640\" height=\"360\" frameRate=\"25\" bandwidth=\"800000\"/>"
                + "</AdaptationSet>"
                + audio(1, "en", template) + audio(2, "de", template)
                + "</Period></MPD>";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private static String audio(int id, String lang, String template) {
        return "<AdaptationSet id=\"" + id + "\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"" + lang + "\">"
                + template
                + "<Representation id=\"a" + lang + "\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\" bandwidth=\"128000\">"
                + "<AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"2\"/>"
                + "</Representation></AdaptationSet>";
    }
}
