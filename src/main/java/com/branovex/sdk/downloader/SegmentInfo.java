package com.branovex.sdk.downloader;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * computeSerializedSize and writeTo must cover exactly the same fields, because the computed size
 * is used to size the output buffer.
 */
public final class SegmentInfo extends MessageNano {
    private static volatile SegmentInfo[] emptyArrayCache;
    public float progress;
    public long sizeBytes;
    public int kind;
    public int index;
    public int attempts;
    public String url;
    public String name;
    public String language;
    public String mimeType;
    public String label;
    public int priority;

    public SegmentInfo() {
        clear();
    }

    /**
     * Shared zero-length array, created once under double-checked locking on the volatile field.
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
     * Strings reset to empty rather than null, since the serialisers call equals on them. A
     * cachedSize of -1 marks the size as not yet computed.
     */
    public SegmentInfo clear() {
        kind = 0;
        index = 0;
        sizeBytes = 0L;
        attempts = 0;
        progress = 0.0F;
        url = "";
        name = "";
        language = "";
        mimeType = "";
        label = "";
        priority = 0;
        this.cachedSize = -1;
        return this;
    }

    /**
     * The five numeric fields are always counted, strings only when non-empty, and priority only
     * when non-zero.
     */
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        size += CodedOutputByteBufferNano.computeInt32Size(1, this.kind);
        size += CodedOutputByteBufferNano.computeInt32Size(2, this.index);
        size += CodedOutputByteBufferNano.computeInt64Size(3, this.sizeBytes);
        size += CodedOutputByteBufferNano.computeInt32Size(4, this.attempts);
        size += CodedOutputByteBufferNano.computeFloatSize(5, this.progress);
        if (!this.url.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(6, this.url);
        }
        if (!this.name.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(7, this.name);
        }
        if (!this.language.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(8, this.language);
        }
        if (!this.mimeType.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(9, this.mimeType);
        }
        if (!this.label.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(10, this.label);
        }
        return this.priority != 0 ? size + CodedOutputByteBufferNano.computeInt32Size(11, this.priority) : size;
    }

    public SegmentInfo readFrom(CodedInputByteBufferNano input) throws IOException {
        while(true) {
            int tag = input.readTag();
            // A tag is the field number times 8 plus the wire type, e.g. 45 = 5 * 8 + 5 for the
            // fixed32 float and 50 = 6 * 8 + 2 for the url string. Tag 0 ends the input, and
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
                    this.kind = input.readInt32();
                    break;
                case 16:
                    this.index = input.readInt32();
                    break;
                case 24:
                    this.sizeBytes = input.readInt64();
                    break;
                case 32:
                    this.attempts = input.readInt32();
                    break;
                case 45:
                    this.progress = input.readFloat();
                    break;
                case 50:
                    this.url = input.readString();
                    break;
                case 58:
                    this.name = input.readString();
                    break;
                case 66:
                    this.language = input.readString();
                    break;
                case 74:
                    this.mimeType = input.readString();
                    break;
                case 82:
                    this.label = input.readString();
                    break;
                case 88:
                    this.priority = input.readInt32();
            }
        }
    }

    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        return this.readFrom(input);
    }

    /**
     * Strings that are omitted here, and a zero priority, read back as their clear() defaults.
     */
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        output.writeInt32(1, this.kind);
        output.writeInt32(2, this.index);
        output.writeInt64(3, this.sizeBytes);
        output.writeInt32(4, this.attempts);
        output.writeFloat(5, this.progress);
        if (!this.url.equals("")) {
            output.writeString(6, this.url);
        }

        if (!this.name.equals("")) {
            output.writeString(7, this.name);
        }

        if (!this.language.equals("")) {
            output.writeString(8, this.language);
        }

        if (!this.mimeType.equals("")) {
            output.writeString(9, this.mimeType);
        }

        if (!this.label.equals("")) {
            output.writeString(10, this.label);
        }

        if (this.priority != 0) {
            output.writeInt32(11, this.priority);
        }

        super.writeTo(output);
    }
}
