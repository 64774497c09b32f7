/*
 * Runs the four debug fragments inside DebugPagesHost against a stream from a local StreamServer
 * and reads their text by walking their view trees with texts. The first test plays through
 * RecordingPlayer, using a server that waits for the device clock to tick, advances the main
 * looper by 1 s and checks each page. The selections page is fed by calling
 * PlayerListeners.notifyQualityChanged through reflection. The second test opens the manifest
 * while the clock stands still, to cover a 0 ms load. The controller field lets tearDown destroy
 * whichever player a test opened.
 */
package com.branovex.sdk.debug.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListeners;
import com.branovex.utils.StringFormatter;
import com.google.android.exoplayer2.C;
import com.branovex.testing.Looping;
import com.branovex.testing.RecordingPlayer;
import com.branovex.testing.SdkHost;
import com.branovex.testing.StreamServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The four debug pages on a player screen while a stream plays: the downloads page lists the
 * manifest load, the renditions page the rendition played, the selections page the player's
 * track selection and the stats page the playback's figures; a load that takes no measurable time
 * is listed too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class DebugPagesTest {

    @Rule
    public final StreamServer server = new StreamServer();
    private PlayerController controller;

    @After
    public void tearDown() {
        // Runs even when a test fails early, in which case controller may not have been set yet.
        RecordingPlayer.destroy(controller);
    }

    @Test
    public void pagesListThePlaybacksLoadsRenditionsSelectionsAndStats() throws Exception {
        DebugPagesHost host = Robolectric.buildActivity(DebugPagesHost.class).setup().get();
        SdkHost.start(host);
        DownloadsFragment downloads = new DownloadsFragment();
        RenditionsFragment renditions = new RenditionsFragment();
        TrackSelectionsFragment selections = new TrackSelectionsFragment();
        PlayerStatsFragment stats = new PlayerStatsFragment();
        host.getSupportFragmentManager().beginTransaction()
                .add(host.pageIds[0], downloads)
                .add(host.pageIds[1], renditions)
                .add(host.pageIds[2], selections)
                .add(host.pageIds[3], stats)
                .commit();
        // Makes the fragments attach now, so their registration with the host can be checked on
        // the next line.
        host.getSupportFragmentManager().executePendingTransactions();
        // Each page must register itself with the host as a listener when attached; containsAll
        // ignores order and any extra listeners.
        assertTrue(host.fragmentListeners.containsAll(List.of(downloads, renditions, selections, stats)));

        // A load over a network takes time on the device clock, and the downloads page divides by
        // it: the server answers once that clock, which the test moves, has moved.
        server.handle("/dash/", exchange -> {
            long arrived = SystemClock.elapsedRealtime();
            // The handler thread spins until elapsedRealtime changes. Under Robolectric that clock
            // moves as the test idles the main looper, so every answer comes at least one tick
            // after its request and the measured load time is never zero. The interrupt check lets
            // the thread leave if the server stops while it is waiting.
            while (SystemClock.elapsedRealtime() == arrived && !Thread.currentThread().isInterrupted()) {
                Thread.onSpinWait();
            }
            // A path with no file gets 1024 zero bytes, so media requests still succeed.
            byte[] body = server.files.getOrDefault(exchange.getRequestURI().getPath(), new byte[1024]);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        });
        controller = host.playerView.getPlayerController();
        RecordingPlayer.play(controller, server.url("/dash/manifest.mpd"));
        // 100 steps of 10 ms give 1 s of device time, with posted work run at each step, which
        // also lets the waiting server answer.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }

        List<String> loads = texts(downloads.getView());
        assertTrue(loads.toString(), loads.containsAll(List.of("Downloads", "Manifest")));
        // The size text is built with StringFormatter from the served manifest's length, so the
        // byte count must match exactly; the speed that follows is not checked.
        assertTrue(loads.toString(), loads.stream().anyMatch(
                t -> t.startsWith("Size: " + StringFormatter.formatBytes(server.files.get("/dash/manifest.mpd").length) + " Speed: ")));

        List<String> played = texts(renditions.getView());
        assertTrue(played.toString(), played.contains("Renditions"));
        // The played rendition is 320x180; the text after @ is not checked.
        assertTrue(played.toString(), played.stream().anyMatch(t -> t.startsWith("320x180@")));

        List<String> figures = texts(stats.getView());
        assertTrue(figures.toString(), figures.containsAll(List.of("Stats", "State", "Playing",
                "Rendition Switches", "0 (0 up / 0 down)", "Avg Bitrate")));

        // The player stand-in loads no media chunks yet, so its video track selection never runs:
        // its report goes out through the controller's listener fan-out as the selection sends it.
        int playedIndex = 0;
        // Finds the index of the 180-line quality in the controller's list; the loop stops at the
        // first match.
        while (controller.getVideoQualities().get(playedIndex).getHeight() != 180) {
            playedIndex++;
        }
        Method qualityChanged = PlayerListeners.class.getDeclaredMethod("notifyQualityChanged",
                PlayerController.class, int.class, int.class, String.class, long.class, long.class);
        qualityChanged.setAccessible(true);
        // setAccessible is needed because the method is not public. The controller's event
        // dispatcher is the receiver, and the call passes the found index, the initial-selection
        // reason with its text, and the controller's current buffered duration and bitrate
        // estimate. The page is read right after, with no looper step in between.
        qualityChanged.invoke(controller.getEventDispatcher(), controller, playedIndex, C.SELECTION_REASON_INITIAL,
                "Initial selection", controller.getBufferedDurationUs(), controller.getBitrateEstimate());
        List<String> selected = texts(selections.getView());
        assertTrue(selected.toString(), selected.containsAll(List.of("Selections", "Initial", "Initial selection")));
        assertTrue(selected.toString(), selected.stream().anyMatch(t -> t.startsWith("320x180@")));
        assertTrue(selected.toString(), selected.stream().anyMatch(t -> t.startsWith("Estimate: ")));
    }

    @Test
    public void aLoadOfNoMeasurableTimeIsListed() throws Exception {
        DebugPagesHost host = Robolectric.buildActivity(DebugPagesHost.class).setup().get();
        SdkHost.start(host);
        DownloadsFragment downloads = new DownloadsFragment();
        host.getSupportFragmentManager().beginTransaction().add(host.pageIds[0], downloads).commit();
        host.getSupportFragmentManager().executePendingTransactions();

        // The server answers at once and the device clock stands still: the manifest loads in 0 ms.
        controller = host.playerView.getPlayerController();
        Bundle extras = new Bundle();
        extras.putString("INTENT_URL", server.url("/dash/manifest.mpd"));
        // INTENT_URL opens the same stream without RecordingPlayer. Without the clock-waiting
        // handler the server answers while elapsedRealtime stays unchanged.
        controller.openBundle(extras);
        Looping.idleUntil("the manifest listed", () -> texts(downloads.getView()).contains("Manifest"));
        // With 0 ms elapsed the page shows the speed as formatBitrate(0): a zero duration gives a
        // zero rate rather than an error.
        assertTrue(texts(downloads.getView()).toString(), texts(downloads.getView()).contains("Size: "
                + StringFormatter.formatBytes(server.files.get("/dash/manifest.mpd").length) + " Speed: " + StringFormatter.formatBitrate(0)));
    }

    /**
     * Depth first, children in index order, so texts come out in layout order. Views that are
     * neither a TextView nor a ViewGroup add nothing, and a null view gives an empty list.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }
}
