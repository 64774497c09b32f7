package com.branovex.sdk.downloader;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Nano protobuf message for one download's state. Fields 1 to 5 are always written, even when
 * zero. url, downloadId and flags are written only when non-empty or non-zero.
 */
@SuppressWarnings("ALL")
public final class DownloadMessage extends MessageNano {

    /**
     * Volatile with a second null check under the library lock, so only one zero-length array is
     * ever published.
     */
    private static volatile DownloadMessage[] _emptyArray;
    public String downloadId;
    public int state;
    public int errorCode;
    public int retryCount;
    public float percent;
    public int bytesDownloaded;
    public int flags;
    public String url;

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

    public DownloadMessage clear() {
        downloadId = "";
        state = 0;
        errorCode = 0;
        retryCount = 0;
        percent = 0.0f;
        bytesDownloaded = 0;
        url = "";
        flags = 0;
        // -1 marks the serialized size as not yet computed.
        cachedSize = -1;
        return this;
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        size += CodedOutputByteBufferNano.computeInt32Size(1, state);
        size += CodedOutputByteBufferNano.computeInt32Size(2, errorCode);
        size += CodedOutputByteBufferNano.computeInt32Size(3, retryCount);
        size += CodedOutputByteBufferNano.computeFloatSize(4, percent);
        size += CodedOutputByteBufferNano.computeInt32Size(5, bytesDownloaded);

        if (!this.url.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(6, this.url);
        }
        if (!this.downloadId.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(7, this.downloadId);
        }
        if (this.flags != 0) {
            size += CodedOutputByteBufferNano.computeInt32Size(8, this.flags);
        }
        return size;
    }

    @Override
    public DownloadMessage mergeFrom(CodedInputByteBufferNano input) throws IOException {
        // A tag is (field number << 3) | wire type. For example, float field 4 gives 4 << 3 | 5 =
        // 37, and string field 7 gives 7 << 3 | 2 = 58. Unknown fields are skipped. Tag 0 ends the
        // input.
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                case 0:
                    // End of input.
                    return this;
                default: {
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        // End of the enclosing group reached.
                        return this;
                    }
                    break;
                }
                case 8: {
                    state = input.readInt32();
                    break;
                }
                case 16: {
                    errorCode = input.readInt32();
                    break;
                }
                case 24: {
                    retryCount = input.readInt32();
                    break;
                }
                case 37: {
                    percent = input.readFloat();
                    break;
                }
                case 40: {
                    bytesDownloaded = input.readInt32();
                    break;
                }
                case 50: {
                    url = input.readString();
                    break;
                }
                case 58: {
                    downloadId = input.readString();
                    break;
                }
                case 64: {
                    flags = input.readInt32();
                    break;
                }
            }
        }
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        output.writeInt32(1, state);
        output.writeInt32(2, errorCode);
        output.writeInt32(3, retryCount);
        output.writeFloat(4, percent);
        output.writeInt32(5, bytesDownloaded);
        if (!this.url.equals("")) {
            output.writeString(6, this.url);
        }
        if (!this.downloadId.equals("")) {
            output.writeString(7, this.downloadId);
        }
        if (this.flags != 0) {
            output.writeInt32(8, this.flags);
        }
        // Unknown fields kept by the base class are written last.
        super.writeTo(output);
    }

}
