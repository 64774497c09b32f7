/*
 * Reacts to a broadcast by reading the current idle state from PowerManager and copying it into
 * PingManager's paused flag, which the upload side reads.
 */
package app.pendinguploads;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Pauses the upload of cached pings while the device is in idle (doze) mode.
 */
@TargetApi(23)
class IdleModeReceiver extends BroadcastReceiver {
    private final SdkCore logger;

    IdleModeReceiver(SdkCore logger) {
        this.logger = logger;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PingManager pingManager = (logger != null) ? logger.getPingManager() : null;
        if (power != null && pingManager != null) {
            // isDeviceIdleMode exists from API 23 on, hence the target level; the state is read
            // afresh rather than taken from the intent.
            boolean idle = power.isDeviceIdleMode();
            pingManager.setPaused(idle);
            logger.log('D', "Device idle mode %s; ping upload %s", idle ? "on" : "off", idle ? "paused" : "resumed");
        }
    }
}
