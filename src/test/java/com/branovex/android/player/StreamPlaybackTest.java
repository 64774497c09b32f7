package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;

import com.branovex.android.PlayerSDK;
import com.branovex.android.network.DefaultConnectivityCheck;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.VideoQuality;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A stream served from this machine, opened through the controller as the app opens it: it
 * reaches Playing with the duration and the tracks of the stream, pauses, seeks near the end and
 * finishes. One test per stream type (DASH, SmoothStreaming, HLS, MP4 file). The device has a
 * full-HD screen and H.264 and AAC decoders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class StreamPlaybackTest {

    private HttpServer server;
    private String baseUrl;
    private PlayerController controller;
    private final List<PlayerController.PlaybackState> states = new CopyOnWriteArrayList<>();
    private final List<BranovexPlayerException> errors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/dash/stream.mpd", TestStreams.MPD.getBytes(StandardCharsets.UTF_8));
        serve("/ss/stream.ism/Manifest", TestStreams.SS.getBytes(StandardCharsets.UTF_8));
        serve("/hls/master.m3u8", TestStreams.HLS_MASTER.getBytes(StandardCharsets.UTF_8));
        for (String playlist : new String[] {"v720", "v360", "audio_en", "audio_de"}) {
            serve("/hls/" + playlist + ".m3u8", TestStreams.HLS_MEDIA.getBytes(StandardCharsets.UTF_8));
        }
        serve("/file/movie.mp4", TestStreams.mp4());
        // The segments the player loads (it counts their bytes and decodes nothing).
        for (String segments : new String[] {"/dash/", "/ss/", "/hls/"}) {
            serve(segments, new byte[1024]);
        }
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();

        // The device's decoders: H.264 (main and high profile) and AAC.
        addDecoder("c2.test.avc.decoder", MediaFormat.createVideoFormat("video/avc", 1920, 1080), new int[] {21},
                CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh);
        addDecoder("c2.test.aac.decoder", MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), null,
                CodecProfileLevel.AACObjectLC);

        // Behind the licence gate: no native loading, a loader without licence data, and the
        // licence registration pointed at a port of this machine where nothing listens.
        resetSdk();
        NativeLibraryLoader.loadingEnabled = false;
        PlayerSDK.networkChecker = new DefaultConnectivityCheck(context, null);
        try (ServerSocket closed = new ServerSocket(0)) {
            PlayerController.registrationUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/register/";
        }
        PlayerSDK.init(context, () -> null);
        runUntil(StreamPlaybackTest::sdkInitialized);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop(0);
    }

    @Test
    public void dashStreamPlaysPausesSeeksAndEnds() throws Exception {
        play("/dash/stream.mpd", 12_000_000L);
        assertEquals(List.of(720, 360), videoHeights());
        assertEquals(List.of("en", "de"), audioLanguages());
        pauseSeekAndFinish(12_000_000L);
    }

    @Test
    public void smoothStreamingStreamPlaysPausesSeeksAndEnds() throws Exception {
        play("/ss/stream.ism/Manifest", 10_000_000L);
        assertEquals(List.of(720, 360), videoHeights());
        assertEquals(List.of("en"), audioLanguages());
        pauseSeekAndFinish(10_000_000L);
    }

    @Test
    public void hlsStreamPlaysPausesSeeksAndEnds() throws Exception {
        play("/hls/master.m3u8", 10_000_000L);
        assertEquals(List.of(720, 360), videoHeights());
        assertEquals(List.of("en", "de"), audioLanguages());
        pauseSeekAndFinish(10_000_000L);
    }

    @Test
    public void mp4FilePlaysPausesSeeksAndEnds() throws Exception {
        play("/file/movie.mp4", 10_000_000L);
        assertEquals(List.of(360), videoHeights());
        assertEquals(List.of("eng"), audioLanguages());
        pauseSeekAndFinish(10_000_000L);
    }

    /** Opens the stream as the app does and waits for Playing. */
    private void play(String path, long expectedDurationUs) throws Exception {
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
        controller.openPlayer(new MediaItemConfig.Builder().contentUrl(baseUrl + path).build());
        runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);
        assertEquals(expectedDurationUs, controller.getContentDurationUs());
    }

    /** Pauses, seeks to one second before the end, plays on and waits for the end. */
    private void pauseSeekAndFinish(long durationUs) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long playedUs = controller.getPositionUs();
        assertTrue("position moves while playing: " + playedUs, playedUs >= 2_000_000L && playedUs < 3_000_000L);

        controller.pausePlayback();
        runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Pausing);
        long pausedUs = controller.getPositionUs();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(pausedUs, controller.getPositionUs());

        long targetUs = durationUs - 1_000_000L;
        int statesBeforeSeek = states.size();
        controller.seekTo(targetUs, true);
        runUntil(() -> states.subList(statesBeforeSeek, states.size()).contains(PlayerController.PlaybackState.Buffering)
                && controller.getPlaybackState() == PlayerController.PlaybackState.Pausing);
        assertEquals(targetUs, controller.getPositionUs());

        controller.startPlayback();
        runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Finished);
        assertEquals(durationUs, controller.getPositionUs());
        assertTrue(errors.toString(), errors.isEmpty());
        List<PlayerController.PlaybackState> expected = List.of(PlayerController.PlaybackState.Preparing,
                PlayerController.PlaybackState.Buffering, PlayerController.PlaybackState.Playing,
                PlayerController.PlaybackState.Pausing);
        assertEquals(expected, states.subList(0, expected.size()));
    }

    private List<Integer> videoHeights() {
        List<Integer> heights = new ArrayList<>();
        for (VideoQuality quality : controller.getVideoQualities()) {
            heights.add(quality.getHeight());
        }
        return heights;
    }

    private List<String> audioLanguages() {
        List<String> languages = new ArrayList<>();
        for (AudioTrack track : controller.getAudioTracks()) {
            languages.add(track.getLanguage());
        }
        return languages;
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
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

    /** Idles the main looper (and its clock) in small steps until the condition holds. */
    private void runUntil(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; states " + states + ", errors " + errors, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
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
