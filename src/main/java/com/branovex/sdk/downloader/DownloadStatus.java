package com.branovex.sdk.downloader;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Unlike SegmentInfo, this message writes every field every time, including empty strings, zeros
 * and false.
 */
public final class DownloadStatus extends MessageNano {
    private static volatile DownloadStatus[] emptyArrayCache;
    public String key;
    public int chunkCount;
    public int retryCount;
    public long startOffset;
    public long endOffset;
    public long downloadedBytes;
    public long totalBytes;
    public long timestamp;
    public String error;
    public int state;
    public int priority;
    public boolean paused;

    public DownloadStatus() {
        clear();
    }

    /**
     * Shared zero-length array, created once under double-checked locking on the volatile field.
     */
    public static DownloadStatus[] emptyArray() {
        if (emptyArrayCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyArrayCache == null) {
                    emptyArrayCache = new DownloadStatus[0];
                }
            }
        }
        return emptyArrayCache;
    }

    /**
     * Strings start empty rather than null, so writeTo never encodes a null.
     */
    public DownloadStatus clear() {
        key = "";
        chunkCount = 0;
        retryCount = 0;
        startOffset = 0L;
        endOffset = 0L;
        downloadedBytes = 0L;
        totalBytes = 0L;
        timestamp = 0L;
        error = "";
        state = 0;
        priority = 0;
        paused = false;
        this.cachedSize = -1;
        return this;
    }

    /**
     * Must count the same fields as writeTo, because the computed size is used to size the output
     * buffer.
     */
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        size += CodedOutputByteBufferNano.computeStringSize(1, this.key);
        size += CodedOutputByteBufferNano.computeInt32Size(2, this.chunkCount);
        size += CodedOutputByteBufferNano.computeInt32Size(3, this.retryCount);
        size += CodedOutputByteBufferNano.computeInt64Size(4, this.startOffset);
        size += CodedOutputByteBufferNano.computeInt64Size(5, this.endOffset);
        size += CodedOutputByteBufferNano.computeInt64Size(6, this.downloadedBytes);
        size += CodedOutputByteBufferNano.computeInt64Size(7, this.totalBytes);
        size += CodedOutputByteBufferNano.computeInt64Size(8, this.timestamp);
        size += CodedOutputByteBufferNano.computeStringSize(9, this.error);
        size += CodedOutputByteBufferNano.computeInt32Size(10, this.state);
        size += CodedOutputByteBufferNano.computeInt32Size(11, this.priority);
        return size + CodedOutputByteBufferNano.computeBoolSize(12, this.paused);
    }

    public DownloadStatus readFrom(CodedInputByteBufferNano input) throws IOException {
        while(true) {
            int tag = input.readTag();
            // Example tags: 10 = 1 * 8 + 2 for the key string, and 96 = 12 * 8 + 0 for the paused
            // bool.
            switch(tag) {
                case 0:
                    return this;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                case 10:
                    this.key = input.readString();
                    break;
                case 16:
                    this.chunkCount = input.readInt32();
                    break;
                case 24:
                    this.retryCount = input.readInt32();
                    break;
                case 32:
                    this.startOffset = input.readInt64();
                    break;
                case 40:
                    this.endOffset = input.readInt64();
                    break;
                case 48:
                    this.downloadedBytes = input.readInt64();
                    break;
                case 56:
                    this.totalBytes = input.readInt64();
                    break;
                case 64:
                    this.timestamp = input.readInt64();
                    break;
                case 74:
                    this.error = input.readString();
                    break;
                case 80:
                    this.state = input.readInt32();
                    break;
                case 88:
                    this.priority = input.readInt32();
                    break;
                case 96:
                    this.paused = input.readBool();
            }
        }
    }

    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        return this.readFrom(input);
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        output.writeString(1, this.key);
        output.writeInt32(2, this.chunkCount);
        output.writeInt32(3, this.retryCount);
        output.writeInt64(4, this.startOffset);
        output.writeInt64(5, this.endOffset);
        output.writeInt64(6, this.downloadedBytes);
        output.writeInt64(7, this.totalBytes);
        output.writeInt64(8, this.timestamp);
        output.writeString(9, this.error);
        output.writeInt32(10, this.state);
        output.writeInt32(11, this.priority);
        output.writeBool(12, this.paused);
        super.writeTo(output);
    }
}
