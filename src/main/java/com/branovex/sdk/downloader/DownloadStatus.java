/*
 * Protobuf-nano message holding a chunk download record: its URI, media and chunk types, start and
 * end times in microseconds, byte position, length and downloaded bytes, local file path, chunk
 * and track indexes and a completed flag. All twelve fields are written and counted even when they
 * hold defaults, so computeSerializedSize and writeTo agree byte for byte, and readFrom maps each
 * tag back to its field until the input ends.
 */
package com.branovex.sdk.downloader;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class DownloadStatus extends MessageNano {
    /**
     * Shared zero-length array, built on first use by emptyArray.
     */
    private static volatile DownloadStatus[] emptyArrayCache;
    public String uri;
    public int mediaType;
    public int chunkType;
    public long startTimeUs;
    public long endTimeUs;
    public long position;
    public long length;
    public long downloadedBytes;
    public String filePath;
    public int chunkIndex;
    public int trackIndex;
    public boolean completed;

    public DownloadStatus() {
        clear();
    }

    /**
     * Double-checked locking on the library's shared init lock: the volatile field lets the
     * unlocked first check see a fully built array, and every call after the first returns the
     * same instance.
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

    public DownloadStatus clear() {
        uri = "";
        mediaType = 0;
        chunkType = 0;
        startTimeUs = 0L;
        endTimeUs = 0L;
        position = 0L;
        length = 0L;
        downloadedBytes = 0L;
        filePath = "";
        chunkIndex = 0;
        trackIndex = 0;
        completed = false;
        // -1 marks the cached size as stale so it is recomputed on the next size query.
        this.cachedSize = -1;
        return this;
    }

    /**
     * Numeric fields are counted even at zero, matching writeTo, which also writes every field.
     */
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        size += CodedOutputByteBufferNano.computeStringSize(1, this.uri);
        size += CodedOutputByteBufferNano.computeInt32Size(2, this.mediaType);
        size += CodedOutputByteBufferNano.computeInt32Size(3, this.chunkType);
        // int64 fields use varints, so small non-negative values take few bytes while a negative
        // one takes ten.
        size += CodedOutputByteBufferNano.computeInt64Size(4, this.startTimeUs);
        size += CodedOutputByteBufferNano.computeInt64Size(5, this.endTimeUs);
        size += CodedOutputByteBufferNano.computeInt64Size(6, this.position);
        size += CodedOutputByteBufferNano.computeInt64Size(7, this.length);
        size += CodedOutputByteBufferNano.computeInt64Size(8, this.downloadedBytes);
        size += CodedOutputByteBufferNano.computeStringSize(9, this.filePath);
        size += CodedOutputByteBufferNano.computeInt32Size(10, this.chunkIndex);
        size += CodedOutputByteBufferNano.computeInt32Size(11, this.trackIndex);
        return size + CodedOutputByteBufferNano.computeBoolSize(12, this.completed);
    }

    public DownloadStatus readFrom(CodedInputByteBufferNano input) throws IOException {
        while(true) {
            int tag = input.readTag();
            // Example tags: 10 = 1 * 8 + 2 for the uri string, and 96 = 12 * 8 + 0 for the completed
            // bool.
            switch(tag) {
                // Tag 0 means the input has ended.
                case 0:
                    return this;
                default:
                    // An unknown field is skipped; a false result stops reading and keeps what was
                    // read so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                case 10:
                    this.uri = input.readString();
                    break;
                case 16:
                    this.mediaType = input.readInt32();
                    break;
                case 24:
                    this.chunkType = input.readInt32();
                    break;
                case 32:
                    this.startTimeUs = input.readInt64();
                    break;
                case 40:
                    this.endTimeUs = input.readInt64();
                    break;
                case 48:
                    this.position = input.readInt64();
                    break;
                case 56:
                    this.length = input.readInt64();
                    break;
                case 64:
                    this.downloadedBytes = input.readInt64();
                    break;
                case 74:
                    this.filePath = input.readString();
                    break;
                case 80:
                    this.chunkIndex = input.readInt32();
                    break;
                case 88:
                    this.trackIndex = input.readInt32();
                    break;
                // 96 = 12 * 8 + 0: field 12 as a varint bool.
                case 96:
                    this.completed = input.readBool();
            }
        }
    }

    /**
     * Fields absent from the input keep their current values, since readFrom does not clear first.
     */
    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        return this.readFrom(input);
    }

    /**
     * Writes fields in number order, matching the tags readFrom expects.
     */
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        output.writeString(1, this.uri);
        output.writeInt32(2, this.mediaType);
        output.writeInt32(3, this.chunkType);
        output.writeInt64(4, this.startTimeUs);
        output.writeInt64(5, this.endTimeUs);
        output.writeInt64(6, this.position);
        output.writeInt64(7, this.length);
        output.writeInt64(8, this.downloadedBytes);
        output.writeString(9, this.filePath);
        output.writeInt32(10, this.chunkIndex);
        output.writeInt32(11, this.trackIndex);
        output.writeBool(12, this.completed);
        super.writeTo(output);
    }
}
