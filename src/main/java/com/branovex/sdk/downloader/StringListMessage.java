/*
 * Protocol buffer nano message holding one repeated string field, number 1. writeTo emits each
 * non-null element as its own field-1 entry, and computeSerializedSize sums those same entries.
 * mergeFields appends parsed strings to the existing array rather than replacing it.
 */
package com.branovex.sdk.downloader;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class StringListMessage extends MessageNano {

    public String[] values;

    public StringListMessage() {
        clear();
    }

    public StringListMessage clear() {
        // Uses the library's shared empty String array as the empty value rather than null.
        this.values = WireFormatNano.EMPTY_STRING_ARRAY;
        cachedSize = -1;
        return this;
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        String[] strArr = this.values;
        if (strArr != null && strArr.length > 0) {
            int dataCount = 0;
            int dataSize = 0;
            int i = 0;
            while (true) {
                String[] strArr2 = this.values;
                if (i >= strArr2.length) {
                    break;
                }
                String element = strArr2[i];
                if (element != null) {
                    dataCount++;
                    dataSize += CodedOutputByteBufferNano.computeStringSizeNoTag(element);
                }
                i++;
            }
            // Each non-null element adds its length-prefixed size plus one tag byte, since tag 10
            // fits in one byte. Example: values {"ab", null} give 3 + 1 = 4 bytes.
            return size + dataSize + (dataCount * 1);
        }
        return size;
    }

    public StringListMessage mergeFields(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0) {
                return this;
            }
            if (tag != 10) {
                if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            } else {
                // getRepeatedFieldArrayLength counts how many consecutive tag-10 entries follow,
                // so the array is grown once per run of entries rather than once per string.
                int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                String[] strArr = this.values;
                int i2 = strArr == null ? 0 : strArr.length;
                String[] newArr = new String[(arrayLength + i2)];
                if (i2 != 0) {
                    System.arraycopy(strArr, 0, newArr, 0, i2);
                }
                // Every element but the last is followed by reading its successor's tag; the last
                // leaves the next tag to the outer loop. Example: two existing values and three
                // incoming give length 5, with indices 2 and 3 each followed by a tag read, and
                // index 4 read last.
                while (true) {
                    int i3 = newArr.length;
                    if (i2 < i3 - 1) {
                        newArr[i2] = input.readString();
                        input.readTag();
                        i2++;
                    } else {
                        newArr[i2] = input.readString();
                        this.values = newArr;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public StringListMessage mergeFrom(CodedInputByteBufferNano input) throws IOException {
        return mergeFields(input);
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        String[] strArr = this.values;
        if (strArr != null && strArr.length > 0) {
            int i = 0;
            while (true) {
                String[] strArr2 = this.values;
                if (i >= strArr2.length) {
                    break;
                }
                String element = strArr2[i];
                if (element != null) {
                    output.writeString(1, element);
                }
                i++;
            }
        }
        super.writeTo(output);
    }
}
