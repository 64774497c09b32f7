/*
 * A JUnit rule that sets up each test in order: it starts a local StreamServer, sets Robolectric's
 * unbind behaviour, starts the SDK and binds the app's services, and it stops the server
 * afterwards. Tests save Asset records whose manifest points at that server. After app code starts
 * an activity, startNext builds the started activity from the intent that was recorded. server is
 * set only in before, so saveAsset(long, String) works only inside a test running under the rule.
 */
package com.branovex.playmaker.app.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.branovex.playmaker.app.Host;
import com.branovex.playmaker.app.data.Asset;
import com.branovex.testing.SdkHost;
import com.branovex.testing.StreamServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's part around the player screens, as a rule: the {@link StreamServer}, the SDK
 * started behind the licence gate (the app's own start ran into the native licence check), the
 * app's bound services answering bindService, and assets in the app's database.
 */
final class PlayerHost extends ExternalResource {

    /**
     * Package-visible so tests can add files to the server and build URLs on it; null until before
     * runs.
     */
    StreamServer server;

    @Override
    protected void before() throws Throwable {
        // Started first, because every asset saved later takes its manifest URL from this server.
        server = new StreamServer().start();
        Application app = RuntimeEnvironment.getApplication();
        // As on a device, unbinding does not report a disconnection (that is for a service crash).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        SdkHost.start(app);
        Host.bindAppServices();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Saves an asset that plays the server's 4 s DASH stream. */
    Asset saveAsset(long id, String name) {
        return saveAsset(id, name, server.url("/dash/manifest.mpd"));
    }

    /**
     * Static so a test can point an asset at any manifest URL. The codec is always H264, and the
     * record is saved before it is returned, so a caller that changes fields must save it again.
     */
    static Asset saveAsset(long id, String name, String manifest) {
        Asset asset = new Asset();
        asset.id = id;
        asset.name = name;
        asset.codec = "H264";
        asset.manifest = manifest;
        asset.save();
        return asset;
    }

    /** The intent the activity last started, built into the activity it names. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing intent, or one naming another class, fails the test with both names given
        // instead of building the wrong activity. getNextStartedActivity also removes the intent
        // it returns, so each start can be taken only once.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("Expected a start of " + type.getSimpleName() + ", got " + intent);
        }
        // setup() takes the activity through create, start, resume and visible, as a launch on a
        // device would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
