package com.branovex.playmaker.app.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.branovex.android.PlayerSDK;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.playmaker.app.data.CmsService;
import com.branovex.sdk.claws.ClawsService;
import com.branovex.sdk.downloader.DownloadService;
import com.branovex.sdk.playerui.LocalDashServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's part around the player screens: the local DASH server, the SDK started behind the
 * licence gate (its start-up state, kept in statics, is cleared first: the app's own start ran
 * into the native licence check), the app's bound services answering bindService, and assets in
 * the app's database.
 */
final class PlayerHost {

    final LocalDashServer server;

    PlayerHost() throws Exception {
        server = new LocalDashServer();
        Application app = RuntimeEnvironment.getApplication();
        // As on a device, unbinding does not report a disconnection (that is for a service crash).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        resetSdk();
        server.startSdk(app);
        waitFor("the SDK start", () -> flag("initialized"));
        bindService(DownloadService.class);
        bindService(ClawsService.class);
        bindService(CmsService.class);
    }

    void stop() {
        server.stop();
    }

    /** Saves an asset that plays the local DASH stream. */
    Asset saveAsset(long id, String name) {
        Asset asset = new Asset();
        asset.id = id;
        asset.name = name;
        asset.codec = "H264";
        asset.manifest = server.url("/dash/manifest.mpd");
        asset.save();
        return asset;
    }

    /** The intent the activity last started, built into the activity it names. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("Expected a start of " + type.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Service> T bindService(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), binder);
        return service;
    }

    /** Runs the main looper, the device's clock moving 10 ms a step, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        run(what, condition, 10);
    }

    /** Like waitFor, with the clock moving 100 ms a step, so that playback goes on faster. */
    static void playUntil(String what, BooleanSupplier condition) throws InterruptedException {
        run(what, condition, 100);
    }

    private static void run(String what, BooleanSupplier condition, long stepMs) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            Thread.sleep(5);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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

    private static void resetSdk() throws Exception {
        idle();
        try {
            PlayerSDK.waitForInit();
        } catch (Throwable ignored) {
            // Failed at the licence gate, as the app's own start does here.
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
    }
}
