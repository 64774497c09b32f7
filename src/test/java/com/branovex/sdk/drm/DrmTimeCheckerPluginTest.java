package com.branovex.sdk.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.player.DrmKeyStorage;
import com.branovex.android.player.ProtectedStream;
import com.branovex.android.player.ShadowOfflineDrm;
import com.branovex.android.player.exceptions.BranovexPlayerException;

import org.junit.After;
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
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = ShadowOfflineDrm.class)
public class DrmTimeCheckerPluginTest {

    private ProtectedStream stream;

    @After
    public void tearDown() {
        if (stream != null) {
            stream.close();
        }
    }

    @Test
    public void expiredStoredLicenceIsReported() throws Exception {
        if (PlayerSDK.getPlugin(DrmTimeCheckerPlugin.class) == null) {
            // Checks every second.
            PlayerSDK.registerPlugin(new DrmTimeCheckerPlugin(1));
        }
        stream = new ProtectedStream(RuntimeEnvironment.getApplication());
        // The offline licence of "asset-expired" ran out a minute ago.
        long now = System.currentTimeMillis();
        PlayerSDK.storage.storeKey("asset-expired", new DrmKeyStorage(new byte[]{1, 2, 3}, 0, now - 60_000,
                now - 3_600_000, SystemClock.elapsedRealtime()));

        stream.open(RuntimeEnvironment.getApplication(),
                new DrmConfiguration(stream.url("/licence/offline"), true, "asset-expired"));
        stream.runUntil(() -> stream.fatalError() != null);

        BranovexPlayerException expired = ProtectedStream.findCause(stream.fatalError().getCause(),
                BranovexPlayerException.class);
        assertNotNull(String.valueOf(stream.fatalError().getCause()), expired);
        assertEquals(2, expired.getSeverity());
        assertEquals(18, expired.getType());
        assertTrue("the stored licence is used, none is fetched", stream.licenceRequests.isEmpty());
    }
}
