/*
 * Registers a debug plug-in with a fullscreen overlay, starts the SDK with a player view, and
 * plays a local DASH manifest for two seconds. It then checks where the overlay sits in the view
 * tree and the data of its metric chart. The chart's data sets are looked up by label, and the
 * last "Buffer ahead" sample is compared with the seconds left in the stream. Finally the whole
 * decor view is drawn into a bitmap with native graphics and written out as a PNG.
 */
package com.branovex.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.sdk.debug.view.PlayerMetricChart;
import com.branovex.sdk.debug.view.PlayerStateChart;
import com.branovex.testing.RecordingPlayer;
import com.branovex.testing.SdkHost;
import com.branovex.testing.StreamServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * With the overlay switched on as the app's setting does, the debug plug-in lays its charts over
 * the player view, and while a stream plays the metric chart draws the buffer and bandwidth
 * figures of that playback. The screen is saved to target/debug-chart-overlay.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ChartOverlayTest {

    @Rule
    public final StreamServer server = new StreamServer();
    /** The app registered its own debug plug-in at start-up; this test registers one itself. */
    @Rule
    public final SdkHost.Registrations registrations = new SdkHost.Registrations(DebugPlugin.class,
            DebugPluginFactory.class, ChartControllerFactory.class, ChartOverlayPlugin.class);
    /**
     * Set in the test and destroyed in tearDown.
     */
    private PlayerController controller;

    @After
    public void tearDown() throws Exception {
        RecordingPlayer.destroy(controller);
    }

    @Test
    public void chartsShowOverThePlayerWithThePlaybacksStats() throws Exception {
        // Fullscreen position and the overlay switched on are what the view assertions below rely
        // on.
        PlayerSDK.registerPlugin(new DebugPlugin.DebugConfigBuilder()
                .setChartPosition(DebugPlugin.ChartPosition.Fullscreen)
                .setOverlayEnabled(true)
                .build());
        PlayerView playerView = SdkHost.startWithPlayerView();
        // The player view's context is the activity whose window is drawn at the end.
        Activity activity = (Activity) playerView.getContext();
        controller = playerView.getPlayerController();
        RecordingPlayer.play(controller, server.url("/dash/manifest.mpd"));
        // Two seconds of playback; the stats stamp their samples with the wall clock, so it moves
        // along with the main looper's clock.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }

        View overlay = playerView.findViewById(DebugPlugin.overlayViewId);
        assertNotNull(overlay);
        // The overlay is a direct child of the player view, and the controller returns the same
        // view for its id.
        assertSame(playerView, overlay.getParent());
        assertSame(overlay, controller.getView(DebugPlugin.overlayViewId));
        PlayerMetricChart metrics = overlay.findViewById(R.id.metricPlot);
        assertTrue(metrics.isShown());
        assertNotNull(overlay.findViewById(R.id.metricPlotABR));
        assertTrue(overlay.<PlayerStateChart>findViewById(R.id.statePlot).isShown());

        // The 4 s stream is buffered to its end while playing from the start: the buffer ahead is
        // the rest of the stream, about 2 s after 2 s of playback.
        Map<String, c.d.a.a.d.f_2<?>> sets = new HashMap<>();
        // Each element is cast to f_2 and keyed by getLabel, so the lookups below go by label
        // text.
        for (Object set : metrics.getData().c()) {
            sets.put(((c.d.a.a.d.f_2<?>) set).getLabel(), (c.d.a.a.d.f_2<?>) set);
        }
        // The message lists all labels present if any of the three is absent.
        assertTrue(sets.keySet().toString(), sets.keySet().containsAll(List.of("Buffer ahead", "Buffer behind", "Bandwidth est.")));
        List<? extends c.d.a.a.d.k> ahead = sets.get("Buffer ahead").getEntries();
        // More than 10 samples within 2 s shows the chart was fed repeatedly during playback.
        assertTrue(ahead.size() > 10);
        float last = ahead.get(ahead.size() - 1).getY();
        // 4 s of stream minus 2 s played leaves 2.0 s ahead, with 0.3 s allowed for timing.
        assertEquals(2.0f, last, 0.3f);

        // Sized from the decor view, so the image covers the whole window, overlay included.
        Bitmap screen = Bitmap.createBitmap(activity.getWindow().getDecorView().getWidth(),
                activity.getWindow().getDecorView().getHeight(), Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(screen));
        File file = new File("target/debug-chart-overlay.png");
        // FileOutputStream fails when the parent directory does not exist, so target/ is created
        // first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
