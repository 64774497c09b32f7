package com.branovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.branovex.android.player.NativeLibraryLoader;
import com.branovex.android.player.PlayerComponent;
import com.branovex.android.player.PlayerViewPlugin;
import com.branovex.android.player.RendererFactory;
import com.branovex.android.player.SubtitleModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * SDK start-up: without the native libraries init ends in its own error path; behind the licence
 * gate it completes on the main thread, runs the plug-ins' init and the registries hold the core
 * modules that SubtitleModule registers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerSDKTest {

    /** A plug-in that records the init call the SDK makes once start-up is done. */
    static final class RecordingPlugin extends PluginBase {
        volatile Context initContext;

        @Override
        protected void init(Context context) {
            initContext = context;
        }
    }

    private Context context;

    @Before
    public void setUp() throws Throwable {
        context = RuntimeEnvironment.getApplication();
        resetSdk();
    }

    /**
     * PlayerSDK keeps its state in statics that outlive one test; an init started elsewhere is
     * awaited, its start-up permit returned (another test may not have run the main looper that
     * ends start-up) and the start-up flags cleared so that init runs again.
     */
    private static void resetSdk() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            PlayerSDK.waitForInit();
        } catch (Throwable ignored) {
            // not started, failed, or left unfinished by another test
        }
        Field permit = PlayerSDK.class.getDeclaredField("initSemaphore");
        permit.setAccessible(true);
        Semaphore semaphore = (Semaphore) permit.get(null);
        semaphore.drainPermits();
        semaphore.release();
        for (String name : new String[]{"appContext", "initError"}) {
            Field field = PlayerSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        for (String name : new String[]{"initialized", "initStarted"}) {
            Field field = PlayerSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
    }

    @Test
    public void initWithoutNativeLibrariesEndsInItsErrorPath() {
        NativeLibraryLoader.loadingEnabled = true;
        PlayerSDK.init(context, () -> null);

        Throwable initError = null;
        try {
            PlayerSDK.waitForInit();
        } catch (Throwable e) {
            initError = e;
        }
        assertTrue("native library load must fail here", initError instanceof UnsatisfiedLinkError);
        try {
            PlayerSDK.getContext();
            fail("the SDK must not count as initialized");
        } catch (RuntimeException e) {
            assertSame(initError, e.getCause());
        }
    }

    @Test
    public void initBehindTheGateCompletesAndRegistersTheCoreModules() throws Throwable {
        RecordingPlugin plugin = PlayerSDK.getPlugin(RecordingPlugin.class);
        if (plugin == null) {
            plugin = new RecordingPlugin();
            PlayerSDK.registerPlugin(plugin);
        }
        plugin.initContext = null;

        NativeLibraryLoader.loadingEnabled = false;
        PlayerSDK.init(context, () -> null);
        // The init thread posts the end of start-up to the main looper.
        long deadline = System.currentTimeMillis() + 5000;
        while (plugin.initContext == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        PlayerSDK.waitForInit();
        assertSame(context.getApplicationContext(), PlayerSDK.getContext());
        assertSame(PlayerSDK.getContext(), plugin.initContext);

        assertNotNull(PlayerSDK.getPlugin(SubtitleModule.class));
        assertNotNull(PlayerSDK.subtitleManager);
        assertTrue(PlayerSDK.storage != null && PlayerSDK.networkChecker != null && PlayerSDK.playerFactory != null);

        Set<String> streamPlugins = new HashSet<>();
        for (RendererFactory factory : PlayerSDK.getPlayerPlugins()) {
            streamPlugins.add(factory.getClass().getSimpleName());
        }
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
            if ("DefaultSubtitlesViewComponent".equals(viewPlugin.toString())) {
                subtitleViewPlugins++;
            }
        }
        assertEquals(1, subtitleViewPlugins);
    }
}
