/*
 * Immutable ad tag settings (tag url, stall timeout in ms, schedule delay in ms) that can be built
 * with the builder or from a url alone, and moved through a ParcelableBundle under three fixed
 * string keys. fromBundle and toBundle mirror each other, so a config written by toBundle reads
 * back as an equal one, and equals and hashCode cover the same three fields.
 */
package com.branovex.ima;

import android.os.Bundle;

import com.branovex.android.analytics.ParcelableBundle;
import com.google.android.exoplayer2.util.Util;

public final class AdTagConfig {

    public static final class Builder {
        /**
         * Defaults used when a setter or bundle key is absent: 3000 ms stall timeout, 1500 ms
         * schedule delay and a null url.
         */
        private int stallTimeoutMs = 3000;
        private String url = null;
        private long scheduleDelayMs = 1500L;

        public Builder setStallTimeoutMs(int stallTimeoutMs) {
            this.stallTimeoutMs = stallTimeoutMs;
            return this;
        }

        public Builder setScheduleDelayMs(long scheduleDelayMs) {
            this.scheduleDelayMs = scheduleDelayMs;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public AdTagConfig build() {
            return new AdTagConfig(this);
        }
    }

    private static final String TAG_URL_KEY = "TAG_URL_KEY";
    private static final String TAG_STALL_TIMEOUT_KEY = "TAG_STALL_TIMEOUT_KEY";
    private static final String SCHEDULE_DELAY_MS_KEY = "SCHEDULE_DELAY_MS_KEY";

    public final int stallTimeoutMs;
    public final String url;
    public final long scheduleDelayMs;

    private AdTagConfig(Builder builder) {
        url = builder.url;
        stallTimeoutMs = builder.stallTimeoutMs;
        scheduleDelayMs = builder.scheduleDelayMs;
    }

    /**
     * Keeps the builder defaults for the timeout and delay, e.g. new AdTagConfig(url) has
     * stallTimeoutMs 3000 and scheduleDelayMs 1500.
     */
    public AdTagConfig(String url) {
        this(new Builder().setUrl(url));
    }

    /**
     * A null bundle or null extras yields a default config with a null url; each missing key falls
     * back to the builder's current value, which is still the default at that point.
     */
    static AdTagConfig fromBundle(ParcelableBundle bundle) {
        final Builder builder = new Builder();
        if (bundle != null && bundle.extras != null) {
            Bundle b = bundle.extras;
            builder.setUrl(b.getString(TAG_URL_KEY, builder.url));
            builder.setStallTimeoutMs(b.getInt(TAG_STALL_TIMEOUT_KEY, builder.stallTimeoutMs));
            builder.setScheduleDelayMs(b.getLong(SCHEDULE_DELAY_MS_KEY, builder.scheduleDelayMs));
        }
        return builder.build();
    }


    public ParcelableBundle toBundle() {
        Bundle b = new Bundle();
        b.putString(TAG_URL_KEY, url);
        b.putInt(TAG_STALL_TIMEOUT_KEY, stallTimeoutMs);
        b.putLong(SCHEDULE_DELAY_MS_KEY, scheduleDelayMs);
        return new ParcelableBundle(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdTagConfig that = (AdTagConfig) o;

        if (!Util.areEqual(url, that.url)) return false;
        if (stallTimeoutMs != that.stallTimeoutMs) return false;
        return scheduleDelayMs == that.scheduleDelayMs;

    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal configs hash alike; a null
        // url contributes 0.
        int result = 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + Integer.valueOf(stallTimeoutMs).hashCode();
        result = 31 * result + Long.valueOf(scheduleDelayMs).hashCode();
        return result;
    }
}
