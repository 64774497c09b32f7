/*
 * Broadcast receiver that writes one info log line with the current device time each time it is
 * triggered.
 */
package app.pendinguploads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Logs when the device clock is set, since ping timestamps and offsets follow that clock.
 */
class TimeChangeReceiver extends BroadcastReceiver {
    /**
     * Volatile because setLogger may run on a different thread from onReceive.
     */
    private volatile SdkCore logger;

    TimeChangeReceiver(SdkCore logger) {
        this.logger = logger;
    }

    void setLogger(SdkCore logger) {
        this.logger = logger;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once into a local so the null check and the log call see the same logger even if it
        // is swapped between them.
        SdkCore current = logger;
        if (current != null) {
            current.log('I', "Device time changed; now %d", DeviceInfo.getCurrentTime());
        }
    }
}
