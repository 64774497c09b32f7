// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.util.EventDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Estimates the bandwidth as the weighted median of recent transfer samples (bits per second),
 * each weighted by the square root of its bytes, keeping samples up to a maximum total weight.
 * Only network transfers count.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {

    /** Default estimate before any sample. */
    public static final long DEFAULT_INITIAL_BITRATE_ESTIMATE = 1_000_000;
    /** Default maximum total weight of the kept samples. */
    public static final int DEFAULT_SLIDING_WINDOW_MAX_WEIGHT = 2000;

    private static final int ELAPSED_MILLIS_FOR_ESTIMATE = 2000;
    private static final int BYTES_TRANSFERRED_FOR_ESTIMATE = 512 * 1024;

    /** Builds {@link DefaultBandwidthMeter}. */
    public static final class Builder {
        private final Context context;
        private long initialBitrateEstimate = DEFAULT_INITIAL_BITRATE_ESTIMATE;
        private int slidingWindowMaxWeight = DEFAULT_SLIDING_WINDOW_MAX_WEIGHT;

        /**
         * This stub stores the context but never uses it. ExoPlayer's builder uses it to choose
         * the default initial estimate for the device's country.
         */
        public Builder(Context context) {
            this.context = context == null ? null : context.getApplicationContext();
        }

        public Builder setSlidingWindowMaxWeight(int slidingWindowMaxWeight) {
            this.slidingWindowMaxWeight = slidingWindowMaxWeight;
            return this;
        }

        public Builder setInitialBitrateEstimate(long initialBitrateEstimate) {
            this.initialBitrateEstimate = initialBitrateEstimate;
            return this;
        }

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter(initialBitrateEstimate, slidingWindowMaxWeight);
        }
    }

    private final EventDispatcher<EventListener> eventDispatcher = new EventDispatcher<>();
    private final SlidingPercentile slidingPercentile;

    private int streamCount;
    private long sampleStartTimeMs;
    private long sampleBytesTransferred;
    private long totalElapsedTimeMs;
    private long totalBytesTransferred;
    private long bitrateEstimate;

    private DefaultBandwidthMeter(long initialBitrateEstimate, int maxWeight) {
        this.slidingPercentile = new SlidingPercentile(maxWeight);
        this.bitrateEstimate = initialBitrateEstimate;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public TransferListener getTransferListener() {
        return this;
    }

    @Override
    public void addEventListener(Handler eventHandler, EventListener eventListener) {
        eventDispatcher.addListener(eventHandler, eventListener);
    }

    @Override
    public void removeEventListener(EventListener eventListener) {
        eventDispatcher.removeListener(eventListener);
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        // Nothing to measure yet.
    }

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (!isNetwork) {
            return;
        }
        if (streamCount == 0) {
            sampleStartTimeMs = SystemClock.elapsedRealtime();
        }
        streamCount++;
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork,
            int bytes) {
        if (!isNetwork) {
            return;
        }
        sampleBytesTransferred += bytes;
    }

    @Override
    public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        // An end with no started network transfer is silently ignored here, whereas ExoPlayer's
        // DefaultBandwidthMeter fails a state check in that case.
        if (!isNetwork || streamCount <= 0) {
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        final int sampleElapsedTimeMs = (int) (nowMs - sampleStartTimeMs);
        totalElapsedTimeMs += sampleElapsedTimeMs;
        totalBytesTransferred += sampleBytesTransferred;
        if (sampleElapsedTimeMs > 0) {
            float bitsPerSecond = (sampleBytesTransferred * 8000f) / sampleElapsedTimeMs;
            slidingPercentile.addSample((int) Math.sqrt(sampleBytesTransferred), bitsPerSecond);
            if (totalElapsedTimeMs >= ELAPSED_MILLIS_FOR_ESTIMATE
                    || totalBytesTransferred >= BYTES_TRANSFERRED_FOR_ESTIMATE) {
                bitrateEstimate = (long) slidingPercentile.getPercentile(0.5f);
            }
            final long bytes = sampleBytesTransferred;
            final long estimate = bitrateEstimate;
            eventDispatcher.dispatch(new EventDispatcher.Event<EventListener>() {
                @Override
                public void sendTo(EventListener listener) {
                    listener.onBandwidthSample(sampleElapsedTimeMs, bytes, estimate);
                }
            });
        }
        if (--streamCount > 0) {
            sampleStartTimeMs = nowMs;
        }
        sampleBytesTransferred = 0;
    }

    /** Weighted samples; the oldest go once the total weight passes the maximum. */
    private static final class SlidingPercentile {

        private static final class Sample {
            int index;
            int weight;
            float value;
        }

        private static final Comparator<Sample> BY_INDEX = new Comparator<Sample>() {
            @Override
            public int compare(Sample a, Sample b) {
                return a.index - b.index;
            }
        };
        private static final Comparator<Sample> BY_VALUE = new Comparator<Sample>() {
            @Override
            public int compare(Sample a, Sample b) {
                return Float.compare(a.value, b.value);
            }
        };

        private final int maxWeight;
        private final ArrayList<Sample> samples = new ArrayList<>();
        private int nextSampleIndex;
        private int totalWeight;

        SlidingPercentile(int maxWeight) {
            this.maxWeight = maxWeight;
        }

        void addSample(int weight, float value) {
            Sample sample = new Sample();
            sample.index = nextSampleIndex++;
            sample.weight = weight;
            sample.value = value;
            samples.add(sample);
            totalWeight += weight;
            Collections.sort(samples, BY_INDEX);
            while (totalWeight > maxWeight && !samples.isEmpty()) {
                int excessWeight = totalWeight - maxWeight;
                Sample oldest = samples.get(0);
                if (oldest.weight <= excessWeight) {
                    totalWeight -= oldest.weight;
                    samples.remove(0);
                } else {
                    oldest.weight -= excessWeight;
                    totalWeight -= excessWeight;
                }
            }
        }

        /** The value at the percentile of the total weight, or NaN without samples. */
        float getPercentile(float percentile) {
            if (samples.isEmpty()) {
                return Float.NaN;
            }
            ArrayList<Sample> sorted = new ArrayList<>(samples);
            Collections.sort(sorted, BY_VALUE);
            float desiredWeight = percentile * totalWeight;
            int accumulatedWeight = 0;
            for (Sample sample : sorted) {
                accumulatedWeight += sample.weight;
                if (accumulatedWeight >= desiredWeight) {
                    return sample.value;
                }
            }
            return sorted.get(sorted.size() - 1).value;
        }
    }
}
