/*
 * Protocol buffer nano message of nine scalar fields: three int64, two bool and four int32. Each
 * field is written on every serialization, even at its default, so computeSerializedSize and
 * writeTo list the same nine fields in the same order and must change together. mergeFields fills
 * fields from matching tags and leaves absent ones as they were.
 */
package com.branovex.sdk.downloader;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class DownloadStats extends MessageNano {

    /**
     * Lazily created shared empty array; volatile so that the double-checked lock in emptyArray
     * publishes it fully built.
     */
    private static volatile DownloadStats[] emptyArrayCache;

    public long startTimeUs;

    public boolean finished;

    public int trackType;

    public int encodedTrackIndex;

    public int formatIndex;

    public boolean live;

    public long offsetUs;

    public int manifestType;

    public long estimatedBytes;

    public DownloadStats() {
        clear();
    }

    public static DownloadStats[] emptyArray() {
        // The first check skips locking once the array exists; the second, under
        // InternalNano.LAZY_INIT_LOCK, keeps two threads from both creating it.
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
        startTimeUs = 0L;
        finished = false;
        trackType = 0;
        encodedTrackIndex = 0;
        formatIndex = 0;
        live = false;
        offsetUs = 0L;
        manifestType = 0;
        estimatedBytes = 0L;
        cachedSize = -1;
        return this;
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        size += CodedOutputByteBufferNano.computeInt64Size(1, this.startTimeUs);
        size += CodedOutputByteBufferNano.computeBoolSize(2, this.finished);
        size += CodedOutputByteBufferNano.computeInt32Size(3, this.trackType);
        size += CodedOutputByteBufferNano.computeInt32Size(4, this.encodedTrackIndex);
        size += CodedOutputByteBufferNano.computeInt32Size(5, this.formatIndex);
        size += CodedOutputByteBufferNano.computeBoolSize(6, this.live);
        size += CodedOutputByteBufferNano.computeInt64Size(7, this.offsetUs);
        size += CodedOutputByteBufferNano.computeInt32Size(8, this.manifestType);
        // Example: a cleared message costs 18 bytes, since each of the nine fields takes a
        // one-byte tag plus a one-byte zero varint.
        return size + CodedOutputByteBufferNano.computeInt64Size(9, this.estimatedBytes);
    }

    @Override
    public DownloadStats mergeFrom(CodedInputByteBufferNano input) throws IOException {
        return mergeFields(input);
    }

    public DownloadStats mergeFields(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            // Each tag is the field number times eight with wire type 0 (varint), so 8 is field 1
            // and 72 is field 9.
            if (tag == 8) {
                this.startTimeUs = input.readInt64();
            } else if (tag == 16) {
                this.finished = input.readBool();
            } else if (tag == 24) {
                this.trackType = input.readInt32();
            } else if (tag == 32) {
                this.encodedTrackIndex = input.readInt32();
            } else if (tag == 40) {
                this.formatIndex = input.readInt32();
            } else if (tag == 48) {
                this.live = input.readBool();
            } else if (tag == 56) {
                this.offsetUs = input.readInt64();
            } else if (tag == 64) {
                this.manifestType = input.readInt32();
            } else if (tag == 72) {
                this.estimatedBytes = input.readInt64();
            } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
            }
        }
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        output.writeInt64(1, this.startTimeUs);
        output.writeBool(2, this.finished);
        output.writeInt32(3, this.trackType);
        output.writeInt32(4, this.encodedTrackIndex);
        output.writeInt32(5, this.formatIndex);
        output.writeBool(6, this.live);
        output.writeInt64(7, this.offsetUs);
        output.writeInt32(8, this.manifestType);
        output.writeInt64(9, this.estimatedBytes);
        super.writeTo(output);
    }
}
