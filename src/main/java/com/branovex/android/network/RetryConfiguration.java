package com.branovex.android.network;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.upstream.RetryCounter;

/**
 * RetryCounter configuration
 */
public class RetryConfiguration implements Parcelable {

    /**
     * All fields are final, so one instance such as DEFAULT_RETRY can back several configurations
     * at once.
     */
    public final int maxRetryCount;
    public final long baseDelayMs;
    public final float backoffMultiplier;
    public final float jitterFactor;
    public final long maxDelayMs;

    /**
     * Retry once with an initial 1s delay, multiplier 2 and a max. delay of 5s
     */
    public static final RetryConfiguration SHORT_RETRY = new RetryConfiguration(1, 1000, 2f, 0.5f, 5000);
    /**
     * Retry 3 times with an initial 1s delay, multiplier 2 and a max. delay of 5s
     */
    public static final RetryConfiguration DEFAULT_RETRY = new RetryConfiguration(3, 1000, 2f, 0.5f, 5000);
    /**
     * Retry 6 times with an initial 1s delay, multiplier 2 and a max. delay of 5s
     */
    public static final RetryConfiguration LONG_RETRY = new RetryConfiguration(6, 1000, 2f, 0.5f, 5000);

    /**
     * @param maxRetryCount The maximum number of retries.
     * @param baseDelayMs The base delay in milliseconds.
     * @param backoffMultiplier The backoff multiplier for the delay
     * @param jitterFactor The jitter factor for the delay
     * @param maxDelayMs The maximum delay between two retries.
     */
    public RetryConfiguration(int maxRetryCount, long baseDelayMs, float backoffMultiplier, float jitterFactor, long maxDelayMs) {
        this.maxRetryCount = maxRetryCount;
        this.baseDelayMs = baseDelayMs;
        this.backoffMultiplier = backoffMultiplier;
        this.jitterFactor = jitterFactor;
        this.maxDelayMs = maxDelayMs;
    }

    /**
     * Read order and types must match writeToParcel: int, long, float, float, long.
     */
    protected RetryConfiguration(Parcel in) {
        this.maxRetryCount = in.readInt();
        this.baseDelayMs = in.readLong();
        this.backoffMultiplier = in.readFloat();
        this.jitterFactor = in.readFloat();
        this.maxDelayMs = in.readLong();
    }

    /**
     * Creates a new RetryCounter
     *
     * @return The RetryCounter, containing all information from this object.
     */
    public RetryCounter createRetryCounter() {
        // Each call returns a new counter, so retry progress is never shared between requests, and
        // the preset configurations stay reusable.
        return new RetryCounter(maxRetryCount, baseDelayMs, backoffMultiplier, jitterFactor, maxDelayMs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || RetryConfiguration.class != o.getClass()) return false;
        RetryConfiguration that = (RetryConfiguration) o;
        return maxRetryCount == that.maxRetryCount
                && baseDelayMs == that.baseDelayMs
                && backoffMultiplier == that.backoffMultiplier
                && jitterFactor == that.jitterFactor
                && maxDelayMs == that.maxDelayMs;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Uses the same five fields as equals; keep the two in step.
        result = 31 * result + Integer.valueOf(maxRetryCount).hashCode();
        result = 31 * result + Long.valueOf(baseDelayMs).hashCode();
        result = 31 * result + Float.valueOf(backoffMultiplier).hashCode();
        result = 31 * result + Float.valueOf(jitterFactor).hashCode();
        result = 31 * result + Long.valueOf(maxDelayMs).hashCode();
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.maxRetryCount);
        dest.writeLong(this.baseDelayMs);
        dest.writeFloat(this.backoffMultiplier);
        dest.writeFloat(this.jitterFactor);
        dest.writeLong(this.maxDelayMs);
    }

    public static final Creator<RetryConfiguration> CREATOR = new RetryConfigurationCreator();
}
