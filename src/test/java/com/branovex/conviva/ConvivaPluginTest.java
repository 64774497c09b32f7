/*
 * Plays a DASH stream with VMAP ads through PluginPlayback with analytics choice 2, then checks
 * what the objects under c.b.a recorded: session metadata, ad events, bitrates, states around a
 * seek, the session's end and the errors of a later failed load. Everything is read from the
 * static k.instances list, so the test notes its size first and indexes only the entries added
 * after that. Pause, seek and finish must run in that order, because the asserted state list
 * begins just before the seek.
 */
package com.branovex.conviva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import c.b.a.a.k.a_2;
import c.b.a.k;
import c.b.a.t;

import com.branovex.android.player.PlayerController;
import com.branovex.ima.PluginPlayback;
import com.branovex.testing.Looping;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Conviva chosen in the app's settings (the app registers every plug-in): a DASH stream with a
 * pre-roll and a mid-roll (client-side ads), paused, sought and played to its end, then a file that
 * cannot be loaded. The Conviva client receives the session and its content data, states, the
 * bitrate of the chunks played, seek, ad breaks, error and the session's end.
 */
@RunWith(RobolectricTestRunner.class)
public class ConvivaPluginTest {

    /**
     * Analytics choice 2; the rule starts the server and the SDK before the test and destroys the
     * player after it.
     */
    @Rule
    public final PluginPlayback host = new PluginPlayback(2);

    @Test
    public void playbackReachesTheConvivaClient() throws Exception {
        // Entries already left in k.instances by earlier tests are skipped by indexing from this
        // count.
        int clients = k.instances.size();
        PlayerController controller = host.playDashWithAds();

        // The first instance added by this playback.
        k client = k.instances.get(clients);
        // Takes the first session the map yields.
        k.Session session = client.sessions.values().iterator().next();
        t content = session.initialMetadata;
        assertEquals("Local clip", content.a);
        assertEquals("viewer-1", content.e);
        assertEquals(t.a_2.VOD, content.h);
        // The first entry of stateManagers, whose recorded lists the rest of the test reads.
        c.b.a.a.k player = client.stateManagers.get(0);
        // The duration once the stream is known, in seconds.
        assertEquals(12, player.metadataUpdates.get(player.metadataUpdates.size() - 1).i);

        // The pre-roll, and the mid-roll at 5 s.
        Looping.playUntil("7 s of content", () -> controller.getPositionUs() >= 7_000_000L);
        // One leading attach, then detach, ad start, ad end and attach for each of the two breaks.
        assertEquals(List.of("attach", "detach", "adStart SEPARATE SEPARATE PREROLL", "adEnd", "attach",
                "detach", "adStart SEPARATE SEPARATE MIDROLL", "adEnd", "attach"), session.events);
        // The formats of the chunks played: 600 kbps video and 128 kbps audio, reported together.
        assertEquals(Set.of(728), new HashSet<>(player.bitratesKbps));

        controller.pausePlayback();
        Looping.runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Pausing);
        // The final check starts one entry earlier than this count, so that it includes the PAUSED
        // caused by pausePlayback.
        int statesBeforeSeek = player.states.size();
        controller.seekTo(8_000_000L, true);
        // The seek buffers, then the paused player is ready again: Conviva hears PAUSED before playback resumes.
        Looping.runUntil(() -> "Conviva states " + player.states, () -> player.seekEnds == 1
                && player.states.subList(statesBeforeSeek, player.states.size()).contains(a_2.BUFFERING)
                && player.states.get(player.states.size() - 1) == a_2.PAUSED);
        assertEquals(List.of(8000), player.seekStartsMs);
        controller.startPlayback();
        Looping.runUntil(() -> controller.getPlaybackState() == PlayerController.PlaybackState.Finished);
        // Starting at statesBeforeSeek − 1: PAUSED from the pause, BUFFERING and PAUSED from the
        // seek, PLAYING after startPlayback and STOPPED at the end.
        assertEquals(List.of(a_2.PAUSED, a_2.BUFFERING, a_2.PAUSED, a_2.PLAYING, a_2.STOPPED),
                player.states.subList(statesBeforeSeek - 1, player.states.size()));
        assertTrue(session.ended);
        assertTrue(client.released);

        // A file that cannot be loaded: its load errors reach the new session as warnings.
        host.openMissingFile();
        // Waits both for the player's error and for a second new entry in k.instances, which
        // belongs to the new playback.
        Looping.runUntil(() -> !host.player.errors.isEmpty() && k.instances.size() > clients + 1);
        c.b.a.a.k failed = k.instances.get(clients + 1).stateManagers.get(0);
        // The errors are read only after released is set.
        Looping.runUntil(() -> failed.released);
        assertEquals("WARNING: DOWNLOAD_ERROR", failed.errors.get(0));
    }
}
