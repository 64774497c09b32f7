package com.branovex.ima;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;

import com.branovex.analytics.AnalyticsMeta;
import com.branovex.android.PlayerSDK;
import com.branovex.android.PluginBase;
import com.branovex.android.network.DefaultConnectivityCheck;
import com.branovex.android.player.MediaItemConfig;
import com.branovex.android.player.NativeLibraryLoader;
import com.branovex.android.player.PlaybackEventAdapter;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.youbora.YouboraPlugin;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

/**
 * The host side of the plug-in tests. A server on 127.0.0.1 serves an HLS stream of 10 s whose
 * playlist marks an ad break from 4 s to 6 s (what the DAI stream manager reads) and a VAST tag,
 * answers 404 under /missing and 200 elsewhere (the measurement pings), and records every request. The SDK is started behind the licence
 * gate on a device with H.264 and AAC decoders, and a controller is opened from the extras the
 * app puts into its player intent.
 */
public final class PluginPlayback {

    public static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720,CODECS=\"avc1.64001f,mp4a.40.2\"\n"
            + "v720.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=600000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\"\n"
            + "v360.m3u8\n";

    public static final String MEDIA = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n"
            + "#EXTINF:4.0,\nseg0.ts\n"
            + "#EXT-X-CUE-OUT:2.0\n#EXTINF:2.0,\nad0.ts\n#EXT-X-CUE-IN\n"
            + "#EXTINF:4.0,\nseg1.ts\n#EXT-X-ENDLIST\n";

    public static final String VAST = "<?xml version=\"1.0\"?>\n"
            + "<VAST version=\"3.0\">\n"
            + " <Ad id=\"pre-1\"><InLine><AdSystem>local</AdSystem><AdTitle>Local preroll</AdTitle>\n"
            + "  <Creatives><Creative><Linear><Duration>00:00:05.500</Duration>\n"
            + "   <MediaFiles><MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">%s</MediaFile></MediaFiles>\n"
            + "  </Linear></Creative></Creatives>\n"
            + " </InLine></Ad>\n"
            + "</VAST>\n";

    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /** Requests in arrival order: method and uri. */
    public final List<String> hits = new CopyOnWriteArrayList<>();
    public final List<PlayerController.PlaybackState> states = new CopyOnWriteArrayList<>();
    public final List<BranovexPlayerException> errors = new CopyOnWriteArrayList<>();
    public PlayerController controller;

    public PluginPlayback() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/dai/master.m3u8", MASTER);
        serve("/dai/v720.m3u8", MEDIA);
        serve("/dai/v360.m3u8", MEDIA);
        serve("/vast.xml", String.format(VAST, url("/ad.mp4")));
        serve("/hls/master.m3u8", MASTER);
        serve("/hls/v720.m3u8", MEDIA);
        serve("/hls/v360.m3u8", MEDIA);
        server.createContext("/", exchange -> {
            hits.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.getRequestBody().readAllBytes();
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            int status = body != null ? 200 : exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200;
            exchange.sendResponseHeaders(status, body != null && body.length > 0 ? body.length : -1);
            if (body != null && body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    private void serve(String path, String body) {
        bodies.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Starts the SDK as the app does after registering its plug-ins, behind the licence gate: no
     * native loading, a licence loader without data, the registration pointed at a closed port of
     * this machine and the connectivity check without a host lookup.
     */
    public void startSdk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        addDecoder("c2.test.avc.decoder", MediaFormat.createVideoFormat("video/avc", 1920, 1080), new int[] {21},
                CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh);
        addDecoder("c2.test.aac.decoder", MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), null,
                CodecProfileLevel.AACObjectLC);
        resetSdk();
        NativeLibraryLoader.loadingEnabled = false;
        PlayerSDK.networkChecker = new DefaultConnectivityCheck(context, null);
        try (ServerSocket closed = new ServerSocket(0)) {
            PlayerController.registrationUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/register/";
        }
        PlayerSDK.init(context, () -> null);
        runUntil(() -> flag("initialized"));
    }

    /**
     * Registers the plug-in in place of the one of its class an earlier app start registered, as
     * an app start that registers this one.
     */
    public static void replace(PluginBase plugin) throws Exception {
        Field registry = PlayerSDK.class.getDeclaredField("pluginsByClass");
        registry.setAccessible(true);
        ((Map<?, ?>) registry.get(null)).remove(plugin.getClass());
        PlayerSDK.registerPlugin(plugin);
    }

    /**
     * Switches the analytics plug-ins as the app's launcher does for the chosen type (1 Youbora,
     * 2 Conviva, 3 Nielsen) and IMA on.
     */
    public static void selectAnalytics(int selectedAnalytics) {
        ImaPlugin ima = PlayerSDK.getPlugin(ImaPlugin.class);
        if (ima != null) {
            ima.setEnabled(true);
        }
        com.branovex.conviva.ConvivaPlugin conviva = PlayerSDK.getPlugin(com.branovex.conviva.ConvivaPlugin.class);
        YouboraPlugin youbora = PlayerSDK.getPlugin(YouboraPlugin.class);
        com.branovex.nielsen.NielsenPlugin2 nielsen = PlayerSDK.getPlugin(com.branovex.nielsen.NielsenPlugin2.class);
        if (youbora != null) {
            youbora.setEnabled(selectedAnalytics == 1);
        }
        if (conviva != null) {
            conviva.setEnabled(selectedAnalytics == 2);
        }
        if (nielsen != null) {
            nielsen.setEnabled(selectedAnalytics == 3);
        }
    }

    /** The analytics data as the app's launcher builds it for an asset. */
    public static AnalyticsMeta analyticsMeta(String assetId, String title, String user) {
        c.f.a.a.g.a_2 options = new c.f.a.a.g.a_2();
        options.ma(title);
        Bundle extras = new Bundle();
        extras.putString("language", "English");
        options.d(extras);
        AnalyticsMeta meta = YouboraPlugin.buildOptions(false, assetId, options);
        meta.viewerId = user;
        meta.extra.putString("applicationName", "PlayMaker App");
        meta.assetId = assetId;
        meta.assetName = title;
        return meta;
    }

    /** The ads data of the DAI stream: the video id resolves against the content source id. */
    public Bundle daiAdsData(boolean snapback) {
        Bundle b = new Bundle();
        b.putString("CONTENT_SOURCE_ID_KEY", url("/dai/"));
        b.putString("VIDEO_ID_KEY", "master.m3u8");
        b.putString("API_KEY_KEY", "local-key");
        b.putString("ASSET_KEY_KEY", null);
        b.putString("FALLBACK_URL_KEY", null);
        b.putBoolean("IS_LIVE_KEY", false);
        b.putBoolean("AD_SNAPBACK_KEY", snapback);
        return b;
    }

    /** Player intent extras for an HLS url, with optional ads data and analytics data. */
    public Bundle extras(String url, Bundle adsData, AnalyticsMeta meta) {
        Bundle extras = new Bundle();
        extras.putString("INTENT_URL", url);
        extras.putInt("INTENT_CONTENT_TYPE", 1);
        extras.putLong("INTENT_POSITION_TO_PLAY", 0L);
        extras.putBoolean("INTENT_AUTO_PLAY", true);
        if (adsData != null) {
            extras.putBundle("INTENT_ADVERTS_DATA", adsData);
        }
        if (meta != null) {
            extras.putParcelable("INTENT_ANALYTICS_DATA", meta);
        }
        return extras;
    }

    /** A new controller (the SDK's controller plug-ins attach to it) opening the given extras. */
    public PlayerController open(Bundle extras) {
        if (controller != null) {
            controller.destroy();
        }
        controller = new PlayerController(RuntimeEnvironment.getApplication());
        controller.addListener(new PlaybackEventAdapter() {
            @Override
            public void onPlayerStateChanged2(PlayerController.PlaybackState state) {
                states.add(state);
            }

            @Override
            public void onError(BranovexPlayerException error) {
                errors.add(error);
            }

            @Override
            public void onFatalError(BranovexPlayerException exception) {
                errors.add(exception);
            }
        });
        controller.openPlayer(new MediaItemConfig.Builder(extras).build());
        return controller;
    }

    public void stop() {
        if (controller != null) {
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop(0);
    }

    /** Idles the main looper (and its clock) in small steps until the condition holds. */
    public void runUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; states " + states + ", errors " + errors, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /** Lets the given playback time pass. */
    public void play(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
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

    private static boolean flag(String name) {
        try {
            Field field = PlayerSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** PlayerSDK keeps its start-up state in statics that outlive one test: clear it. */
    private static void resetSdk() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            PlayerSDK.waitForInit();
        } catch (Throwable ignored) {
            // Not started, or failed: nothing runs any more.
        }
        Field permit = PlayerSDK.class.getDeclaredField("initSemaphore");
        permit.setAccessible(true);
        Semaphore semaphore = (Semaphore) permit.get(null);
        semaphore.drainPermits();
        semaphore.release();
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
        // The controller plug-ins that the Conviva and Nielsen plug-ins register in init(Context)
        // at an earlier start go, so that this start registers them as the toggles now say.
        Field factories = PlayerSDK.class.getDeclaredField("playerControllerPlugins");
        factories.setAccessible(true);
        ((List<?>) factories.get(null)).removeIf(factory -> INIT_REGISTERED.contains(factory.getClass().getName()));
    }

    private static final List<String> INIT_REGISTERED = List.of("com.branovex.conviva.ConvivaPluginFactory",
            "com.branovex.nielsen.NielsenPlugin");
}
