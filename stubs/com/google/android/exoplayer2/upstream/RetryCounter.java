// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

import java.util.Random;

/**
 * Counts the attempts of a load and gives the delay before each retry: an exponential backoff
 * from a base delay, with random jitter, capped at a maximum. This build's replacement for a
 * fixed retry count.
 */
public final class RetryCounter {

    /** Retries of on-demand loads: 3 retries, 1 s base delay, backoff 2, jitter 0.5, at most 5 s. */
    public static final RetryCounter DEFAULT_VOD = new RetryCounter(3, 1000, 2f, 0.5f, 5000);
    /** Retries of live loads: 6 retries, 0.5 s base delay, backoff 2, jitter 0.5, at most 4 s. */
    public static final RetryCounter DEFAULT_LIVE = new RetryCounter(6, 500, 2f, 0.5f, 4000);

    private static final Random random = new Random();

    /** Attempts in all: the first load plus the retries. */
    public final int maxAttempts;
    public final int maxRetries;
    public final long baseDelayMs;
    public final float backoffMultiplier;
    public final float jitterFactor;
    public final long maxDelayMs;

    private int currentAttempt;

    public RetryCounter(int maxRetries, long baseDelayMs, float backoffMultiplier, float jitterFactor,
            long maxDelayMs) {
        this.maxRetries = maxRetries;
        this.maxAttempts = maxRetries + 1;
        this.baseDelayMs = baseDelayMs;
        this.backoffMultiplier = backoffMultiplier;
        this.jitterFactor = jitterFactor;
        this.maxDelayMs = maxDelayMs;
        this.currentAttempt = 1;
    }

    /** A counter with the same settings, at its first attempt. */
    public RetryCounter copy() {
        return new RetryCounter(maxRetries, baseDelayMs, backoffMultiplier, jitterFactor, maxDelayMs);
    }

    /** The attempt now running, from 1. */
    public synchronized int getCurrentAttempt() {
        return currentAttempt;
    }

    /** Whether another attempt may be made. */
    public synchronized boolean hasMoreAttempts() {
        return currentAttempt < maxAttempts;
    }

    /**
     * Starts the next attempt and returns how long to wait before it, in milliseconds: the base
     * delay times backoff^(retry - 1), moved by up to +/- jitter of itself, at most the maximum.
     */
    public synchronized long attempt() {
        int retry = currentAttempt;
        currentAttempt++;
        double delay = baseDelayMs * Math.pow(backoffMultiplier, retry - 1);
        if (jitterFactor > 0) {
            delay += delay * jitterFactor * (2 * random.nextDouble() - 1);
        }
        return Math.max(0, Math.min(maxDelayMs, Math.round(delay)));
    }

    /** Starts counting again from the first attempt. */
    public synchronized void reset() {
        currentAttempt = 1;
    }
}
