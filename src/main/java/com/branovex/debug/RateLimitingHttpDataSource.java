package com.branovex.debug;

import android.net.Uri;

import com.branovex.utils.Logger;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Clock;

import java.util.List;
import java.util.Map;

/**
 * Wraps an HttpDataSource and sleeps between reads so that the bits read since the window start
 * keep pace with the TimeSource target. Transfer events wait in the BufferedTransferListener,
 * which is used unguarded and so must not be null. They are released on open, on close and after
 * uninterrupted reads.
 */
class RateLimitingHttpDataSource implements HttpDataSource
{
    private static final String TAG = "RateLimit";
    private final HttpDataSource upstream;
    private TimeSource timeSource;
    private BufferedTransferListener transferListener;
    private final Clock clock;
    private int bufferLength;
    /**
     * Grows to fit a split read and never shrinks.
     */
    private byte[] buffer = new byte[8192];
    private int bufferOffset;
    private int chunksRemaining;
    private int chunkSize;
    private long bytesSinceCheck;

    RateLimitingHttpDataSource(HttpDataSource upstream, TimeSource timeSource, BufferedTransferListener transferListener)
    {
        this.upstream = upstream;
        this.timeSource = timeSource;
        this.transferListener = transferListener;
        this.clock = Clock.DEFAULT;
    }

    private int readFromBuffer(byte[] target, int targetOffset, int length)
    {
        int chunkSize = Math.min(this.chunkSize, bufferLength - bufferOffset);
        if (length > 0) {
            chunkSize = Math.min(length, chunkSize);
        }
        if (chunkSize > 0)
        {
            System.arraycopy(buffer, bufferOffset, target, targetOffset, chunkSize);
            bytesSinceCheck += chunkSize;
            chunksRemaining--;
            bufferOffset += chunkSize;

            long delay = computeThrottleDelay(bytesSinceCheck);
            // Only delay by maximum 500ms
            if (sleepForDelay(Math.min(500L, delay)))
            {
                // Slept without interruption
                transferListener.reportLastBytes(chunkSize);
            }

            resetWindow();
            return chunkSize;
        }
        return -1;
    }

    private long getTargetBitsPerMs()
    {
        return timeSource.getRateLimit() / 1000L;
    }

    /**
     * The result equals bits / target minus elapsed ms. For example, with target 1000 and 125000
     * bytes (1000000 bits) after 400 ms, the delay is 1000 - 400 = 600. Zero elapsed gives
     * Infinity * 0 = NaN, which casts to 0. Running ahead gives a negative delay, which
     * sleepForDelay ignores.
     */
    private long computeThrottleDelay(long numBytes)
    {
        // Note: the logic here is a bit more complicated, because it checks to see how much of the target
        // time window has elapsed already.
        long targetBandwidth = getTargetBitsPerMs();
        if (targetBandwidth <= 0 || numBytes <= 0)
        {
            return 0;
        }

        // Compute how much delay we need to make bitsSent / timeElapsed = targetBandwidth
        long bitsRead = numBytes * 8;
        long timeElapsed = clock.elapsedRealtime() - transferListener.transferStartTimeMs;
        double currentBandwidth = bitsRead / ((double) targetBandwidth * timeElapsed);
        return (long) ((currentBandwidth * timeElapsed) - timeElapsed);
    }

    private void resetWindow()
    {
        // Every 131072 bytes the counter and start time restart, so the rate reflects only recent
        // traffic, but only once the window's elapsed time covers its bits at the target: bits read
        // at zero elapsed get no delay then, and a later read in the same window is delayed for them.
        if (bytesSinceCheck >= 131072 && bytesSinceCheck * 8 <= getTargetBitsPerMs() * (clock.elapsedRealtime() - transferListener.transferStartTimeMs))
        {
            bytesSinceCheck = 0;
            transferListener.transferStartTimeMs = clock.elapsedRealtime();
        }
    }

    /**
     * @param delay Delay expressed in milliseconds.
     * @return false if the sleep was interrupted, true otherwise.
     */
    private boolean sleepForDelay(long delay)
    {
        if (delay > 0)
        {
            try
            {
                // Limit sleep
                delay = Math.min(delay, 500);
                Thread.sleep(delay);
                return true;
            }
            catch (InterruptedException ex)
            {
                Logger.e(TAG, "Download delay interrupted");
                // Restores the interrupt flag that sleep cleared, so callers further up still see
                // it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    @Override
    public void addTransferListener(TransferListener listener)
    {
        // Listeners are added to the buffered listener, so they receive events only when those are
        // flushed.
        transferListener.addListener(listener);
    }

    @Override
    public void clearAllRequestProperties()
    {
        upstream.clearAllRequestProperties();
    }

    @Override
    public void clearRequestProperty(String name)
    {
        upstream.clearRequestProperty(name);
    }

    @Override
    public void close() throws HttpDataSourceException
    {
        bytesSinceCheck = 0;
        upstream.close();
        // A zero slice size makes readFromBuffer return -1, so leftover buffered bytes are not
        // served after close.
        chunkSize = 0;
        transferListener.flushTransferEndEvents();
    }

    @Override
    public int getResponseCode()
    {
        return upstream.getResponseCode();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders()
    {
        return upstream.getResponseHeaders();
    }

    @Override
    public Uri getUri()
    {
        return upstream.getUri();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException
    {
        bytesSinceCheck = 0;
        long size = upstream.open(dataSpec);
        // Start events go out only after the upstream open returns; an open that throws leaves
        // them queued.
        transferListener.flushTransferStartEvents();
        return size;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException
    {
        // Buffered slices are served before upstream is touched; -1 means nothing is buffered.
        int chunkSize = readFromBuffer(buffer, offset, length);
        if (chunkSize >= 0)
        {
            return chunkSize;
        }

        int bytes = upstream.read(buffer, offset, length);
        boolean doFlush = true;
        if (bytes > 0)
        {
            // First throttle based on this chunk without buffering
            long currentDelay = computeThrottleDelay(bytesSinceCheck + bytes);
            if (currentDelay <= 500L)
            {
                // An interrupted sleep leaves the queued byte events for a later flush.
                doFlush = sleepForDelay(currentDelay);
            }
            else
            {
                // Current delay exceeds our max, attempt to break this up over multiple chunks
                if (bytes > 1024)
                {
                    // Copy to internal buffer
                    if (this.buffer.length < bytes)
                    {
                        this.buffer = new byte[bytes];
                    }
                    System.arraycopy(buffer, offset, this.buffer, 0, bytes);
                    bufferLength = bytes;
                    bufferOffset = 0;
                    // This is at least 1, since the delay exceeds 500. For example, 8000 bytes
                    // with a 2100 ms delay give 4 slices of 2000 bytes, each followed by a sleep
                    // of up to 500 ms.
                    chunksRemaining = (int) (currentDelay / 500L);
                    this.chunkSize = bytes / chunksRemaining;
                    // The slice size is zero when there are fewer bytes than slices, e.g. 2000
                    // bytes over 3000 slices. The whole read then goes out without delay.
                    if (this.chunkSize != 0)
                    {
                        // The queued byte events are dropped, and each slice is reported through
                        // reportLastBytes instead. This path skips the counter update below
                        // because readFromBuffer counts each slice itself.
                        transferListener.captureLastBytesEvent();
                        // Read from buffer
                        return readFromBuffer(buffer, offset, length);
                    }
                    else
                    {
                        Logger.w(TAG, "Rate limit chunk size 0. Can not delay this!");
                    }
                }
            }

            bytesSinceCheck += bytes;
            resetWindow();
        }

        if (doFlush)
        {
            transferListener.flushBytesEvents();
        }

        return bytes;
    }

    @Override
    public void setRequestProperty(String name, String value)
    {
        upstream.setRequestProperty(name, value);
    }
}
