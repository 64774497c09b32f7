/*
 * Drives one real playback per stream format through PlayerController against a local
 * StreamServer, then checks the duration, the tracks, the positions and the recorded state
 * sequence. Each test calls play, which builds a fresh RecordingPlayer and waits for Playing. It
 * then reads the tracks through videoHeights and audioLanguages, and pauseSeekAndFinish walks
 * through pause, seek and end while it advances the Robolectric main looper clock. The player
 * field is shared by the helpers and tearDown, and runUntil uses its recorded states and errors to
 * describe a wait that fails.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.branovex.android.player.track.AudioTrack;
import com.branovex.android.player.track.VideoQuality;
import com.branovex.testing.Looping;
import com.branovex.testing.RecordingPlayer;
import com.branovex.testing.SdkHost;
import com.branovex.testing.StreamServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

    /**
     * The rule gives each test a running server, and server.url maps the stream paths below onto
     * it.
     */
    @Rule
    public final StreamServer server = new StreamServer();
    /**
     * Set by play, so it stays null if a test fails before play, which tearDown checks.
     */
    private RecordingPlayer player;
    /**
     * The controller of the current RecordingPlayer, kept for the helpers.
     */
    private PlayerController controller;

    @Before
    public void setUp() throws Exception {
        // Starts the SDK against the Robolectric application before any player is built in play.
        SdkHost.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Guards against a test that failed before play assigned a player.
        if (player != null) {
            player.destroy();
        }
    }

    @Test
    public void dashStreamPlaysPausesSeeksAndEnds() throws Exception {
        // 12_000_000 µs is the 12 s duration the DASH manifest must report.
        play("/dash/stream.mpd", 12_000_000L);
        // With the full-HD screen from @Config, both the 720 and the 360 renditions are listed,
        // and the order is part of the assertion.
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
        // The file has a single rendition, and its language is asserted as the three-letter "eng"
        // rather than the two-letter codes of the manifests.
        assertEquals(List.of(360), videoHeights());
        assertEquals(List.of("eng"), audioLanguages());
        pauseSeekAndFinish(10_000_000L);
    }

    /** Opens the stream as the app does and waits for Playing. */
    private void play(String path, long expectedDurationUs) throws Exception {
        // A new RecordingPlayer on every call; the later assertions and waits read its states and
        // errors lists.
        player = new RecordingPlayer();
        controller = player.controller;
        // Only the content URL is set on the config, and no stream type is given.
        controller.openPlayer(new MediaItemConfig.Builder().contentUrl(server.url(path)).build());
        // Runs the looper until the player reaches Playing, with the states and errors as the
        // wait's message.
        runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Playing);
        // The duration is in microseconds and is read only once the player is playing.
        assertEquals(expectedDurationUs, controller.getContentDurationUs());
    }

    /** Pauses, seeks to one second before the end, plays on and waits for the end. */
    private void pauseSeekAndFinish(long durationUs) throws Exception {
        // Advances the main looper's clock by 2 s so that playback moves on; for example, a
        // position of 2_040_000 µs lies in the required range of 2 s up to but not including 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long playedUs = controller.getPositionUs();
        assertTrue("position moves while playing: " + playedUs, playedUs >= 2_000_000L && playedUs < 3_000_000L);

        controller.pausePlayback();
        // The position is read only once Pausing is reached, so later movement cannot come from
        // playback still winding down.
        runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Pausing);
        long pausedUs = controller.getPositionUs();
        // One more simulated second must leave the paused position unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(pausedUs, controller.getPositionUs());

        // One second before the end, for example 12_000_000 − 1_000_000 = 11_000_000 µs for DASH.
        long targetUs = durationUs - 1_000_000L;
        // The count of states recorded so far, so that the check after the seek looks only at
        // states the seek produced.
        int statesBeforeSeek = player.states.size();
        controller.seekTo(targetUs, true);
        // The seek must pass through Buffering and then settle back in Pausing, because playback
        // stays paused; the sublist starting at statesBeforeSeek leaves out the Buffering from the
        // start of playback.
        runUntil(() -> player.states.subList(statesBeforeSeek, player.states.size()).contains(PlayerController.PlaybackState.Buffering)
                && controller.getPlaybackState() == PlayerController.PlaybackState.Pausing);
        // The paused seek lands exactly on the target in microseconds.
        assertEquals(targetUs, controller.getPositionUs());

        // Resumes from the target, so about one second of playback is left before Finished.
        controller.startPlayback();
        runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Finished);
        // At the end the position equals the full duration.
        assertEquals(durationUs, controller.getPositionUs());
        assertTrue(player.errors.toString(), player.errors.isEmpty());
        // Only the first four recorded states are compared; the states after the first pause are
        // covered by the waits above.
        List<PlayerController.PlaybackState> expected = List.of(PlayerController.PlaybackState.Preparing,
                PlayerController.PlaybackState.Buffering, PlayerController.PlaybackState.Playing,
                PlayerController.PlaybackState.Pausing);
        assertEquals(expected, player.states.subList(0, expected.size()));
    }

    /**
     * The heights in the order the controller returns the qualities, since the assertions compare
     * ordered lists.
     */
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

    private void runUntil(BooleanSupplier condition) {
        // The message is passed as a supplier, so its text shows the lists as they are at the
        // moment it is read.
        Looping.runUntil(() -> "states " + player.states + ", errors " + player.errors, condition);
    }
}
