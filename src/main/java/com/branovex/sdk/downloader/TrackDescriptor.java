/*
 * Protocol buffer nano message with seven fields: an int32 at field 1, five strings at fields 2 to
 * 6, and an int32 at field 7. computeSerializedSize and writeTo apply the same per-field skip
 * tests in the same order, so the reported size matches the bytes written. mergeFields reads
 * fields back by tag and stops at the end of the input.
 */
package com.branovex.sdk.downloader;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * formatIndex is always written, even when 0; the other fields are left out at their default "" or 0, so
 * after parsing an absent field keeps its current value.
 */
public final class TrackDescriptor extends MessageNano {

    /**
     * One zero-length array shared by every emptyArray caller; volatile plus the locked second
     * check keep it from being built twice or seen half-built.
     */
    private static volatile TrackDescriptor[] emptyArrayCache;

    public int formatIndex;

    public String language;

    public String mimeType;

    public String label;

    public String id;

    public String url;

    public int encodedTrackIndex;

    public TrackDescriptor() {
        clear();
    }

    public static TrackDescriptor[] emptyArray() {
        if (emptyArrayCache == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (emptyArrayCache == null) {
                    emptyArrayCache = new TrackDescriptor[0];
                }
            }
        }
        return emptyArrayCache;
    }

    public TrackDescriptor clear() {
        formatIndex = 0;
        language = "";
        mimeType = "";
        label = "";
        id = "";
        url = "";
        encodedTrackIndex = 0;
        // Resetting cachedSize to -1 makes MessageNano recompute the size instead of reusing one
        // from before clear.
        cachedSize = -1;
        return this;
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        // Example: formatIndex 0 still costs 2 bytes, tag 8 plus a zero varint; formatIndex 200
        // costs 3, because 200 needs two varint bytes.
        size += CodedOutputByteBufferNano.computeInt32Size(1, this.formatIndex);
        if (!this.language.equals("")) {
            // Example: language "en" adds 4 bytes: tag 18, a length byte of 2, then the two
            // characters.
            size += CodedOutputByteBufferNano.computeStringSize(2, this.language);
        }
        if (!this.mimeType.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, this.mimeType);
        }
        if (!this.label.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(4, this.label);
        }
        if (!this.id.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(5, this.id);
        }
        if (!this.url.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(6, this.url);
        }
        // encodedTrackIndex is left out when 0, matching writeTo.
        int i = this.encodedTrackIndex;
        return i != 0 ? size + CodedOutputByteBufferNano.computeInt32Size(7, i) : size;
    }

    @Override
    public TrackDescriptor mergeFrom(CodedInputByteBufferNano input) throws IOException {
        return mergeFields(input);
    }

    public TrackDescriptor mergeFields(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            // A tag is the field number times eight plus the wire type. So 8 and 56 are varint
            // fields 1 and 7, and 18 to 50 are length-delimited fields 2 to 6.
            if (tag == 8) {
                this.formatIndex = input.readInt32();
            } else if (tag == 18) {
                this.language = input.readString();
            } else if (tag == 26) {
                this.mimeType = input.readString();
            } else if (tag == 34) {
                this.label = input.readString();
            } else if (tag == 42) {
                this.id = input.readString();
            } else if (tag == 50) {
                this.url = input.readString();
            } else if (tag == 56) {
                this.encodedTrackIndex = input.readInt32();
            } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
            }
        }
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        output.writeInt32(1, this.formatIndex);
        if (!this.language.equals("")) {
            output.writeString(2, this.language);
        }
        if (!this.mimeType.equals("")) {
            output.writeString(3, this.mimeType);
        }
        if (!this.label.equals("")) {
            output.writeString(4, this.label);
        }
        if (!this.id.equals("")) {
            output.writeString(5, this.id);
        }
        if (!this.url.equals("")) {
            output.writeString(6, this.url);
        }
        int i = this.encodedTrackIndex;
        if (i != 0) {
            output.writeInt32(7, i);
        }
        super.writeTo(output);
    }
}
