package com.branovex.android.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.branovex.android.player.DrmKeyStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Offline licences stored by one FileStorage are found by another over the same app (as after a
 * restart), until removed or cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class FileStorageTest {

    @Test
    public void licencesOutliveTheInstanceThatStoredThem() {
        Context context = RuntimeEnvironment.getApplication();
        new FileStorage(context).storeKey("offline-1", new DrmKeyStorage(new byte[]{1, 2, 3}, 500L, 4600000L, 1000500L, 42L, 7));
        new FileStorage(context).storeKey("offline-2", new DrmKeyStorage(new byte[]{9}));

        Storage restarted = new FileStorage(context);
        DrmKeyStorage key = restarted.get("offline-1");
        assertArrayEquals(new byte[]{1, 2, 3}, key.keySetId);
        assertEquals(500L, key.serverToLocalOffsetMs);
        assertEquals(4600000L, key.keyValidUntilMs);
        assertEquals(1000500L, key.syncLocalTime);
        assertEquals(42L, key.syncElapsedTime);
        assertEquals(7, key.flags);
        assertEquals(-1L, restarted.get("offline-2").keyValidUntilMs);
        assertEquals(2, restarted.getAllKeys().size());

        restarted.remove("offline-1");
        assertNull(new FileStorage(context).get("offline-1"));
        new FileStorage(context).clear();
        assertEquals(0, new FileStorage(context).getAllKeys().size());
    }
}
