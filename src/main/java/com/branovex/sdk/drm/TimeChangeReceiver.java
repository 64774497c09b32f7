/*
 * Keeps stored DRM license timing in step with the device clock. On a clock-change broadcast it
 * shifts each key's server offset and expiry by how far the wall clock jumped relative to elapsed
 * realtime. On any broadcast it rebuilds every timed key with the current wall-clock and
 * elapsed-realtime readings, so the next shift is measured from now.
 */
package com.branovex.sdk.drm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.DrmKeyStorage;
import com.branovex.utils.Logger;

import java.util.Map;

public final class TimeChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcast actions still refresh each key's reference point below, but shift
        // nothing.
        boolean timeChangeDetected = Intent.ACTION_TIME_CHANGED.equals(intent.getAction());
        if (timeChangeDetected) {
            Logger.info("TimeChangeReceiver", "Detected time change");
        }
        if (PlayerSDK.storage == null) {
            Logger.warn("TimeChangeReceiver", "Player KeyStore is null, cannot get stored licenses");
            return;
        }
        long time = System.currentTimeMillis();
        long elapsedRealTime = SystemClock.elapsedRealtime();
        Map<String, DrmKeyStorage> knownKeys = PlayerSDK.storage.getAllKeys();
        if (knownKeys.size() == 0) {
            return;
        }
        for (String key : knownKeys.keySet()) {
            DrmKeyStorage drmKeyStorage = knownKeys.get(key);
            // A -1 expiry or sync time means the key carries no timing to adjust, so it keeps its
            // stored record.
            if (drmKeyStorage == null || drmKeyStorage.keyValidUntilMs == -1 || drmKeyStorage.syncLocalTime == -1) {
                continue;
            }
            long keyValidAdjusted = drmKeyStorage.keyValidUntilMs;
            long serverOffset = drmKeyStorage.serverToLocalOffsetMs;
            if (timeChangeDetected) {
                Logger.verbose("TimeChangeReceiver", "Adjusting key: " + key);
                // Wall clock minus elapsed realtime stays constant while the clock runs
                // undisturbed, so comparing it now and at sync gives the jump. Synced at 1,000,000
                // with elapsed 400,000, and now 5,000,000 with elapsed 500,000, chance is
                // 4,500,000 - 600,000 = 3,900,000 ms.
                long chance = time - elapsedRealTime - (drmKeyStorage.syncLocalTime - drmKeyStorage.syncElapsedTime);
                serverOffset += chance; // Adjust server offset
                // Keys valid until Long.MAX_VALUE are not shifted
                if (keyValidAdjusted != Long.MAX_VALUE) {
                    keyValidAdjusted += chance;
                }
                Logger.verbose("TimeChangeReceiver", "Key valid until: " + keyValidAdjusted);
            }
            PlayerSDK.storage.storeKey(key, new DrmKeyStorage(drmKeyStorage.keySetId, serverOffset, keyValidAdjusted, time, elapsedRealTime, drmKeyStorage.flags));
        }

    }
}
