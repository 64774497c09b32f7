/*
 * Stands in front of a swappable ExoPlayer BandwidthMeter. Data sources report transfers to this
 * object, which forwards them to the current delegate's TransferListener, while the delegate's
 * bandwidth samples come back through a BandwidthSampleForwarder and are re-dispatched to
 * listeners registered here. A source's byte and end events pass through only after its start
 * event reached the delegate, and the set of such sources is emptied whenever the delegate
 * changes. The transfer callbacks and setDelegate are synchronized on this object, so a delegate
 * swap cannot run in the middle of a forwarded transfer event.
 */
package com.branovex.android.player;

import android.os.Handler;

import com.branovex.utils.BandwidthTracker;
import com.branovex.utils.Logger;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.EventDispatcher;

import java.util.HashSet;
import java.util.Set;

/**
 * This is a helper BandwidthMeter that wraps ExoPlayer's BandwidthMeter API:
 * <p>
 * 1) The delegation to the actual bandwidth meter can be changed at runtime.
 * 2) Transfer events are forwarded to the delegate only for sources whose
 * transfer has been started.
 */
public class BandwidthMeterWrapper implements BandwidthMeter, TransferListener {

    /**
     * Meter that receives transfer events and supplies the estimate; it is null until setDelegate
     * is called, and while it is null every transfer event is dropped.
     */
    private BandwidthMeter delegate;
    private final Handler handler;

    /**
     * Listeners registered through addEventListener; package-visible so BandwidthSampleForwarder
     * can dispatch samples to them.
     */
    final EventDispatcher<BandwidthMeter.EventListener> eventDispatcher;
    /**
     * One forwarder instance is kept for the wrapper's lifetime so the same object that was added
     * to a delegate can later be removed from it.
     */
    private final BandwidthMeter.EventListener eventListener = new BandwidthSampleForwarder(this);
    /**
     * Sources whose onTransferStart reached the current delegate and whose onTransferEnd has not
     * yet been forwarded.
     */
    private final Set<DataSource> activeSources;

    private boolean debugLogging;

    BandwidthMeterWrapper(Handler handler) {
        this.handler = handler;
        this.eventDispatcher = new EventDispatcher<>();
        this.activeSources = new HashSet<>();
        this.debugLogging = false;
    }

    public BandwidthMeter getDelegate() {
        return delegate;
    }

    /**
     * Unhooks the old delegate before hooking up the new one, so samples from the old meter stop
     * reaching this wrapper's listeners. Passing null leaves no delegate, and the estimate then
     * reads 0.
     */
    public synchronized void setDelegate(BandwidthMeter delegate) {
        if (this.delegate != null) {
            this.delegate.removeEventListener(this.eventListener);
            if (this.delegate instanceof BandwidthTracker) {
                ((BandwidthTracker) this.delegate).detach();
            }
        }
        // Transfers started under the old delegate are forgotten, so their later byte and end
        // events are dropped rather than sent to a meter that never saw their start.
        this.activeSources.clear();
        this.delegate = delegate;
        if (this.delegate != null) {
            if (this.delegate instanceof BandwidthTracker) {
                ((BandwidthTracker) this.delegate).attach();
            }
            // Samples from the delegate arrive on the wrapper's handler and are relayed by the
            // forwarder to this wrapper's own listeners.
            this.delegate.addEventListener(this.handler, this.eventListener);
        }
    }

    public void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    @Override
    public void addEventListener(Handler eventHandler, EventListener eventListener) {
        this.eventDispatcher.addListener(eventHandler, eventListener);
    }

    @Override
    public long getBitrateEstimate() {
        // Returns 0 when no delegate is set.
        if (delegate != null) {
            return delegate.getBitrateEstimate();
        } else {
            return 0;
        }
    }

    // ===========================================================
    // TransferListener
    // ===========================================================

    @Override
    public TransferListener getTransferListener() {
        // Returning this routes every transfer callback through the wrapper, which decides per
        // source whether the delegate sees it.
        return this;
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTx) {
        // We only dispatch existing sources
        if (!this.activeSources.contains(source)) {
            return;
        }
        if (this.delegate != null) {
            final TransferListener l = this.delegate.getTransferListener();
            if (l != null) {
                if (this.debugLogging) {
                    Logger.log("BandwidthMeterWrapper", "onBytesTransferred: src=" + source + ", dataSpec=" + dataSpec + ", isNetwork=" + isNetwork + ", bytesTx=" + bytesTx);
                }
                l.onBytesTransferred(source, dataSpec, isNetwork, bytesTx);
            }
        }
    }

    @Override
    public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        // We only dispatch existing sources
        if (!this.activeSources.contains(source)) {
            return;
        }
        if (this.delegate != null) {
            final TransferListener l = this.delegate.getTransferListener();
            if (l != null) {
                if (this.debugLogging) {
                    Logger.log("BandwidthMeterWrapper", "onTransferEnd: src=" + source + ", dataSpec=" + dataSpec + ", isNetwork=" + isNetwork);
                }
                l.onTransferEnd(source, dataSpec, isNetwork);
                // Removed from the active sources so that the next transfer
                // must start with onTransferStart again
                this.activeSources.remove(source);
            }
        }
    }

    @Override
    public synchronized void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        // Initializing events are forwarded without checking activeSources, because a source only
        // becomes active at its start event.
        if (this.delegate != null) {
            final TransferListener l = this.delegate.getTransferListener();
            if (l != null) {
                if (this.debugLogging) {
                    Logger.log("BandwidthMeterWrapper", "onTransferInitializing: src=" + source + ", dataSpec=" + dataSpec + ", isNetwork=" + isNetwork);
                }
                l.onTransferInitializing(source, dataSpec, isNetwork);
            }
        }
    }

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        if (this.delegate != null) {
            final TransferListener l = this.delegate.getTransferListener();
            if (l != null) {
                if (this.debugLogging) {
                    Logger.log("BandwidthMeterWrapper", "onTransferStart: src=" + source + ", dataSpec=" + dataSpec + ", isNetwork=" + isNetwork);
                }
                // The source is marked active only after the delegate received the start, so if
                // the delegate has no transfer listener, later events for that source are not
                // forwarded either.
                l.onTransferStart(source, dataSpec, isNetwork);
                // To start dispatching events for this source
                this.activeSources.add(source);
            }
        }
    }

    @Override
    public void removeEventListener(BandwidthMeter.EventListener eventListener) {
        this.eventDispatcher.removeListener(eventListener);
    }
}
