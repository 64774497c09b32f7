/*
 * Holds back the transfer callbacks it receives, queuing start, end and byte-count events and
 * replaying them later when the owning data source calls the flush methods. Each replay goes to
 * the downstream listener first and then to every added listener, in arrival order, and the queue
 * is emptied afterwards. Initializing callbacks skip the queue and reach only the downstream
 * listener. The start time of the latest transfer is kept in a shared field, which the throttling
 * data source reads and resets to measure bandwidth.
 */
package com.branovex.debug;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Clock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class BufferedTransferListener implements TransferListener
{
    /**
     * May be null; then every flush returns early with its queue left intact, and reportLastBytes
     * sends nothing.
     */
    private final TransferListener downstream;
    private final List<TransferStartEvent> pendingStartEvents = new ArrayList<>();
    private final List<TransferEndEvent> pendingEndEvents = new ArrayList<>();
    private final List<BytesTransferredEvent> pendingBytesEvents = new ArrayList<>();
    /**
     * Set only by captureLastBytesEvent and kept across later flushes, so reportLastBytes can keep
     * reusing it.
     */
    private BytesTransferredEvent lastBytesEvent;
    /**
     * Updated from the clock on each start callback; package-visible so the throttling code can
     * restart its measuring window.
     */
    long transferStartTimeMs;
    private final Clock clock;
    /**
     * Copy-on-write, so a listener added while a flush is looping is not seen by that loop and
     * causes no concurrent-modification error.
     */
    private final CopyOnWriteArrayList<TransferListener> listeners = new CopyOnWriteArrayList<>();

    BufferedTransferListener(TransferListener downstream)
    {
        this.downstream = downstream;
        this.clock = Clock.DEFAULT;
    }

    void flushBytesEvents()
    {
        if (downstream == null)
        {
            return;
        }
        for (BytesTransferredEvent event : pendingBytesEvents)
        {
            downstream.onBytesTransferred(event.source, event.spec, event.isNetwork, event.bytesTransferred);
            for (TransferListener listener : listeners)
            {
                listener.onBytesTransferred(event.source, event.spec, event.isNetwork, event.bytesTransferred);
            }
        }
        pendingBytesEvents.clear();
    }

    /**
     * Re-sends the remembered event's source, spec and network flag with a caller-chosen count,
     * e.g. a 4000-byte read delivered in slices is reported slice by slice as 1000 each.
     */
    void reportLastBytes(int bytes)
    {
        if (downstream != null && lastBytesEvent != null)
        {
            downstream.onBytesTransferred(lastBytesEvent.source, lastBytesEvent.spec, lastBytesEvent.isNetwork, bytes);
            for (TransferListener listener : listeners)
            {
                listener.onBytesTransferred(lastBytesEvent.source, lastBytesEvent.spec, lastBytesEvent.isNetwork, bytes);
            }
        }
    }

    void addListener(TransferListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Replays end events only when the data source is closed, so listeners see the end after all
     * earlier byte reports.
     */
    void flushTransferEndEvents()
    {
        if (downstream == null)
        {
            return;
        }
        for (TransferEndEvent event : pendingEndEvents)
        {
            downstream.onTransferEnd(event.source, event.spec, event.isNetwork);
            for (TransferListener listener : listeners)
            {
                listener.onTransferEnd(event.source, event.spec, event.isNetwork);
            }
        }
        pendingEndEvents.clear();
    }

    /**
     * Called right after the upstream open returns, so a start is reported only for a successful
     * open.
     */
    void flushTransferStartEvents()
    {
        if (downstream == null)
        {
            return;
        }
        for (TransferStartEvent event : pendingStartEvents)
        {
            downstream.onTransferStart(event.source, event.spec, event.isNetwork);
            for (TransferListener listener : listeners)
            {
                listener.onTransferStart(event.source, event.spec, event.isNetwork);
            }
        }
        pendingStartEvents.clear();
    }

    /**
     * Drops all queued byte events without reporting them and keeps only the newest as the
     * template for later sub-slice reports; an empty queue leaves the previous template in place.
     */
    void captureLastBytesEvent()
    {
        if (pendingBytesEvents.size() > 0)
        {
            // Remember last event in buffer, we may want to report sub-slices of this byte transfer
            lastBytesEvent = pendingBytesEvents.get(pendingBytesEvents.size() - 1);
        }
        pendingBytesEvents.clear();
    }

    @Override
    public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred)
    {
        // Queued rather than forwarded, so the data source can delay or split the report to match
        // its throttled delivery.
        pendingBytesEvents.add(new BytesTransferredEvent(source, dataSpec, bytesTransferred, isNetwork));
    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork)
    {
        pendingEndEvents.add(new TransferEndEvent(source, dataSpec, isNetwork));
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork)
    {
        // Passed straight through without queuing; added listeners never receive it.
        if (downstream != null)
        {
            downstream.onTransferInitializing(source, dataSpec, isNetwork);
        }
    }

    @Override
    public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork)
    {
        // Stamped when the callback arrives, even though listeners are told of the start only at
        // the next flush.
        transferStartTimeMs = clock.elapsedRealtime();
        pendingStartEvents.add(new TransferStartEvent(source, dataSpec, isNetwork));
    }

    class TransferStartEvent
    {
        DataSource source;
        DataSpec spec;
        boolean isNetwork;

        TransferStartEvent(DataSource source, DataSpec spec, boolean isNetwork)
        {
            this.source = source;
            this.spec = spec;
            this.isNetwork = isNetwork;
        }
    }

    class TransferEndEvent
    {
        private final DataSource source;
        private final DataSpec spec;
        private final boolean isNetwork;

        TransferEndEvent(DataSource source, DataSpec spec, boolean isNetwork)
        {
            this.source = source;
            this.spec = spec;
            this.isNetwork = isNetwork;
        }
    }

    class BytesTransferredEvent
    {
        private final DataSource source;
        private final DataSpec spec;
        private final int bytesTransferred;
        private final boolean isNetwork;

        BytesTransferredEvent(DataSource source, DataSpec spec, int bytesTransferred, boolean isNetwork)
        {
            this.source = source;
            this.spec = spec;
            this.bytesTransferred = bytesTransferred;
            this.isNetwork = isNetwork;
        }
    }
}
