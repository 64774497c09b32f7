/*
 * A labelled time range with a URI and an enabled flag that starts false; the end can change
 * later, but the start cannot.
 */
package com.branovex.android.player;

import android.net.Uri;

public class TimeWindow {
    private boolean enabled;
    public final long startTime;
    private long endTime;
    public final String label;
    public final Uri uri;

    public TimeWindow(long startTime, long endTime, String label, Uri uri) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.label = label;
        this.uri = uri;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isInRange(long time) {
        // A negative end matches no time; otherwise both ends are inclusive, so start 10 and end
        // 20 accept 10 and 20 but not 21.
        if (this.endTime < 0) {
            return false;
        } else {
            return time >= startTime && time <= endTime;
        }
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
