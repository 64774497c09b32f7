/*
 * Protobuf-nano message describing one media format: format index, bitrate, duration in
 * microseconds, channel count and sample rate, plus codec, language, MIME type, name, id and an
 * encoded track index. computeSerializedSize and writeTo omit the same optional fields, so the
 * computed size and the written output agree, and readFrom decodes fields by tag until the input
 * ends.
 */
package com.branovex.sdk.downloader;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class SegmentInfo extends MessageNano {
    /**
     * Shared zero-length array, built lazily by emptyArray.
     */
    private static volatile SegmentInfo[] emptyArrayCache;
    public float sampleRate;
    public long durationUs;
    public int formatIndex;
    public int bitrate;
    public int channelCount;
    public String codec;
    public String language;
    public String mimeType;
    public String name;
    public String id;
    public int encodedTrackIndex;

    public SegmentInfo() {
        clear();
    }

    /**
     * Double-checked locking on the library's shared init lock; the volatile field makes the
     * unlocked first check see a finished array, and all callers share one instance.
     */
    public static SegmentInfo[] emptyArray() {
        if (emptyArrayCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyArrayCache == null) {
                    emptyArrayCache = new SegmentInfo[0];
                }
            }
        }
        return emptyArrayCache;
    }

    /**
     * Strings reset to empty, which the serializer treats as absent. They must stay non-null,
     * because computeSerializedSize and writeTo call equals on them.
     */
    public SegmentInfo clear() {
        formatIndex = 0;
        bitrate = 0;
        durationUs = 0L;
        channelCount = 0;
        sampleRate = 0.0F;
        codec = "";
        language = "";
        mimeType = "";
        name = "";
        id = "";
        encodedTrackIndex = 0;
        // -1 marks the cached size stale so the next size query recomputes it.
        this.cachedSize = -1;
        return this;
    }

    /**
     * The five numeric fields are always counted, strings only when non-empty, and encodedTrackIndex only
     * when non-zero.
     */
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        size += CodedOutputByteBufferNano.computeInt32Size(1, this.formatIndex);
        size += CodedOutputByteBufferNano.computeInt32Size(2, this.bitrate);
        size += CodedOutputByteBufferNano.computeInt64Size(3, this.durationUs);
        size += CodedOutputByteBufferNano.computeInt32Size(4, this.channelCount);
        // A float is fixed32, so this field always costs its one-byte tag plus four bytes, even at
        // 0.0.
        size += CodedOutputByteBufferNano.computeFloatSize(5, this.sampleRate);
        if (!this.codec.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(6, this.codec);
        }
        if (!this.language.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(7, this.language);
        }
        if (!this.mimeType.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(8, this.mimeType);
        }
        if (!this.name.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(9, this.name);
        }
        if (!this.id.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(10, this.id);
        }
        // Example: encodedTrackIndex 3 adds one tag byte and one value byte, 2 bytes in all; 0
        // adds nothing.
        return this.encodedTrackIndex != 0 ? size + CodedOutputByteBufferNano.computeInt32Size(11, this.encodedTrackIndex) : size;
    }

    public SegmentInfo readFrom(CodedInputByteBufferNano input) throws IOException {
        while(true) {
            int tag = input.readTag();
            // A tag is the field number times 8 plus the wire type, e.g. 45 = 5 * 8 + 5 for the
            // fixed32 float and 50 = 6 * 8 + 2 for the codec string. Tag 0 ends the input, and
            // unknown fields are skipped until the helper reports a stop.
            switch(tag) {
                case 0:
                    return this;
                default:
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                case 8:
                    this.formatIndex = input.readInt32();
                    break;
                case 16:
                    this.bitrate = input.readInt32();
                    break;
                case 24:
                    this.durationUs = input.readInt64();
                    break;
                case 32:
                    this.channelCount = input.readInt32();
                    break;
                case 45:
                    this.sampleRate = input.readFloat();
                    break;
                case 50:
                    this.codec = input.readString();
                    break;
                case 58:
                    this.language = input.readString();
                    break;
                case 66:
                    this.mimeType = input.readString();
                    break;
                case 74:
                    this.name = input.readString();
                    break;
                case 82:
                    this.id = input.readString();
                    break;
                case 88:
                    // 88 = 11 * 8 + 0, the varint encodedTrackIndex.
                    this.encodedTrackIndex = input.readInt32();
            }
        }
    }

    /**
     * Reads into the existing object without clearing, so fields absent from the input keep their
     * current values.
     */
    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        return this.readFrom(input);
    }

    /**
     * Strings that are omitted here, and a zero encodedTrackIndex, read back as their clear() defaults.
     */
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Numeric fields are written even when zero, so a reader always receives them.
        output.writeInt32(1, this.formatIndex);
        output.writeInt32(2, this.bitrate);
        output.writeInt64(3, this.durationUs);
        output.writeInt32(4, this.channelCount);
        output.writeFloat(5, this.sampleRate);
        if (!this.codec.equals("")) {
            output.writeString(6, this.codec);
        }

        if (!this.language.equals("")) {
            output.writeString(7, this.language);
        }

        if (!this.mimeType.equals("")) {
            output.writeString(8, this.mimeType);
        }

        if (!this.name.equals("")) {
            output.writeString(9, this.name);
        }

        if (!this.id.equals("")) {
            output.writeString(10, this.id);
        }

        if (this.encodedTrackIndex != 0) {
            output.writeInt32(11, this.encodedTrackIndex);
        }

        super.writeTo(output);
    }
}
