package com.branovex.sdk.downloader;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Every field is always written, even when 0 or false, so each message carries all nine fields.
 */
public final class DownloadStats extends MessageNano {

    private static volatile DownloadStats[] emptyArrayCache;

    public long totalBytes;

    public boolean paused;

    public int retryCount;

    public int maxRetries;

    public int timeoutSeconds;

    public boolean finished;

    public long downloadedBytes;

    public int speedKbps;

    public long durationMs;

    public DownloadStats() {
        clear();
    }

    /**
     * Double-checked lazy init under the shared nano lock; volatile makes the shared zero-length
     * array visible to other threads.
     */
    public static DownloadStats[] emptyArray() {
        if (emptyArrayCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyArrayCache == null) {
                    emptyArrayCache = new DownloadStats[0];
                }
            }
        }
        return emptyArrayCache;
    }

    public DownloadStats clear() {
        totalBytes = 0L;
        paused = false;
        retryCount = 0;
        maxRetries = 0;
        timeoutSeconds = 0;
        finished = false;
        downloadedBytes = 0L;
        speedKbps = 0;
        durationMs = 0L;
        cachedSize = -1;
        return this;
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Varint size depends on the value: 0 takes one byte after the tag, and a negative int32
        // or int64 takes ten.
        size += CodedOutputByteBufferNano.computeInt64Size(1, this.totalBytes);
        size += CodedOutputByteBufferNano.computeBoolSize(2, this.paused);
        size += CodedOutputByteBufferNano.computeInt32Size(3, this.retryCount);
        size += CodedOutputByteBufferNano.computeInt32Size(4, this.maxRetries);
        size += CodedOutputByteBufferNano.computeInt32Size(5, this.timeoutSeconds);
        size += CodedOutputByteBufferNano.computeBoolSize(6, this.finished);
        size += CodedOutputByteBufferNano.computeInt64Size(7, this.downloadedBytes);
        size += CodedOutputByteBufferNano.computeInt32Size(8, this.speedKbps);
        return size + CodedOutputByteBufferNano.computeInt64Size(9, this.durationMs);
    }

    @Override
    public DownloadStats mergeFrom(CodedInputByteBufferNano input) throws IOException {
        return mergeFields(input);
    }

    /**
     * Only fields present in the input are overwritten; call clear() first for a fresh read.
     */
    public DownloadStats mergeFields(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            // Tags are field number times 8, all varints: 8 is field 1, 72 is field 9.
            if (tag == 8) {
                this.totalBytes = input.readInt64();
            } else if (tag == 16) {
                this.paused = input.readBool();
            } else if (tag == 24) {
                this.retryCount = input.readInt32();
            } else if (tag == 32) {
                this.maxRetries = input.readInt32();
            } else if (tag == 40) {
                this.timeoutSeconds = input.readInt32();
            } else if (tag == 48) {
                this.finished = input.readBool();
            } else if (tag == 56) {
                this.downloadedBytes = input.readInt64();
            } else if (tag == 64) {
                this.speedKbps = input.readInt32();
            } else if (tag == 72) {
                this.durationMs = input.readInt64();
            } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
            }
        }
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Order and field numbers must match computeSerializedSize and mergeFields.
        output.writeInt64(1, this.totalBytes);
        output.writeBool(2, this.paused);
        output.writeInt32(3, this.retryCount);
        output.writeInt32(4, this.maxRetries);
        output.writeInt32(5, this.timeoutSeconds);
        output.writeBool(6, this.finished);
        output.writeInt64(7, this.downloadedBytes);
        output.writeInt32(8, this.speedKbps);
        output.writeInt64(9, this.durationMs);
        super.writeTo(output);
    }
}
