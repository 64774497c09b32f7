/*
 * Stores three licences in a fresh FileStorage: one with an expiry and sync times, one with an
 * unlimited expiry, and one made without timing. It then sends the TIME_CHANGED broadcast and
 * idles the main looper so the receiver runs. The size of the jump is recovered from the timed
 * licence's new sync pair, and every expected value is checked against it.
 */
package com.branovex.sdk.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.FileStorage;
import com.branovex.android.player.DrmKeyStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The wall clock is set an hour ahead: the system's TIME_SET broadcast reaches the receiver the
 * manifest declares, which moves the expiry and server offset of every stored licence by the jump
 * and measures later jumps from now. Licences without timing, or unlimited ones, keep their expiry.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeChangeReceiverTest {

    private static final long HOUR = 3_600_000L;

    @Test
    public void clockChangeShiftsStoredExpiries() {
        Context context = RuntimeEnvironment.getApplication();
        // Storage is set directly and the SDK is not started, so only the receiver the manifest
        // declares reacts.
        PlayerSDK.storage = new FileStorage(context);
        long now = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        // Synced with the server when the wall clock read an hour less than now for the same
        // elapsed time: the clock has since been put an hour ahead.
        PlayerSDK.storage.storeKey("timed", new DrmKeyStorage(new byte[]{1}, 500, now + 10 * HOUR, now - HOUR, elapsed));
        PlayerSDK.storage.storeKey("unlimited", new DrmKeyStorage(new byte[]{2}, 0, Long.MAX_VALUE, now - HOUR, elapsed));
        PlayerSDK.storage.storeKey("untimed", new DrmKeyStorage(new byte[]{3}));

        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        DrmKeyStorage timed = PlayerSDK.storage.get("timed");
        // The jump is how far wall-minus-elapsed moved between the stored sync and the receiver's
        // new one: one hour plus the milliseconds the test took, hence the ten-second upper bound.
        long jump = (timed.syncLocalTime - timed.syncElapsedTime) - (now - HOUR - elapsed);
        assertTrue("jump " + jump, jump >= HOUR && jump < HOUR + 10_000);
        assertEquals(now + 10 * HOUR + jump, timed.keyValidUntilMs);
        assertEquals(500 + jump, timed.serverToLocalOffsetMs);
        // The elapsed anchor is kept; only the wall-clock side of the pair moves.
        assertEquals(elapsed, timed.syncElapsedTime);

        DrmKeyStorage unlimited = PlayerSDK.storage.get("unlimited");
        // Adding the jump to Long.MAX_VALUE would wrap in long arithmetic, so an unlimited expiry
        // stays as it is, while its offset of 0 still gains the jump.
        assertEquals(Long.MAX_VALUE, unlimited.keyValidUntilMs);
        assertEquals(jump, unlimited.serverToLocalOffsetMs);
        assertEquals(timed.syncLocalTime, unlimited.syncLocalTime);

        DrmKeyStorage untimed = PlayerSDK.storage.get("untimed");
        assertEquals(-1, untimed.keyValidUntilMs);
        assertEquals(-1, untimed.syncLocalTime);
    }
}
