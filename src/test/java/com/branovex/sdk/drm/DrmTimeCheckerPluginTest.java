/*
 * Starts the SDK with DrmTimeCheckerPlugin registered and stores an offline licence that expired a
 * minute ago. It then opens a protected DASH stream from the local StreamServer, with a DRM
 * configuration naming that stored licence. The test polls until RecordingPlayer records a fatal
 * error, digs the BranovexPlayerException out of its cause chain and checks that no licence
 * request reached the server. The player is kept in a field so that tearDown destroys it even when
 * an assertion fails.
 */
package com.branovex.sdk.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.DrmKeyStorage;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.testing.Looping;
import com.branovex.testing.RecordingPlayer;
import com.branovex.testing.SdkHost;
import com.branovex.testing.ShadowDeviceDrm;
import com.branovex.testing.StreamServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The licence-expiry watchdog: the host registers the plug-in before the SDK starts (behind the
 * licence gate); a protected stream whose offline licence is stored but expired is opened, and the
 * watchdog, checking every second, reports the expired key as the session's error, which ends
 * playback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = ShadowDeviceDrm.class)
public class DrmTimeCheckerPluginTest {

    @Rule
    public final StreamServer stream = new StreamServer();
    @Rule
    public final SdkHost.Registrations registrations = new SdkHost.Registrations();
    private RecordingPlayer player;

    @After
    public void tearDown() {
        // The player is null when the test failed before it was built.
        if (player != null) {
            player.destroy();
        }
    }

    @Test
    public void expiredStoredLicenceIsReported() throws Exception {
        // Checks every second.
        SdkHost.register(new DrmTimeCheckerPlugin(1));
        SdkHost.start(RuntimeEnvironment.getApplication());
        // The offline licence of "asset-expired" ran out a minute ago.
        long now = System.currentTimeMillis();
        // The arguments are the key bytes, the server-to-local offset (0), the expiry (a minute
        // ago), the wall time of the last sync (an hour ago) and the elapsed realtime of that
        // sync.
        PlayerSDK.storage.storeKey("asset-expired", new DrmKeyStorage(new byte[]{1, 2, 3}, 0, now - 60_000,
                now - 3_600_000, SystemClock.elapsedRealtime()));

        player = new RecordingPlayer();
        Bundle extras = new Bundle();
        extras.putString("INTENT_URL", stream.url("/drm/stream.mpd"));
        // The third argument is the key under which the licence above was stored, so the player
        // finds the stored licence instead of asking the licence URL.
        extras.putParcelable("INTENT_DRM_CONFIGURATION",
                new DrmConfiguration(stream.url("/licence/offline"), true, "asset-expired"));
        player.controller.openBundle(extras);
        // The first supplier only builds the failure message from the errors seen so far; the
        // second is the condition being polled.
        Looping.runUntil(() -> "errors " + player.errors, () -> player.fatalError() != null);

        BranovexPlayerException expired = RecordingPlayer.findCause(player.fatalError().getCause(),
                BranovexPlayerException.class);
        assertNotNull(String.valueOf(player.fatalError().getCause()), expired);
        assertEquals(2, expired.getSeverity());
        assertEquals(18, expired.getType());
        assertTrue("the stored licence is used, none is fetched", stream.licenceRequests().isEmpty());
    }
}
