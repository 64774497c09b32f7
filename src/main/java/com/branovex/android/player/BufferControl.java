/*
 * Decides, for the ExoPlayer loader, when media should keep loading and when playback may start.
 * The decision uses buffered-time water marks, a byte target and the battery state. configure
 * converts the BufferConfiguration values to microseconds. shouldContinueLoading then sorts the
 * buffered duration into one of three states through getBufferState, and it turns loading on or
 * off with hysteresis between the marks. Each fill/drain transition adds or removes priority 0 on
 * the PriorityTaskManager and, when a handler and a listener are both set, posts the new state and
 * fill ratio to the listener. The lifecycle callbacks clear the loading state, and stop and
 * release also reset the allocator.
 */
package com.branovex.android.player;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import com.branovex.android.PlayerSDK;
import com.branovex.utils.Logger;
import com.branovex.utils.StringFormatter;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.PriorityTaskManager;

import java.util.concurrent.TimeUnit;

class BufferControl implements LoadControl {
    /**
     * Handed to the player through getAllocator. Its total allocated bytes are compared with
     * targetBufferBytes both when deciding to keep loading and when deciding to start playback.
     */
    private final DefaultAllocator allocator;
    private final PriorityTaskManager priorityTaskManager;

    private IntentFilter batteryFilter;

    final BufferListener listener;
    private final Handler handler;

    private int targetBufferBytes;

    private long lowWaterMarkUs;
    private long highWaterMarkUs;
    private long minBufferUs;
    private long minRebufferUs;
    private long backBufferUs;
    private boolean prioritizeTime;
    private boolean ignoreBattery;

    /**
     * Result of the last shouldContinueLoading call. The middle buffer state continues this
     * previous decision, and the priority is added or removed only when it changes.
     */
    private boolean isLoading;

    BufferControl(BufferConfiguration config) {
        this(config, null, null);
    }

    BufferControl(BufferConfiguration config, Handler handler, BufferListener listener) {
        // The segment size is fixed here; a later configure call changes the byte target but never
        // the segment size.
        this.allocator = new DefaultAllocator(true, config.bufferSegmentSize);
        this.handler = handler;
        this.listener = listener;

        // Priority 0 is held while the buffer is filling
        this.priorityTaskManager = new PriorityTaskManager();

        configure(config);
    }

    public long getHighWaterMarkUs() {
        return highWaterMarkUs;
    }

    public long getLowWaterMarkUs() {
        return lowWaterMarkUs;
    }

    int getTargetBufferSize() {
        return targetBufferBytes;
    }

    /**
     * Can be called again after construction. The time thresholds take effect at the next
     * decision, but the new byte target reaches the allocator only at the next onTracksSelected.
     * Example: lowMediaTimeMs 10000 becomes lowWaterMarkUs 10,000,000.
     */
    public void configure(BufferConfiguration config) {
        // Convert to microseconds
        targetBufferBytes = config.bufferSizeBytes;
        lowWaterMarkUs = config.lowMediaTimeMs * 1000L;
        highWaterMarkUs = config.highMediaTimeMs * 1000L;
        minBufferUs = config.minPlaybackStartMs * 1000L;
        minRebufferUs = config.minRebufferStartMs * 1000L;
        prioritizeTime = config.prioritizeTimeOverSizeThresholds;
        ignoreBattery = config.drainWhileCharging;
        backBufferUs = config.backBufferDuration * 1000L;
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }

    @Override
    public long getBackBufferDurationUs() {
        return backBufferUs;
    }

    @Override
    public boolean retainBackBufferFromKeyframe() {
        return false;
    }

    @Override
    public void onPrepared() {
        resetState(false);
    }

    @Override
    public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Apply the configured target buffer size
        allocator.setTargetBufferSize(targetBufferBytes);
    }

    @Override
    public void onStopped() {
        resetState(true);
    }

    @Override
    public void onReleased() {
        resetState(true);
    }

    /**
     * Clears isLoading and removes priority 0 together, so the priority is held only while
     * loading; the next fill transition adds it again. With full set, the allocator is reset too,
     * as on stop and release but not on prepare.
     */
    private void resetState(boolean full) {
        if (isLoading) {
            isLoading = false;
            priorityTaskManager.remove(0);
        }
        if (full) {
            allocator.reset();
        }
    }

    @Override
    public boolean shouldContinueLoading(long bufferedDurationUs, float playbackSpeed) {
        final int bufferState = getBufferState(bufferedDurationUs);
        final int totalBytes = allocator.getTotalBytesAllocated();

        final boolean targetBytesReached = totalBytes >= targetBufferBytes;
        // Captured before the charging override, so a change caused only by charging still counts
        // as a transition below.
        final boolean wasLoading = isLoading;

        // Between the water marks we keep filling while the device is charging,
        // unless charging is ignored
        if (bufferState == 1 && !ignoreBattery && isCharging()) {
            isLoading = true;
        }

        // With time prioritized, bytes never force loading. Below the low mark it always loads,
        // and above the high mark it never does. Between the marks it keeps loading only if
        // already loading (or charging) and under the byte target. Otherwise, reaching the byte
        // target stops loading unless the buffer is under minBufferUs. Example: low 10 s, high 30
        // s, 20 s buffered, previously loading, bytes under target gives true in both modes. With
        // the bytes at the target it gives false in both modes, unless minBufferUs exceeds 20 s in
        // the second mode.
        if (prioritizeTime) {
            isLoading = bufferState == 2 || ( bufferState == 1 && isLoading && !targetBytesReached );
        } else {
            // Reaching the target buffer size stops loading, unless the buffer is below
            // the minimum needed to start playback
            isLoading = ( !targetBytesReached && ( bufferState == 2 || (bufferState == 1 && isLoading) ) ) || bufferedDurationUs < minBufferUs;
        }


        // Acting only on transitions means repeated calls in the same state never add priority 0
        // twice and never remove it when it is not held.
        if (isLoading != wasLoading) {
            if (isLoading) {
                priorityTaskManager.add(0);
            } else {
                priorityTaskManager.remove(0);
            }
        }
        if (isLoading != wasLoading) {
            Logger.log("LoadControl", String.format("Loading state changed to '%s'. C:%s Low:%s High:%s",
                    isLoading ? "fill" : "drain",
                    StringFormatter.formatTime(bufferedDurationUs, TimeUnit.MICROSECONDS),
                    StringFormatter.formatTime(lowWaterMarkUs, TimeUnit.MICROSECONDS),
                    StringFormatter.formatTime(highWaterMarkUs, TimeUnit.MICROSECONDS) ));
            // The second argument is true only when this transition happened below the low water
            // mark.
            notifyListener( isLoading, bufferState == 2);
        }

        return this.isLoading;
    }

    /**
     * Playback starts once the buffered duration reaches the start threshold (the rebuffer
     * threshold while rebuffering), when that threshold is not set, or, unless time is
     * prioritized, once the target buffer size has been allocated.
     */
    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering) {
        // Example: minRebufferStartMs 2000 gives 2,000,000 µs. While rebuffering with 1,500,000 µs
        // buffered, this threshold is not met, so the result rests on the byte target unless time
        // is prioritized.
        long rebufferThreshold = rebuffering ? minRebufferUs : minBufferUs;
        return rebufferThreshold <= 0 ||
            bufferedDurationUs >= rebufferThreshold ||
            (!prioritizeTime && allocator.getTotalBytesAllocated() >= targetBufferBytes);
    }

    /**
     * Returns the current state of the buffer.
     * @param bufferedDurationUs the buffered duration in microseconds
     * @return 0 state if we are above highMediaTime point
     *         1 state if we are between highMediaTime and lowMediaTime
     *         2 state if we fall below lowMediaTime point
     */
    private int getBufferState(long bufferedDurationUs) {
        // Values exactly on either mark fall into state 1. Example with low 10 s and high 30 s: 31
        // s gives 0, 30 s gives 1, 10 s gives 1, 9 s gives 2.
        if (bufferedDurationUs > highWaterMarkUs) {
            return 0;
        } else if (bufferedDurationUs < lowWaterMarkUs) {
            return 2;
        }
        return 1;
    }

    private void notifyListener(final boolean active, final boolean alwaysDrain) {
        if (handler == null || listener == null) {
            // Nothing set
            return;
        }

        final int totalBytes = allocator.getTotalBytesAllocated();
        // Fill ratio of allocated bytes to the target; 6,000,000 of 12,000,000 bytes gives 0.5. A
        // zero target yields 0 instead of dividing by zero.
        final float value = targetBufferBytes != 0 ? (float)totalBytes / targetBufferBytes : 0f;

        // The listener update runs later on the handler's looper, not inside this call.
        handler.post(new ApplyParamsRunnable(this, active, alwaysDrain, value));
    }

    private boolean isCharging() {
        // Created lazily on the first check and reused afterwards.
        if (batteryFilter == null) {
            batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        }
        // Registering a null receiver only returns the current sticky battery intent. A null
        // result is treated as not charging.
        Intent batteryStatus = PlayerSDK.getContext().registerReceiver(null, batteryFilter);
        if (batteryStatus != null) {
            boolean present = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);

            // A device that reports no battery counts as charging, so it keeps filling between the
            // water marks.
            if (!present) {
                return true;
            }

            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
                return true;
            }

            return false;
        }
        return false;
    }

    public static interface BufferListener {
        void onBufferUpdate(boolean active, boolean alwaysDrain, float value);
    }
}
