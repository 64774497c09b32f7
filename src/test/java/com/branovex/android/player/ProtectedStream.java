package com.branovex.android.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.drm.FileStorage;
import com.branovex.android.network.DefaultConnectivityCheck;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * For the DRM tests: serves the DASH stream of {@link TestStreams} protected with Widevine (the
 * PSSH in its manifest) from this machine, next to a licence server that records and refuses every
 * request; starts the SDK behind the licence gate on a device with H.264 and AAC decoders, and
 * opens the stream in a player as the app does.
 */
public final class ProtectedStream {

    /** A licence request as the server saw it. */
    public static final class LicenceRequest {
        public final Uri uri;
        public final Headers headers;
        public final byte[] body;

        LicenceRequest(Uri uri, Headers headers, byte[] body) {
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }
    }

    /** Widevine PSSH box of the stream, with a made-up key id. */
    public static final byte[] PSSH = pssh();

    private final HttpServer server;
    private final String baseUrl;
    /** Licence requests in arrival order. */
    public final List<LicenceRequest> licenceRequests = new CopyOnWriteArrayList<>();
    /** Errors the player (or the licence loader) reported. */
    public final List<BranovexPlayerException> errors = new CopyOnWriteArrayList<>();
    private PlayerController controller;

    /** Starts the server, and the SDK behind the licence gate. */
    public ProtectedStream(Context context) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String protection = "<ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\"/>"
                + "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">"
                + "<cenc:pssh>" + java.util.Base64.getEncoder().encodeToString(PSSH) + "</cenc:pssh></ContentProtection>\n"
                + "   <SegmentTemplate";
        byte[] manifest = TestStreams.MPD.replace("xmlns=\"urn:mpeg:dash:schema:mpd:2011\"",
                        "xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\"")
                .replace("<SegmentTemplate", protection).getBytes(StandardCharsets.UTF_8);
        server.createContext("/drm/stream.mpd", exchange -> {
            exchange.sendResponseHeaders(200, manifest.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(manifest);
            }
        });
        server.createContext("/licence/", this::refuse);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();

        addDecoder("c2.test.avc.decoder", MediaFormat.createVideoFormat("video/avc", 1920, 1080), new int[] {21},
                CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh);
        addDecoder("c2.test.aac.decoder", MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), null,
                CodecProfileLevel.AACObjectLC);

        // Behind the licence gate: no native loading, a loader without licence data, and the
        // licence registration pointed at a port of this machine where nothing listens.
        resetSdk();
        NativeLibraryLoader.loadingEnabled = false;
        PlayerSDK.networkChecker = new DefaultConnectivityCheck(context, null);
        // The offline licences of this test's app.
        PlayerSDK.storage = new FileStorage(context);
        try (ServerSocket closed = new ServerSocket(0)) {
            PlayerController.registrationUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/register/";
        }
        PlayerSDK.init(context, () -> null);
        runUntil(ProtectedStream::sdkInitialized);
    }

    /** The URL of a path on this server, e.g. "/licence/generic". */
    public String url(String path) {
        return baseUrl + path;
    }

    /** The stream's manifest. */
    public String manifestUrl() {
        return url("/drm/stream.mpd");
    }

    /** Opens the stream with the DRM configuration as the app does (an intent's extras). */
    public PlayerController open(Context context, DrmConfiguration configuration) {
        controller = new PlayerController(context);
        controller.addListener(new PlaybackEventAdapter() {
            @Override
            public void onError(BranovexPlayerException error) {
                errors.add(error);
            }

            @Override
            public void onFatalError(BranovexPlayerException exception) {
                errors.add(exception);
            }
        });
        Bundle extras = new Bundle();
        extras.putString("INTENT_URL", manifestUrl());
        extras.putParcelable("INTENT_DRM_CONFIGURATION", configuration);
        controller.openBundle(extras);
        return controller;
    }

    /** The first error that ends playback (severity 2); warnings may come before it. */
    public BranovexPlayerException fatalError() {
        for (BranovexPlayerException error : errors) {
            if (error.getSeverity() == 2) {
                return error;
            }
        }
        return null;
    }

    /** Destroys the player and stops the server. */
    public void close() {
        if (controller != null) {
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop(0);
    }

    /** Idles the main looper (and its clock) in small steps until the condition holds. */
    public void runUntil(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; licence requests " + licenceRequests.size() + ", errors " + errors,
                    System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /** The first throwable of the type in the cause chain, or null. */
    public static <T> T findCause(Throwable error, Class<T> type) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (type.isInstance(cause)) {
                return type.cast(cause);
            }
        }
        return null;
    }

    private void refuse(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        licenceRequests.add(new LicenceRequest(Uri.parse(baseUrl + exchange.getRequestURI()),
                exchange.getRequestHeaders(), body.toByteArray()));
        byte[] message = "licence refused".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(403, message.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(message);
        }
    }

    private static byte[] pssh() {
        ByteArrayOutputStream box = new ByteArrayOutputStream();
        byte[] data = {0x12, 0x10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        int[] words = {32 + data.length, 0x70737368, 0, 0xedef8ba9, 0x79d64ace, 0xa3c827dc, 0xd51d21ed, data.length};
        for (int word : words) {
            box.write(word >>> 24);
            box.write(word >>> 16);
            box.write(word >>> 8);
            box.write(word);
        }
        box.write(data, 0, data.length);
        return box.toByteArray();
    }

    private static void addDecoder(String name, MediaFormat format, int[] colorFormats, int... profiles) {
        CodecProfileLevel[] profileLevels = new CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            profileLevels[i] = new CodecProfileLevel();
            profileLevels[i].profile = profiles[i];
            profileLevels[i].level = CodecProfileLevel.AVCLevel51;
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(false).setColorFormats(colorFormats).setProfileLevels(profileLevels).build())
                .build());
    }

    private static boolean sdkInitialized() {
        try {
            Field field = PlayerSDK.class.getDeclaredField("initialized");
            field.setAccessible(true);
            return field.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** PlayerSDK keeps its start-up state in statics that outlive one test: clear it. */
    private static void resetSdk() throws Exception {
        try {
            PlayerSDK.waitForInit();
        } catch (Throwable ignored) {
            // Not started, or failed: nothing runs any more.
        }
        for (String name : new String[] {"appContext", "initError"}) {
            Field field = PlayerSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        for (String name : new String[] {"initialized", "initStarted"}) {
            Field field = PlayerSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
    }
}
