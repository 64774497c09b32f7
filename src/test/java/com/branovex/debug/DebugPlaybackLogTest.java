/*
 * Switches on the debug plug-in's package-private log flags, plays a local DASH manifest, and
 * searches the Robolectric log under the tag DebugPlugin for the lines those flags produce. Each
 * call to assertLogged rereads the whole log and succeeds on the first line that starts with the
 * given text and contains every other part. Because of this, the order of the lines is not
 * checked.
 */
package com.branovex.debug;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.PlayerController;
import com.branovex.utils.StringFormatter;
import com.branovex.testing.Looping;
import com.branovex.testing.RecordingPlayer;
import com.branovex.testing.SdkHost;
import com.branovex.testing.StreamServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The debug plug-in registered as the app registers it, with this package's log flags on, writes
 * a playback's loads (start and end of the manifest download, with its size) and its player
 * events (configuration, period, video decoder) to the log.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugPlaybackLogTest {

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
        // Null when the test failed before a player was started.
        if (controller != null) {
            controller.destroy();
            // Advances the looper after destroy, so that work posted during the teardown runs
            // within this test.
            Looping.play(100);
        }
    }

    @Test
    public void logsThePlaybacksLoadsAndPlayerEvents() throws Exception {
        // As PlayMakerApp registers it (overlay off, the default position); the log flags have no
        // setter and are switched on from inside the package.
        DebugPlugin.DebugConfigBuilder builder = new DebugPlugin.DebugConfigBuilder()
                .setChartPosition(DebugPlugin.ChartPosition.Fullscreen)
                .setOverlayEnabled(false);
        // Fields set directly on the builder before build(), so the built plug-in carries them.
        builder.logDownloadStart = true;
        builder.logDownloadEnd = true;
        builder.playerEventLog = true;
        builder.enableDecoderEvents = true;
        PlayerSDK.registerPlugin(builder.build());

        controller = SdkHost.startWithPlayerView().getPlayerController();
        String manifestUrl = server.url("/dash/manifest.mpd");
        RecordingPlayer.play(controller, manifestUrl);

        // The expected size text comes from the same formatter applied to the manifest bytes the
        // server holds, so the check follows whatever format it produces.
        String loaded = "Loaded:" + StringFormatter.formatBytes(server.files.get("/dash/manifest.mpd").length);
        assertLogged("Player controller open playback state");
        assertLogged("Download started. Track:", "URI:" + manifestUrl);
        assertLogged("Download completed. Track:", "URI:" + manifestUrl, loaded);
        // 4000000 us is the 4 s length of this manifest's period.
        assertLogged("Period change to: id = 0 duration = 4000000 us");
        assertLogged("Video Decoder Enabled");
        // 320x180 is the size in the decoder's input format for this stream.
        assertLogged("Video Decoder Input Format Changed", "320x180");
    }

    /** Fails unless one line of the plug-in starts with the first text and holds the others. */
    private static void assertLogged(String start, String... parts) {
        // All messages for the tag are collected first so that the failure message can list them.
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DebugPlugin")) {
            lines.add(item.msg);
        }
        for (String line : lines) {
            // The flag starts true only when the prefix matches, and &= keeps it false once any
            // part is missing.
            boolean all = line.startsWith(start);
            for (String part : parts) {
                all &= line.contains(part);
            }
            if (all) {
                return;
            }
        }
        // Reached only when no line matched.
        throw new AssertionError("no line \"" + start + "\" with " + List.of(parts) + " in " + lines);
    }
}
