/*
 * Holds one video track's format attributes and converts them to and from protobuf wire format
 * through the nano runtime. clear sets the defaults, which mergeFrom keeps for any field absent
 * from the input. computeSerializedSize and writeTo must agree field by field on what is emitted,
 * because the runtime sizes the output from the former and fills it with the latter. mergeFrom
 * reads tags until the end of input, assigning known fields and skipping unknown ones, so later
 * occurrences of a field overwrite earlier ones.
 */
package com.branovex.sdk.downloader;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Nano protobuf message for one video track's format. Fields 1 to 5 are always written, even when
 * zero. codecs, mimeType and formatIndex are written only when non-empty or non-zero.
 */
@SuppressWarnings("ALL")
public final class DownloadMessage extends MessageNano {

    /**
     * Shared zero-length array; volatile plus the lock below makes the double-checked lazy
     * creation publish one instance to all threads.
     */
    private static volatile DownloadMessage[] _emptyArray;
    public String mimeType;
    public int bitrate;
    public int width;
    public int height;
    public float frameRate;
    public int qualityIndex;
    public int formatIndex;
    public String codecs;

    public DownloadMessage() {
        clear();
    }

    public static DownloadMessage[] emptyArray() {
        // Lazily initializes the empty array
        if (_emptyArray == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (_emptyArray == null) {
                    _emptyArray = new DownloadMessage[0];
                }
            }
        }
        return _emptyArray;
    }

    /**
     * cachedSize -1 marks the serialized size as not yet computed, so the runtime recomputes it
     * after fields change; returns this for chaining.
     */
    public DownloadMessage clear() {
        mimeType = "";
        bitrate = 0;
        width = 0;
        height = 0;
        frameRate = 0.0f;
        qualityIndex = 0;
        codecs = "";
        formatIndex = 0;
        // Resetting the cache here matters because the fields above just changed.
        cachedSize = -1;
        return this;
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        size += CodedOutputByteBufferNano.computeInt32Size(1, bitrate);
        size += CodedOutputByteBufferNano.computeInt32Size(2, width);
        size += CodedOutputByteBufferNano.computeInt32Size(3, height);
        size += CodedOutputByteBufferNano.computeFloatSize(4, frameRate);
        size += CodedOutputByteBufferNano.computeInt32Size(5, qualityIndex);

        // codecs and mimeType must be non-null, since equals is called on them here and in
        // writeTo.
        if (!this.codecs.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(6, this.codecs);
        }
        if (!this.mimeType.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(7, this.mimeType);
        }
        if (this.formatIndex != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(8, this.formatIndex);
        }
        return size;
    }

    @Override
    public DownloadMessage mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            // Each tag is the field number shifted left 3 bits, ORed with the wire type: field 1
            // varint gives 8, field 4 fixed32 float gives 4*8+5 = 37, and field 6 length-delimited
            // string gives 6*8+2 = 50.
            switch (tag) {
                case 0:
                    // End of input.
                    return this;
                // Skips fields this class does not know; false means an end-group tag closed the
                // enclosing group, so parsing stops there.
                default: {
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        // End of the enclosing group reached.
                        return this;
                    }
                    break;
                }
                case 8: {
                    bitrate = input.readInt32();
                    break;
                }
                case 16: {
                    width = input.readInt32();
                    break;
                }
                case 24: {
                    height = input.readInt32();
                    break;
                }
                case 37: {
                    frameRate = input.readFloat();
                    break;
                }
                case 40: {
                    qualityIndex = input.readInt32();
                    break;
                }
                case 50: {
                    codecs = input.readString();
                    break;
                }
                case 58: {
                    mimeType = input.readString();
                    break;
                }
                case 64: {
                    formatIndex = input.readInt32();
                    break;
                }
            }
        }
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Must emit exactly the fields counted in computeSerializedSize, in the same conditions,
        // or the precomputed buffer size will not match.
        output.writeInt32(1, bitrate);
        output.writeInt32(2, width);
        output.writeInt32(3, height);
        output.writeFloat(4, frameRate);
        output.writeInt32(5, qualityIndex);
        if (!this.codecs.equals("")) {
            output.writeString(6, this.codecs);
        }
        if (!this.mimeType.equals("")) {
            output.writeString(7, this.mimeType);
        }
        if (this.formatIndex != 0) {
            output.writeInt32(8, this.formatIndex);
        }
        // Writes any unknown-field data held by the base class after the known fields.
        super.writeTo(output);
    }

}
