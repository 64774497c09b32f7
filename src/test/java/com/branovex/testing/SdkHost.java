/*
 * Puts PlayerSDK into a known state for each test by reaching its private statics through
 * reflection. start adds fake decoders, waits out and clears any earlier start-up, disables native
 * loading, points registration at a closed port, and runs init until the initialized flag is set;
 * startWithPlayerView wraps that in an activity. register, unregister and the Registrations rule
 * edit or snapshot the plug-in registries, and bindService wires a service for binding. get and
 * set turn a missing field into an AssertionError, so the test fails at that point.
 */
package com.branovex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import com.branovex.android.PlayerSDK;
import com.branovex.android.PluginBase;
import com.branovex.android.network.DefaultConnectivityCheck;
import com.branovex.android.network.HttpDataSourceCreator;
import com.branovex.android.player.NativeLibraryLoader;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * The device and host around the SDK. PlayerSDK keeps its start-up state and its registries in
 * statics that outlive a test (all tests of a run share them), so a test starts it here: the
 * start-up state an earlier test left is cleared, the device gets H.264 and AAC decoders, and the
 * SDK starts behind the licence gate (no native loading, a licence loader without data, the
 * licence registration pointed at a closed port of this machine).
 */
public final class SdkHost {

    /** PlayerSDK's registries of plug-ins and of what they register. */
    private static final String[] REGISTRIES = {"pluginsByClass", "drmComponentsByClass", "renderers", "playerPlugins",
            "downloadablePlugins", "playerViewPlugins", "playerControllerPlugins"};

    private SdkHost() {
    }

    /** Adds the decoders, clears the start-up state and starts the SDK; returns once it is started. */
    public static void start(Context context) {
        addDecoders();
        reset();
        // Native libraries then stay unloaded, so a test that reaches a native call gets a
        // LinkageError, as the subtitle tests expect.
        NativeLibraryLoader.loadingEnabled = false;
        PlayerSDK.networkChecker = new DefaultConnectivityCheck(context.getApplicationContext(), null);
        // Port 0 gets a free port from the system; the socket closes at the end of the try, so
        // that port has no listener and registration requests are refused at once.
        try (ServerSocket closed = new ServerSocket(0)) {
            PlayerController.registrationUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/register/";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Start-up goes on after init, so the looper runs until the private initialized flag is
        // true, or fails after Looping's timeout.
        PlayerSDK.init(context, () -> null);
        Looping.runUntil("the SDK start", () -> (Boolean) get("initialized"));
    }

    /** Starts the SDK from a new activity that shows a PlayerView, as a player screen does; returns the view. */
    public static PlayerView startWithPlayerView() {
        // setup() takes the activity through create, start and resume, so it is a live activity
        // before the SDK starts from it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        start(activity);
        PlayerView playerView = new PlayerView(activity);
        activity.setContentView(playerView);
        return playerView;
    }

    /**
     * Clears the start-up state, so that the next init runs for this test's application. A start-up
     * still running (the app's own, ending at the licence gate) is waited for first; a permit that
     * an earlier test's start-up kept (its end was due on a main looper that test no longer ran) is
     * returned. The licence store goes too: init makes the one of this application.
     */
    public static void reset() {
        // The wait is bounded: after TIMEOUT_MS the reset goes ahead even if a start-up thread is
        // still alive.
        long deadline = System.currentTimeMillis() + Looping.TIMEOUT_MS;
        while (startUpRunning() && System.currentTimeMillis() < deadline) {
            Looping.sleep(5);
        }
        // Idling runs anything the finished start-up posted to the main looper before its state is
        // cleared.
        Looping.idle();
        Semaphore permit = (Semaphore) get("initSemaphore");
        // Draining and then releasing one leaves exactly one permit whatever the count was: 0
        // becomes 1, and 1 or more also becomes 1.
        permit.drainPermits();
        permit.release();
        set("appContext", null);
        set("initError", null);
        set("initialized", false);
        set("initStarted", false);
        PlayerSDK.storage = null;
    }

    /** Registers the plug-ins in place of any of their classes registered before (by the app or another test). */
    public static void register(PluginBase... plugins) {
        for (PluginBase plugin : plugins) {
            ((Map<?, ?>) get("pluginsByClass")).remove(plugin.getClass());
            PlayerSDK.registerPlugin(plugin);
        }
    }

    /** Drops every registration of the given classes (plug-ins and what they registered). */
    public static void unregister(Class<?>... types) {
        // Map registries lose entries by key; list registries lose entries whose own class is
        // listed, so an instance of a subclass stays.
        List<Class<?>> classes = Arrays.asList(types);
        for (String name : REGISTRIES) {
            Object registry = get(name);
            if (registry instanceof Map) {
                ((Map<?, ?>) registry).keySet().removeIf(classes::contains);
            } else {
                ((Collection<?>) registry).removeIf(entry -> classes.contains(entry.getClass()));
            }
        }
    }

    /**
     * A rule that notes the registries and the HTTP source creator before the test (the app's, or
     * an earlier test's) and drops the registrations of the given classes; after the test it puts
     * them back, so that what the test registers does not reach later tests.
     */
    public static final class Registrations extends ExternalResource {
        private final Class<?>[] dropped;
        /**
         * Copies of the registries as they were before the test, by field name, kept apart from
         * the live collections.
         */
        private final Map<String, Object> saved = new HashMap<>();
        /**
         * PlayerSDK.eventSink as it was before the test, put back in after().
         */
        private HttpDataSourceCreator eventSink;

        public Registrations(Class<?>... dropped) {
            this.dropped = dropped;
        }

        @Override
        protected void before() {
            for (String name : REGISTRIES) {
                Object registry = get(name);
                // Each registry is copied into a new HashMap or ArrayList, so later changes to the
                // live registry leave the copy as it was.
                saved.put(name, registry instanceof Map ? new HashMap<>((Map<?, ?>) registry)
                        : new ArrayList<>((List<?>) registry));
            }
            eventSink = PlayerSDK.eventSink;
            // Classes are dropped after the snapshot, so after() brings them back as well.
            unregister(dropped);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        protected void after() {
            for (String name : REGISTRIES) {
                Object registry = get(name);
                if (registry instanceof Map) {
                    ((Map) registry).clear();
                    ((Map) registry).putAll((Map) saved.get(name));
                } else {
                    ((List) registry).clear();
                    ((List) registry).addAll((List) saved.get(name));
                }
            }
            PlayerSDK.eventSink = eventSink;
        }
    }

    /**
     * The device's decoders: H.264 (main and high profile, up to 1080p) and AAC. The player looks
     * them up once per process, so that lookup is cleared.
     */
    private static void addDecoders() {
        addDecoder("c2.test.avc.decoder", MediaFormat.createVideoFormat("video/avc", 1920, 1080),
                new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible},
                CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh);
        addDecoder("c2.test.aac.decoder", MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), null,
                CodecProfileLevel.AACObjectLC);
        try {
            // Clearing the lookup cache makes the next query see the decoders added above, rather
            // than a result cached by an earlier test.
            Field cache = MediaCodecUtil.class.getDeclaredField("decoderInfosCache");
            cache.setAccessible(true);
            synchronized (MediaCodecUtil.class) {
                ((Map<?, ?>) cache.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates the service and lets bindService calls for it answer with its binder, as the system does. */
    public static <T extends Service> T bindService(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        // create() runs onCreate; the binder from onBind is then registered so that bindService
        // with an equal intent connects to this instance.
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    private static boolean startUpRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The start-up thread is matched by its binary class name, PlayerSDK's name plus
            // "$InitThread", so the nested class need not be referenced.
            if (thread.isAlive() && thread.getClass().getName().equals(PlayerSDK.class.getName() + "$InitThread")) {
                return true;
            }
        }
        return false;
    }

    private static void addDecoder(String name, MediaFormat format, int[] colorFormats, int... profiles) {
        // Every profile gets the level AVCLevel51, the AAC entry included; colorFormats is null
        // for the AAC decoder.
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

    private static Object get(String name) {
        try {
            // getDeclaredField finds PlayerSDK's own private fields; setAccessible lifts the
            // access check, and the target is null because the fields are static.
            Field field = PlayerSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(String name, Object value) {
        try {
            Field field = PlayerSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
