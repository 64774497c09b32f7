/*
 * Protocol buffer nano message with nine scalar fields numbered 1 to 9. clear sets every field to
 * its default. computeSerializedSize and writeTo walk the fields in the same order with the same
 * skip rules, and mergeFields reads tags until the input ends. Only sourceUrl and errorMessage are
 * left out when empty; every other field is written even at its default.
 */
package com.branovex.sdk.downloader;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class DownloadRecord extends MessageNano {

    public String sourceUrl;

    public String localPath;

    public String contentType;

    public int priority;

    public String etag;

    public String checksum;

    public boolean complete;

    public String errorMessage;

    public String tempPath;

    public DownloadRecord() {
        clear();
    }

    public DownloadRecord clear() {
        sourceUrl = "";
        localPath = "";
        contentType = "";
        priority = 0;
        etag = "";
        checksum = "";
        complete = false;
        errorMessage = "";
        tempPath = "";
        // -1 tells MessageNano that no serialized size is cached, so the next size request
        // recomputes it.
        cachedSize = -1;
        return this;
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!this.sourceUrl.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, this.sourceUrl);
        }
        size += CodedOutputByteBufferNano.computeStringSize(2, this.localPath);
        size += CodedOutputByteBufferNano.computeStringSize(3, this.contentType);
        // Example: priority 300 costs 3 bytes, one tag byte plus a two-byte varint; a negative
        // priority costs 11, because negative int32 values are sign-extended to ten varint bytes.
        size += CodedOutputByteBufferNano.computeInt32Size(4, this.priority);
        size += CodedOutputByteBufferNano.computeStringSize(5, this.etag);
        size += CodedOutputByteBufferNano.computeStringSize(6, this.checksum);
        size += CodedOutputByteBufferNano.computeBoolSize(7, this.complete);
        if (!this.errorMessage.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(8, this.errorMessage);
        }
        size += CodedOutputByteBufferNano.computeStringSize(9, this.tempPath);
        return size;
    }

    @Override
    public DownloadRecord mergeFrom(CodedInputByteBufferNano input) throws IOException {
        return mergeFields(input);
    }

    public DownloadRecord mergeFields(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            // A tag is the field number shifted left by three plus the wire type. So 10 is field 1
            // length-delimited, 32 is field 4 varint, and 56 is field 7 varint.
            if (tag == 10) {
                this.sourceUrl = input.readString();
            } else if (tag == 18) {
                this.localPath = input.readString();
            } else if (tag == 26) {
                this.contentType = input.readString();
            } else if (tag == 32) {
                this.priority = input.readInt32();
            } else if (tag == 42) {
                this.etag = input.readString();
            } else if (tag == 50) {
                this.checksum = input.readString();
            } else if (tag == 56) {
                this.complete = input.readBool();
            } else if (tag == 66) {
                this.errorMessage = input.readString();
            } else if (tag == 74) {
                this.tempPath = input.readString();
            } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                return this;
            }
        }
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (!this.sourceUrl.equals("")) {
            output.writeString(1, this.sourceUrl);
        }
        output.writeString(2, this.localPath);
        output.writeString(3, this.contentType);
        output.writeInt32(4, this.priority);
        output.writeString(5, this.etag);
        output.writeString(6, this.checksum);
        output.writeBool(7, this.complete);
        if (!this.errorMessage.equals("")) {
            output.writeString(8, this.errorMessage);
        }
        output.writeString(9, this.tempPath);
        super.writeTo(output);
    }
}
