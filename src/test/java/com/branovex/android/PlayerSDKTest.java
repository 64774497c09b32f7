/*
 * Tests PlayerSDK start-up and licence handling, resetting through SdkHost before each test. The
 * first test lets native loading run, expects it to fail, and checks that waitForInit rethrows
 * that error and that getContext reports it as its cause. The second turns loading off and
 * registers a recording plug-in. It polls until the plug-in's init has run, then reads the static
 * registries by class name. The third opens a stream whose licence registration the local server
 * refuses, then waits for the fatal error and the return to Idle.
 */
package com.branovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;

import com.branovex.android.player.NativeLibraryLoader;
import com.branovex.android.player.PlayerComponent;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerViewPlugin;
import com.branovex.android.player.RendererFactory;
import com.branovex.android.player.SubtitleModule;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.testing.Looping;
import com.branovex.testing.RecordingPlayer;
import com.branovex.testing.SdkHost;
import com.branovex.testing.StreamServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * SDK start-up: without the native libraries init ends in its own error path; behind the licence
 * gate it completes on the main thread, runs the plug-ins' init and the registries hold the core
 * modules that SubtitleModule registers. A player's licence registration that the server refuses
 * stops the player with the licence error.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerSDKTest {

    /** A plug-in that records the init call the SDK makes once start-up is done. */
    static final class RecordingPlugin extends PluginBase {
        /**
         * volatile, so a value written on the SDK side is seen by the test's polling check.
         */
        volatile Context initContext;

        @Override
        protected void init(Context context) {
            initContext = context;
        }
    }

    @Rule
    public final StreamServer server = new StreamServer();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // PlayerSDK keeps its registries and state in static fields, so each test starts from a
        // reset host.
        SdkHost.reset();
    }

    @Test
    public void initWithoutNativeLibrariesEndsInItsErrorPath() {
        // A static switch: true makes init attempt the real native load, which this test expects
        // to fail.
        NativeLibraryLoader.loadingEnabled = true;
        PlayerSDK.init(context, () -> null);

        Throwable initError = null;
        try {
            // After a failed start-up, waitForInit throws the error init ended with instead of
            // returning.
            PlayerSDK.waitForInit();
        } catch (Throwable e) {
            initError = e;
        }
        assertTrue("native library load must fail here", initError instanceof UnsatisfiedLinkError);
        try {
            PlayerSDK.getContext();
            fail("the SDK must not count as initialized");
        } catch (RuntimeException e) {
            // The cause is the same error object, so getContext reports the real start-up failure.
            assertSame(initError, e.getCause());
        }
    }

    @Test
    public void initBehindTheGateCompletesAndRegistersTheCoreModules() throws Throwable {
        RecordingPlugin plugin = new RecordingPlugin();
        SdkHost.register(plugin);

        // With loading off, init continues past the native step.
        NativeLibraryLoader.loadingEnabled = false;
        PlayerSDK.init(context, () -> null);
        // The init thread posts the end of start-up to the main looper.
        Looping.runUntil("the end of start-up", () -> plugin.initContext != null);

        PlayerSDK.waitForInit();
        // The SDK keeps the application context, and the plug-in receives that same object.
        assertSame(context.getApplicationContext(), PlayerSDK.getContext());
        assertSame(PlayerSDK.getContext(), plugin.initContext);

        assertNotNull(PlayerSDK.getPlugin(SubtitleModule.class));
        assertNotNull(PlayerSDK.subtitleManager);
        assertTrue(PlayerSDK.storage != null && PlayerSDK.networkChecker != null && PlayerSDK.playerFactory != null);

        Set<String> streamPlugins = new HashSet<>();
        for (RendererFactory factory : PlayerSDK.getPlayerPlugins()) {
            streamPlugins.add(factory.getClass().getSimpleName());
        }
        // containsAll allows extra stream plug-ins; only these four must be present.
        assertTrue(streamPlugins.toString(), streamPlugins.containsAll(
                Set.of("DashPlugin", "HlsPlayerPlugin", "SsPlugin", "ExtractorPlayerPlugin")));

        Set<String> components = new HashSet<>();
        for (PlayerComponent component : PlayerSDK.getRenderers()) {
            components.add(component.getClass().getSimpleName());
        }
        assertTrue(components.toString(), components.containsAll(Set.of("DefaultRendererProvider",
                "WidevineSessionFactory", "DrmProviderFactory", "DefaultSubtitleComponent")));

        int subtitleViewPlugins = 0;
        for (PlayerViewPlugin viewPlugin : PlayerSDK.getPlayerViewPlugins()) {
            // View plug-ins are matched by their toString text, not by class name.
            if ("DefaultSubtitlesViewComponent".equals(viewPlugin.toString())) {
                subtitleViewPlugins++;
            }
        }
        // Exactly one is expected, so the subtitle view plug-in must not be registered twice.
        assertEquals(1, subtitleViewPlugins);
    }

    @Test
    public void refusedRegistrationStopsThePlayerWithTheLicenceError() {
        SdkHost.start(context);
        // The licence loader is a static supplier; its bytes reach the server as text in the
        // CL-KEY header, which is checked below.
        PlayerSDK.licenseLoader = () -> "app-licence".getBytes(StandardCharsets.UTF_8);
        // The registration request goes to the local server.
        PlayerController.registrationUrl = server.url("/licence/register/");
        RecordingPlayer player = new RecordingPlayer();

        Bundle extras = new Bundle();
        extras.putString("INTENT_URL", server.url("/dash/stream.mpd"));
        // Opening the stream starts the licence registration, which the server refuses.
        player.controller.openBundle(extras);
        Looping.runUntil("the licence error", () -> player.fatalError() != null);

        BranovexPlayerException error = player.fatalError();
        // Both the error type and the cause text come from the refused registration. The first
        // licence request the server saw carried the loaded key.
        assertEquals(23, error.getType());
        assertEquals("Acme Player License invalid: licence refused", error.getCauseMessage());
        assertEquals("app-licence", server.licenceRequests().get(0).headers.getFirst("CL-KEY"));
        // The fatal error is seen before the controller settles, so a second wait covers the stop
        // back to Idle.
        Looping.runUntil("the stop", () -> player.controller.getPlaybackState() == PlayerController.PlaybackState.Idle);
    }
}
