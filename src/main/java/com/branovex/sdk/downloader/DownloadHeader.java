/*
 * Protobuf-nano message with five header fields: a name, an enabled flag, a count, a limit and a
 * path. writeTo emits them as fields 1 to 5 in number order even when they hold defaults,
 * computeSerializedSize counts the same five, and readFrom fills them back by tag, so a written
 * header reads back field for field.
 */
package com.branovex.sdk.downloader;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class DownloadHeader extends MessageNano {
    public String name;
    public boolean enabled;
    public int count;
    public int limit;
    public String path;

    public DownloadHeader() {
        clear();
    }

    public DownloadHeader clear() {
        name = "";
        enabled = false;
        count = 0;
        limit = 0;
        path = "";
        // -1 marks the cached size as stale, so the next size query runs computeSerializedSize
        // again.
        this.cachedSize = -1;
        return this;
    }

    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        size += CodedOutputByteBufferNano.computeStringSize(1, this.name);
        size += CodedOutputByteBufferNano.computeBoolSize(2, this.enabled);
        size += CodedOutputByteBufferNano.computeInt32Size(3, this.count);
        size += CodedOutputByteBufferNano.computeInt32Size(4, this.limit);
        return size + CodedOutputByteBufferNano.computeStringSize(5, this.path);
    }

    public DownloadHeader readFrom(CodedInputByteBufferNano input) throws IOException {
        while(true) {
            int tag = input.readTag();
            // Each tag is the field number times 8 plus the wire type: 10 = 1 * 8 + 2 for the name
            // string, 16 = 2 * 8 + 0 for the enabled varint, and 42 = 5 * 8 + 2 for path.
            switch(tag) {
                case 0:
                    return this;
                case 10:
                    this.name = input.readString();
                    break;
                case 16:
                    this.enabled = input.readBool();
                    break;
                case 24:
                    this.count = input.readInt32();
                    break;
                case 32:
                    this.limit = input.readInt32();
                    break;
                case 42:
                    this.path = input.readString();
                    break;
                default:
                    // Unknown fields are skipped; a false result ends reading with the fields read
                    // so far.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
            }
        }
    }

    public MessageNano mergeFrom(CodedInputByteBufferNano input) throws IOException {
        // Fields missing from the input keep their current values, since readFrom does not call
        // clear first.
        return this.readFrom(input);
    }

    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        output.writeString(1, this.name);
        output.writeBool(2, this.enabled);
        output.writeInt32(3, this.count);
        output.writeInt32(4, this.limit);
        output.writeString(5, this.path);
        super.writeTo(output);
    }
}
