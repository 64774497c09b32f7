/*
 * Reads and writes Widevine PSSH payloads in the protobuf-nano style. writeTo and
 * computeSerializedSize must emit the same fields under the same conditions, because the nano
 * runtime sizes its output buffer from the computed size before writing. A field left at its
 * default value is omitted. mergeFrom reads tags until the input ends or an unknown field cannot
 * be parsed, so fields not handled here are skipped rather than rejected.
 */
package com.branovex.android.drm;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * The Widevine PSSH data (the scheme specific part of a Widevine PSSH box), as a protobuf-nano
 * message. Field numbers: 1 algorithm, 2 key id (repeated), 3 provider, 4 content id, 6 policy.
 */
public final class WidevineHeader extends MessageNano {

    /** 0 unencrypted, 1 AES-CTR. */
    public int algorithm;

    /**
     * writeTo tolerates and skips a null array or a null element.
     */
    public byte[][] keyIds;

    public String provider;

    public byte[] contentId;

    public String policy;

    public WidevineHeader() {
        algorithm = 0;
        keyIds = WireFormatNano.EMPTY_BYTES_ARRAY;
        provider = "";
        contentId = WireFormatNano.EMPTY_BYTES;
        policy = "";
        // -1 marks the size as not yet computed, so the first getSerializedSize call runs
        // computeSerializedSize.
        cachedSize = -1;
    }

    /**
     * Parses the message from its serialized form.
     */
    public static WidevineHeader parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
        // Throws for bytes that are not valid protobuf; values found in data replace the defaults
        // and key ids are appended.
        return MessageNano.mergeFrom(new WidevineHeader(), data);
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Zero, empty and null values produce no bytes; each check here must match the one in
        // computeSerializedSize, or the buffer size will not fit the bytes written.
        if (algorithm != 0) {
            output.writeInt32(1, algorithm);
        }
        if (keyIds != null) {
            for (byte[] keyId : keyIds) {
                if (keyId != null) {
                    output.writeBytes(2, keyId);
                }
            }
        }
        if (provider != null && !provider.isEmpty()) {
            output.writeString(3, provider);
        }
        if (contentId != null && contentId.length > 0) {
            output.writeBytes(4, contentId);
        }
        if (policy != null && !policy.isEmpty()) {
            output.writeString(6, policy);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (algorithm != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(1, algorithm);
        }
        if (keyIds != null) {
            for (byte[] keyId : keyIds) {
                if (keyId != null) {
                    size += CodedOutputByteBufferNano.computeBytesSize(2, keyId);
                }
            }
        }
        if (provider != null && !provider.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(3, provider);
        }
        if (contentId != null && contentId.length > 0) {
            size += CodedOutputByteBufferNano.computeBytesSize(4, contentId);
        }
        if (policy != null && !policy.isEmpty()) {
            size += CodedOutputByteBufferNano.computeStringSize(6, policy);
        }
        return size;
    }

    @Override
    public WidevineHeader mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // A tag of 0 means the end of the input.
                case 0:
                    return this;
                // A tag is the field number shifted left three bits, plus the wire type. 8 =
                // (1<<3)|0 is field 1 as a varint; 18 = (2<<3)|2 is field 2, length-delimited; 26,
                // 34 and 50 are fields 3, 4 and 6 the same way.
                case 8:
                    algorithm = input.readInt32();
                    break;
                case 18: {
                    // Key ids are appended to the ones read so far.
                    int count = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                    int i = keyIds == null ? 0 : keyIds.length;
                    byte[][] merged = new byte[i + count][];
                    if (i != 0) {
                        System.arraycopy(keyIds, 0, merged, 0, i);
                    }
                    // Each value except the last is followed by a repeated tag, which readTag
                    // consumes. The last value is read after the loop, leaving the next tag for
                    // the switch. Example: three consecutive key ids with none read before give
                    // count 3; the loop fills slots 0 and 1, and the statement after it fills slot
                    // 2.
                    for (; i < merged.length - 1; i++) {
                        merged[i] = input.readBytes();
                        input.readTag();
                    }
                    merged[i] = input.readBytes();
                    keyIds = merged;
                    break;
                }
                case 26:
                    provider = input.readString();
                    break;
                case 34:
                    contentId = input.readBytes();
                    break;
                case 50:
                    policy = input.readString();
                    break;
                default:
                    // parseUnknownField skips the field's data; a false return ends parsing of
                    // this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
            }
        }
    }
}
