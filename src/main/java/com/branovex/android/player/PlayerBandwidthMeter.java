/*
 * Estimates network bitrate by sampling the byte counts of transfers it tracks, feeding each
 * sample to the inherited estimator and to event listeners. A transfer is tracked only while a
 * DataSpecKey for it is in activeTransfers; this class only looks keys up and clears the map, and
 * non-network transfers are ignored. onTransferStart stamps a key's start and sample times,
 * onBytesTransferred accumulates bytes and emits a sample once a time or byte threshold is
 * crossed, and onTransferEnd flushes the unsampled remainder and records the transfer's duration.
 * attach and detach register the load listener with the player, and the Builder writes the
 * estimator settings as strings into a Configuration.
 */
package com.branovex.android.player;

import android.net.Uri;
import android.os.Handler;

import com.branovex.abr.gen.Configuration;
import com.branovex.abr.gen.DefaultBandwidthMeter;
import com.branovex.utils.BandwidthTracker;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.EventDispatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Bandwidth meter that samples the network transfers of the tracked data specs.
 */
public final class PlayerBandwidthMeter extends DefaultBandwidthMeter implements BandwidthMeter, TransferListener, BandwidthTracker {

    /**
     * May be null; then attach and detach do nothing with load listeners.
     */
    private final PlayerController player;
    /**
     * All key timestamps come from this clock's elapsedRealtime, so differences between them are
     * durations in ms.
     */
    final Clock clock;

    /**
     * Receives Builder.maxBufferBytes, 3,145,728 bytes by default.
     */
    private final int bytesThreshold;
    /**
     * Receives the Builder's minBufferBytes value, 1500 by default.
     */
    private final int timeThresholdMs;
    private final SampleListener sampleListener;
    private final EventDispatcher<BandwidthMeter.EventListener> eventDispatcher;

    /**
     * Milliseconds from start to end of the most recently ended tracked transfer; 0 until one
     * ends.
     */
    private long lastTransferTimeMs;
    /**
     * Built with a reference to this meter; attach adds it to the player and detach removes it.
     */
    private LoadEventListener listener = new LoadTimeTrackingListener(this);

    /**
     * Each key maps to itself, so a lookup key freshly built from a DataSpec returns the stored
     * instance that holds the counters; equality ignores dataType and trackType.
     */
    final Map<DataSpecKey, DataSpecKey> activeTransfers = new HashMap<>();

    interface SampleListener {
        /**
         * A sample got taken
         *
         * @param elapsedMs        The time since the start of the transfer
         * @param bytesTransferred The byte count transferred so far
         * @param length           The length of the transferred data spec
         */
        void onSample(long elapsedMs, long bytesTransferred, long length);
    }

    /**
     * Private, so instances come only from Builder.build.
     */
    private PlayerBandwidthMeter(Configuration configuration, int bytesThreshold, int timeThresholdMs, SampleListener sampleListener, PlayerController player) {
        super(configuration);
        this.sampleListener = sampleListener;
        this.player = player;
        this.eventDispatcher = new EventDispatcher<>();
        this.bytesThreshold = bytesThreshold;
        this.timeThresholdMs = timeThresholdMs;
        this.clock = Clock.DEFAULT;
    }

    public static final class Builder {

        private PlayerController player;

        private PlayerBandwidthMeter.SampleListener sampleListener;
        /**
         * Defaults used by build when the matching setter is not called.
         */
        private int maxBufferBytes = 1024 * 1024 * 3;
        private int minBufferBytes = 1500;
        private int percentileWeight = 2000;
        private float percentile = 0.5f;
        private float alpha = 0.4f;
        private long minSampledBytes = 256 * 1024;
        private long defaultBitrateEstimate = 500000; // 500kbps
        private float estimateFraction = 1.0f;

        /**
         * Sets the estimate fraction passed to the estimator configuration.
         *
         * @param estimateFraction the fraction
         * @return this builder
         */
        public Builder setEstimateFraction(float estimateFraction) {
            this.estimateFraction = estimateFraction;
            return this;
        }

        public Builder setMaxBufferBytes(int value) {
            maxBufferBytes = value;
            return this;
        }

        public Builder setDefaultBitrateEstimate(long value) {
            defaultBitrateEstimate = value;
            return this;
        }

        public Builder setPlayer(PlayerController player) {
            this.player = player;
            return this;
        }

        public Builder setSampleListener(PlayerBandwidthMeter.SampleListener sampleListener) {
            this.sampleListener = sampleListener;
            return this;
        }

        /**
         * maxBufferBytes and minBufferBytes are not stored in the Configuration; they go to the
         * constructor as the byte and time thresholds. Every other value is stored as its string
         * form, so the default percentile 0.5f becomes "0.5".
         */
        public PlayerBandwidthMeter build() {

            Configuration configuration = new Configuration();
            configuration.put("percentileWeight", String.valueOf(percentileWeight));
            configuration.put("percentile", String.valueOf(percentile));
            configuration.put("alpha", String.valueOf(alpha));
            configuration.put("minSampledBytes", String.valueOf(minSampledBytes));
            configuration.put("defaultBitrateEstimate", String.valueOf(defaultBitrateEstimate));
            configuration.put("estimateFraction", String.valueOf(estimateFraction));

            return new PlayerBandwidthMeter(configuration,
                    maxBufferBytes,
                    minBufferBytes,
                    sampleListener,
                    player
            );
        }

        public Builder setPercentile(float percentile) {
            this.percentile = percentile;
            return this;
        }

        public Builder setPercentileWeight(int percentileWeight) {
            this.percentileWeight = percentileWeight;
            return this;
        }

        public Builder setMinSampledBytes(long minSampledBytes) {
            this.minSampledBytes = minSampledBytes;
            return this;
        }

        public Builder setMinBufferBytes(int bytes) {
            this.minBufferBytes = bytes;
            return this;
        }
    }

    private void dispatchSample(long elapsedMs, long bytesTransferred) {
        long bitrateEstimate = this.getEstimateBps();
        eventDispatcher.dispatch(
                new PlayerBandwidthSampleEvent(this, elapsedMs, bytesTransferred, bitrateEstimate));
    }

    private void recordTransfer(long elapsedMs, long bytesTransferred, boolean wasBuffered) {
        // The sample is pushed before dispatching, so getEstimateBps is read after the estimator
        // has received it.
        push(elapsedMs, bytesTransferred, wasBuffered);
        this.dispatchSample(elapsedMs, bytesTransferred);
    }

    @Override
    public void detach() {
        // Without a player nothing is removed and activeTransfers keeps its entries.
        if (player != null) {
            player.removeListener(listener);
            activeTransfers.clear();
        }
    }

    @Override
    public void addEventListener(Handler eventHandler, BandwidthMeter.EventListener eventListener) {
        eventDispatcher.addListener(eventHandler, eventListener);
    }

    @Override
    public void attach() {
        if (player != null) {
            player.addListener(listener);
        }
    }

    public long getLastTransferTimeMs() {
        return lastTransferTimeMs;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return this.getEstimateBps();
    }

    @Override
    public TransferListener getTransferListener() {
        return this;
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytes) {
        if (!isNetwork) {
            return;
        }

        // Matches the stored key by uri, position and length; a DataSpec that has no stored key is
        // ignored.
        DataSpecKey key = activeTransfers.get(new DataSpecKey(dataSpec));
        if (key != null) {
            key.totalBytes += (long) bytes;
            key.windowBytes += (long) bytes;
            long timeStamp = clock.elapsedRealtime();
            long elapsedMs = timeStamp - key.lastSampleTimeMs;
            // A sample is taken when either threshold is reached. With the defaults of 1500 ms and
            // 3,145,728 bytes, 64 KiB chunks arriving every 100 ms cross the time threshold first:
            // at 1500 ms the window holds 15 × 65,536 = 983,040 bytes, and that is recorded.
            if (elapsedMs >= (long) timeThresholdMs || key.windowBytes >= (long) bytesThreshold) {
                this.recordTransfer(elapsedMs, key.windowBytes, false);
                // Resetting the window and its start time makes the next sample measure only bytes
                // that arrive afterwards.
                key.windowBytes = 0L;
                key.lastSampleTimeMs = timeStamp;
                SampleListener sampleListener = this.sampleListener;
                if (sampleListener != null) {
                    // The sample listener gets cumulative values, the time since the transfer
                    // started and the total bytes, whereas the estimator gets only the window just
                    // closed.
                    sampleListener.onSample((timeStamp - key.startTimeMs), key.totalBytes, key.length);
                }
            }
        }
    }

    @Override
    public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (!isNetwork)
            return;
        DataSpecKey key = activeTransfers.get(new DataSpecKey(dataSpec));
        if (key != null) {
            long timeStamp = clock.elapsedRealtime();
            long elapsedMs = timeStamp - key.lastSampleTimeMs;
            // Flushes bytes not yet sampled; the check skips a zero-length interval and an empty
            // window, so no zero-duration sample reaches the estimator.
            if (elapsedMs > 0L && key.windowBytes > 0L) {
                this.recordTransfer(elapsedMs, key.windowBytes, false);
            }
            // Measured from onTransferStart, not from the last sample.
            lastTransferTimeMs = timeStamp - key.startTimeMs;
        }
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
    }

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (!isNetwork)
            return;
        DataSpecKey key = activeTransfers.get(new DataSpecKey(dataSpec));
        if (key != null) {
            // Start and last-sample times are set to the same instant, so the first sample's
            // elapsed time counts from the start of the transfer.
            key.startTimeMs = clock.elapsedRealtime();
            key.lastSampleTimeMs = key.startTimeMs;
        }
    }

    @Override
    public void removeEventListener(BandwidthMeter.EventListener eventListener) {
        eventDispatcher.removeListener(eventListener);
    }

    /**
     * Identifies a transfer by uri, position and length, and carries the mutable byte counters and
     * timestamps for it.
     */
    static class DataSpecKey {

        private final Uri uri;
        private final long position;
        private final long length;

        private long windowBytes;
        private long totalBytes;
        private final int dataType;
        private final int trackType;

        long lastSampleTimeMs;
        long startTimeMs;

        DataSpecKey(DataSpec dataSpec) {
            uri = dataSpec.uri;
            position = dataSpec.position;
            length = dataSpec.length;

            // -1 marks the data and track types as unset for lookup-only keys.
            dataType = -1;
            trackType = -1;
        }

        DataSpecKey(DataSpec dataSpec, int dataType, int trackType) {
            uri = dataSpec.uri;
            position = dataSpec.position;
            length = dataSpec.length;

            this.dataType = dataType;
            this.trackType = trackType;
        }

        @Override
        public boolean equals(Object o) {
            boolean equals;
            if (this == o) {
                return true;
            }

            // An exact class match is required, so a subclass instance is never equal to a
            // DataSpecKey.
            if (o != null && DataSpecKey.class == o.getClass()) {
                DataSpecKey loader = (DataSpecKey) o;
                if (position == loader.position
                        && length == loader.length
                        && uri.equals(loader.uri)) {
                    equals = true;
                } else {
                    equals = false;
                }
            } else {
                equals = false;
            }
            return equals;
        }

        @Override
        public int hashCode() {
            int uriHash = uri.hashCode();
            // The casts keep only the low 32 bits of position and length; keys that are equal have
            // equal fields, so their hashes still match.
            uriHash = ((527 + uriHash) * 31) + (int) position;
            return (uriHash * 31) + (int) length;
        }
    }
}
