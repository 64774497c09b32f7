/*
 * Holds one download's record as a protobuf-nano message of 22 fields, including strings, track
 * and stream lists, index lists, counters and two nested key/value lists, and converts it to and
 * from the protobuf wire format. parseFrom builds a fresh instance, whose constructor calls clear,
 * and feeds the bytes to mergeFromStream. mergeFromStream dispatches on each tag and appends
 * repeated entries to any existing arrays. computeSerializedSize and writeTo walk the fields in
 * ascending field-number order and must apply identical skip rules, because MessageNano sizes the
 * output buffer from the computed size before writeTo fills it. The nested Header and Param types
 * repeat the same pattern for a pair of strings.
 */
package com.branovex.sdk.downloader;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Fields are public and mutable. Each wire tag is the field number shifted left three bits, ORed
 * with the wire type, which is why mergeFromStream switches on values like 10 for field 1 (1<<3 |
 * 2) and 130 for field 16 (16<<3 | 2).
 */
public final class DownloadInfo
        extends MessageNano {
    /**
     * Field 1, a string. clear sets it and the other string fields to empty strings rather than
     * null.
     */
    public String downloadId;
    public String remoteUrl;
    public String localBaseFolderPath;
    /**
     * Field 4. Because an empty value is never written, parsing the output of an instance with an
     * empty localUrl leaves the empty string set by clear.
     */
    public String localUrl;
    /**
     * Repeated message fields 5, 6 and 7. Null elements are skipped by both sizing and writing, so
     * a parsed copy can be shorter than the array it was written from.
     */
    public DownloadMessage[] videoTracks;
    public SegmentInfo[] audioTracks;
    public TrackDescriptor[] subtitles;
    /**
     * Field 8, a single int32. A later occurrence on input overwrites an earlier one.
     */
    public int videoTrackIndex;
    /**
     * Fields 9 and 10. Input occurrences append, so merging the same bytes twice into one instance
     * doubles these arrays, as it does every repeated field.
     */
    public int[] audioTrackIndices;
    public int[] textTrackIndices;
    /**
     * Repeated message field 11.
     */
    public DownloadStatus[] segments;
    public int state;
    /**
     * Field 13, where null means absent. When several copies arrive, mergeFromStream merges them
     * into one object rather than replacing it.
     */
    public DownloadHeader drm;
    /**
     * Field 14, handled the same way as drm.
     */
    public DownloadRecord encryption;
    public int contentType;
    /**
     * Repeated message fields 16 to 18 share one element type. Their tags 130, 138 and 146 exceed
     * 127, so each tag takes two bytes on the wire.
     */
    public DownloadStats[] videoStreams;
    public DownloadStats[] audioStreams;
    public DownloadStats[] textStreams;
    /**
     * Field 19, an int64. Its varint takes ten bytes when the value is negative.
     */
    public long size;
    public boolean mergeVideoTracks;
    /**
     * Repeated fields 21 and 22, lists of string pairs defined by the nested types below.
     */
    public Header[] headers;
    public Param[] params;

    /**
     * Runs clear so every field starts at its default and no array field is null.
     */
    public DownloadInfo() {
        clear();
    }

    public static DownloadInfo parseFrom(byte[] data)
            throws InvalidProtocolBufferNanoException {
        // Merges all of data into an empty instance, so the result holds only what the bytes
        // carry. Example: bytes 0A 01 61 are tag 10, length 1 and one character, setting
        // downloadId to "a" and leaving everything else at its default.
        return (DownloadInfo) MessageNano.mergeFrom(new DownloadInfo(), data);
    }

    /**
     * Resets every field to its default: empty strings, empty arrays, zero, false, and null for
     * the two nested messages. Setting cachedSize to -1 marks the stored size as stale, so it is
     * recomputed before the next serialization. Returns this so calls can be chained.
     */
    public DownloadInfo clear() {
        this.downloadId = "";
        this.remoteUrl = "";
        this.localBaseFolderPath = "";
        this.localUrl = "";
        this.videoTracks = DownloadMessage.emptyArray();
        this.audioTracks = SegmentInfo.emptyArray();
        this.subtitles = TrackDescriptor.emptyArray();
        this.videoTrackIndex = 0;
        this.audioTrackIndices = WireFormatNano.EMPTY_INT_ARRAY;
        this.textTrackIndices = WireFormatNano.EMPTY_INT_ARRAY;
        this.segments = DownloadStatus.emptyArray();
        this.state = 0;
        this.drm = null;
        this.encryption = null;
        this.contentType = 0;
        this.videoStreams = DownloadStats.emptyArray();
        this.audioStreams = DownloadStats.emptyArray();
        this.textStreams = DownloadStats.emptyArray();
        this.size = 0L;
        this.mergeVideoTracks = false;
        // Header and Param return one cached zero-length array from emptyArray, so these fields
        // start out sharing it rather than each allocating one.
        this.headers = Header.emptyArray();
        this.params = Param.emptyArray();
        this.cachedSize = -1;
        return this;
    }

    /**
     * Sums the encoded size of every field writeTo will emit, in the same order. Example: with all
     * defaults the result is the base size plus 2 bytes each for fields 1, 2, 3, 8, 12 and 15, so
     * 12 bytes beyond the base. Fields 4, 19 and 20 are skipped at their defaults, the arrays are
     * empty and both nested messages are null.
     */
    @Override
    protected int computeSerializedSize() {
        // downloadId, remoteUrl and localBaseFolderPath are always counted, even when empty. An empty string still costs a
        // tag byte plus a one-byte length of 0. writeTo writes them unconditionally to match.
        int result = super.computeSerializedSize()
                + CodedOutputByteBufferNano.computeStringSize(1, this.downloadId)
                + CodedOutputByteBufferNano.computeStringSize(2, this.remoteUrl)
                + CodedOutputByteBufferNano.computeStringSize(3, this.localBaseFolderPath);
        // localUrl is counted only when non-empty, the same test writeTo uses. It must not be
        // null, or equals would throw.
        if (!this.localUrl.equals("")) {
            result += CodedOutputByteBufferNano.computeStringSize(4, this.localUrl);
        }
        int i;
        // Each element costs its tag, its length prefix and its body, and computeMessageSize adds
        // all three. The other repeated message fields below are sized the same way.
        if ((this.videoTracks != null) && (this.videoTracks.length > 0)) {
            for (i = 0; i < this.videoTracks.length; i++) {
                DownloadMessage videoTrack = this.videoTracks[i];
                if (videoTrack != null) {
                    result += CodedOutputByteBufferNano.computeMessageSize(5, videoTrack);
                }
            }
        }
        if ((this.audioTracks != null) && (this.audioTracks.length > 0)) {
            for (i = 0; i < this.audioTracks.length; i++) {
                SegmentInfo audioTrack = this.audioTracks[i];
                if (audioTrack != null) {
                    result += CodedOutputByteBufferNano.computeMessageSize(6, audioTrack);
                }
            }
        }
        if ((this.subtitles != null) && (this.subtitles.length > 0)) {
            for (i = 0; i < this.subtitles.length; i++) {
                TrackDescriptor subtitle = this.subtitles[i];
                if (subtitle != null) {
                    result += CodedOutputByteBufferNano.computeMessageSize(7, subtitle);
                }
            }
        }
        // videoTrackIndex, state and contentType are always counted, even when 0. A 0 costs two bytes: the
        // tag and a single varint byte.
        result += CodedOutputByteBufferNano.computeInt32Size(8, this.videoTrackIndex);
        if ((this.audioTrackIndices != null) && (this.audioTrackIndices.length > 0)) {
            int dataSize = 0;
            for (i = 0; i < this.audioTrackIndices.length; i++) {
                dataSize += CodedOutputByteBufferNano.computeInt32SizeNoTag(this.audioTrackIndices[i]);
            }
            // Each element is written unpacked with its own tag, and tag 72 (field 9, varint) fits
            // in one byte, hence length * 1. Example: audioTrackIndices {1, 300} gives dataSize 1 + 2 = 3,
            // plus 2 tag bytes, for 5 bytes. A negative int32 takes 10 bytes.
            result = result + dataSize + this.audioTrackIndices.length * 1;
        }
        if ((this.textTrackIndices != null) && (this.textTrackIndices.length > 0)) {
            int dataSize = 0;
            for (i = 0; i < this.textTrackIndices.length; i++) {
                dataSize += CodedOutputByteBufferNano.computeInt32SizeNoTag(this.textTrackIndices[i]);
            }
            // Same one-byte-per-tag rule as audioTrackIndices, because tag 80 (field 10) also fits in a
            // single byte.
            result = result + dataSize + this.textTrackIndices.length * 1;
        }
        if ((this.segments != null) && (this.segments.length > 0)) {
            for (i = 0; i < this.segments.length; i++) {
                DownloadStatus segment = this.segments[i];
                if (segment != null) {
                    result += CodedOutputByteBufferNano.computeMessageSize(11, segment);
                }
            }
        }
        result += CodedOutputByteBufferNano.computeInt32Size(12, this.state);
        // A nested message counts only when present. One that exists but is empty still costs its
        // one-byte tag plus a one-byte length of 0.
        if (this.drm != null) {
            result += CodedOutputByteBufferNano.computeMessageSize(13, this.drm);
        }
        if (this.encryption != null) {
            result += CodedOutputByteBufferNano.computeMessageSize(14, this.encryption);
        }
        result += CodedOutputByteBufferNano.computeInt32Size(15, this.contentType);
        // Fields 16 to 18 have two-byte tags, which computeMessageSize includes in each element's
        // cost.
        if ((this.videoStreams != null) && (this.videoStreams.length > 0)) {
            for (i = 0; i < this.videoStreams.length; i++) {
                DownloadStats stream = this.videoStreams[i];
                if (stream != null) {
                    result += CodedOutputByteBufferNano.computeMessageSize(16, stream);
                }
            }
        }
        if ((this.audioStreams != null) && (this.audioStreams.length > 0)) {
            for (i = 0; i < this.audioStreams.length; i++) {
                DownloadStats stream = this.audioStreams[i];
                if (stream != null) {
                    result += CodedOutputByteBufferNano.computeMessageSize(17, stream);
                }
            }
        }
        if ((this.textStreams != null) && (this.textStreams.length > 0)) {
            for (i = 0; i < this.textStreams.length; i++) {
                DownloadStats stream = this.textStreams[i];
                if (stream != null) {
                    result += CodedOutputByteBufferNano.computeMessageSize(18, stream);
                }
            }
        }
        // size and mergeVideoTracks are left out when they hold their defaults, 0 and false. writeTo applies
        // the same tests.
        if (this.size != 0L) {
            // Example: size 300 costs two varint data bytes plus a two-byte tag, since tag 152
            // exceeds 127, for 4 bytes in total.
            result += CodedOutputByteBufferNano.computeInt64Size(19, this.size);
        }
        if (this.mergeVideoTracks) {
            // A true value costs three bytes: the two-byte tag 160 and a single data byte.
            result += CodedOutputByteBufferNano.computeBoolSize(20, this.mergeVideoTracks);
        }
        // Each Header contributes its own serialized size, which skips an empty key and value. An
        // all-empty Header therefore still costs a two-byte tag and a one-byte length.
        if ((this.headers != null) && (this.headers.length > 0)) {
            for (i = 0; i < this.headers.length; i++) {
                Header header = this.headers[i];
                if (header != null) {
                    result += CodedOutputByteBufferNano.computeMessageSize(21, header);
                }
            }
        }
        if ((this.params != null) && (this.params.length > 0)) {
            for (i = 0; i < this.params.length; i++) {
                Param param = this.params[i];
                if (param != null) {
                    result += CodedOutputByteBufferNano.computeMessageSize(22, param);
                }
            }
        }
        return result;
    }

    /**
     * Reads tags until the input ends or a group-end tag is met, filling fields in place. Strings
     * and scalars take the last value seen, nested messages 13 and 14 merge, and repeated fields
     * append to what is already there. Existing values survive unless the input overwrites them,
     * so parse into a cleared instance to get only the input's data.
     */
    public DownloadInfo mergeFromStream(CodedInputByteBufferNano input)
            throws IOException {
        for (; ; ) {
            // readTag returns 0 at the end of the input, which the case 0 branch turns into a
            // normal return.
            int tag = input.readTag();
            switch (tag) {
                default:
                    // Tags this class doesn't know are skipped rather than failing the parse.
                    // parseUnknownField returns false only for a group-end tag, which ends this
                    // message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                case 0:
                    return this;
                case 10:
                    this.downloadId = input.readString();
                    break;
                case 18:
                    this.remoteUrl = input.readString();
                    break;
                case 26:
                    this.localBaseFolderPath = input.readString();
                    break;
                case 34:
                    this.localUrl = input.readString();
                    break;
                case 42: {
                    // getRepeatedFieldArrayLength counts how many consecutive entries carry tag 42
                    // and then rewinds, so the array is sized once. The loop reads each message,
                    // then consumes the next tag, which the count guarantees is 42. The last
                    // message is read without consuming a tag, so the outer loop sees whatever
                    // follows. Example: three consecutive entries added to an array of 2 give a
                    // new array of 5.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 42);
                    int i;
                    if (this.videoTracks == null) {
                        i = 0;
                    } else {
                        i = this.videoTracks.length;
                    }
                    // Existing entries are copied to the front, so appending keeps earlier entries
                    // in their order.
                    DownloadMessage[] newVideoTracks = new DownloadMessage[arrayLength + i];
                    if (i != 0) {
                        System.arraycopy(this.videoTracks, 0, newVideoTracks, 0, i);
                    }
                    for (; i < newVideoTracks.length - 1; i++) {
                        newVideoTracks[i] = new DownloadMessage();
                        input.readMessage(newVideoTracks[i]);
                        input.readTag();
                    }
                    newVideoTracks[i] = new DownloadMessage();
                    input.readMessage(newVideoTracks[i]);
                    this.videoTracks = newVideoTracks;
                    break;
                }
                case 50: {
                    // Same counting and appending scheme as videoTracks, for field 6.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 50);
                    int i;
                    if (this.audioTracks == null) {
                        i = 0;
                    } else {
                        i = this.audioTracks.length;
                    }
                    SegmentInfo[] newAudioTracks = new SegmentInfo[arrayLength + i];
                    if (i != 0) {
                        System.arraycopy(this.audioTracks, 0, newAudioTracks, 0, i);
                    }
                    for (; i < newAudioTracks.length - 1; i++) {
                        newAudioTracks[i] = new SegmentInfo();
                        input.readMessage(newAudioTracks[i]);
                        input.readTag();
                    }
                    newAudioTracks[i] = new SegmentInfo();
                    input.readMessage(newAudioTracks[i]);
                    this.audioTracks = newAudioTracks;
                    break;
                }
                case 58: {
                    // Same scheme for field 7.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 58);
                    int i;
                    if (this.subtitles == null) {
                        i = 0;
                    } else {
                        i = this.subtitles.length;
                    }
                    TrackDescriptor[] newSubtitles = new TrackDescriptor[arrayLength + i];
                    if (i != 0) {
                        System.arraycopy(this.subtitles, 0, newSubtitles, 0, i);
                    }
                    for (; i < newSubtitles.length - 1; i++) {
                        newSubtitles[i] = new TrackDescriptor();
                        input.readMessage(newSubtitles[i]);
                        input.readTag();
                    }
                    newSubtitles[i] = new TrackDescriptor();
                    input.readMessage(newSubtitles[i]);
                    this.subtitles = newSubtitles;
                    break;
                }
                case 64:
                    // A later tag 64 overwrites the earlier value. The same holds for state and
                    // contentType.
                    this.videoTrackIndex = input.readInt32();
                    break;
                // Tag 72 carries audioTrackIndices one varint per tag (unpacked). Tag 74 carries them packed
                // into one length-delimited block. Both forms append to the same array, so a mix
                // of the two is accepted.
                case 72: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 72);
                    int i;
                    if (this.audioTrackIndices == null) {
                        i = 0;
                    } else {
                        i = this.audioTrackIndices.length;
                    }
                    int[] newAudioTrackIndices = new int[arrayLength + i];
                    if (i != 0) {
                        System.arraycopy(this.audioTrackIndices, 0, newAudioTrackIndices, 0, i);
                    }
                    // Each pass reads one varint and then the next tag 72 that the count
                    // guaranteed. The final value is read outside the loop so the following tag is
                    // left for the outer switch.
                    for (; i < newAudioTrackIndices.length - 1; i++) {
                        newAudioTrackIndices[i] = input.readInt32();
                        input.readTag();
                    }
                    newAudioTrackIndices[i] = input.readInt32();
                    this.audioTrackIndices = newAudioTrackIndices;
                    break;
                }
                case 74: {
                    // packed encoding: count the values first, then read them
                    int limit = input.pushLimit(input.readRawVarint32());
                    int position = input.getPosition();
                    int count = 0;
                    // A first pass counts the varints up to the limit, so the array is sized
                    // exactly. Example: a block of bytes 01 AC 02 holds two values, 1 and 300, so
                    // count is 2.
                    while (input.getBytesUntilLimit() > 0) {
                        input.readInt32();
                        count++;
                    }
                    // Rewinding to the start of the block lets the second pass read the same
                    // values into the array.
                    input.rewindToPosition(position);
                    int i;
                    if (this.audioTrackIndices == null) {
                        i = 0;
                    } else {
                        i = this.audioTrackIndices.length;
                    }
                    int[] newAudioTrackIndices = new int[count + i];
                    if (i != 0) {
                        System.arraycopy(this.audioTrackIndices, 0, newAudioTrackIndices, 0, i);
                    }
                    // Unlike the unpacked form, no tag follows each value inside a packed block,
                    // so none is consumed here.
                    for (; i < newAudioTrackIndices.length; i++) {
                        newAudioTrackIndices[i] = input.readInt32();
                    }
                    this.audioTrackIndices = newAudioTrackIndices;
                    input.popLimit(limit);
                    break;
                }
                case 80: {
                    // Unpacked form of field 10, read the same way as tag 72.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 80);
                    int i;
                    if (this.textTrackIndices == null) {
                        i = 0;
                    } else {
                        i = this.textTrackIndices.length;
                    }
                    int[] newTextTrackIndices = new int[arrayLength + i];
                    if (i != 0) {
                        System.arraycopy(this.textTrackIndices, 0, newTextTrackIndices, 0, i);
                    }
                    for (; i < newTextTrackIndices.length - 1; i++) {
                        newTextTrackIndices[i] = input.readInt32();
                        input.readTag();
                    }
                    newTextTrackIndices[i] = input.readInt32();
                    this.textTrackIndices = newTextTrackIndices;
                    break;
                }
                case 82: {
                    // packed encoding: count the values first, then read them
                    int limit = input.pushLimit(input.readRawVarint32());
                    int position = input.getPosition();
                    int count = 0;
                    while (input.getBytesUntilLimit() > 0) {
                        input.readInt32();
                        count++;
                    }
                    input.rewindToPosition(position);
                    int i;
                    if (this.textTrackIndices == null) {
                        i = 0;
                    } else {
                        i = this.textTrackIndices.length;
                    }
                    int[] newTextTrackIndices = new int[count + i];
                    if (i != 0) {
                        System.arraycopy(this.textTrackIndices, 0, newTextTrackIndices, 0, i);
                    }
                    for (; i < newTextTrackIndices.length; i++) {
                        newTextTrackIndices[i] = input.readInt32();
                    }
                    this.textTrackIndices = newTextTrackIndices;
                    input.popLimit(limit);
                    break;
                }
                case 90: {
                    // Field 11, tag 90, counted and appended like the other repeated messages.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 90);
                    int i;
                    if (this.segments == null) {
                        i = 0;
                    } else {
                        i = this.segments.length;
                    }
                    DownloadStatus[] newSegments = new DownloadStatus[arrayLength + i];
                    if (i != 0) {
                        System.arraycopy(this.segments, 0, newSegments, 0, i);
                    }
                    for (; i < newSegments.length - 1; i++) {
                        newSegments[i] = new DownloadStatus();
                        input.readMessage(newSegments[i]);
                        input.readTag();
                    }
                    newSegments[i] = new DownloadStatus();
                    input.readMessage(newSegments[i]);
                    this.segments = newSegments;
                    break;
                }
                case 96:
                    this.state = input.readInt32();
                    break;
                case 106:
                    // The nested object is created only on first sight, so a second occurrence of
                    // field 13 merges into it instead of replacing it.
                    if (this.drm == null) {
                        this.drm = new DownloadHeader();
                    }
                    input.readMessage(this.drm);
                    break;
                case 114:
                    if (this.encryption == null) {
                        this.encryption = new DownloadRecord();
                    }
                    input.readMessage(this.encryption);
                    break;
                case 120:
                    this.contentType = input.readInt32();
                    break;
                case 130: {
                    // Field 16. Its tag 130 takes two bytes, but counting and appending work the
                    // same as for one-byte tags.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 130);
                    int i;
                    if (this.videoStreams == null) {
                        i = 0;
                    } else {
                        i = this.videoStreams.length;
                    }
                    DownloadStats[] newStreams = new DownloadStats[arrayLength + i];
                    if (i != 0) {
                        System.arraycopy(this.videoStreams, 0, newStreams, 0, i);
                    }
                    for (; i < newStreams.length - 1; i++) {
                        newStreams[i] = new DownloadStats();
                        input.readMessage(newStreams[i]);
                        input.readTag();
                    }
                    newStreams[i] = new DownloadStats();
                    input.readMessage(newStreams[i]);
                    this.videoStreams = newStreams;
                    break;
                }
                case 138: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 138);
                    int i;
                    if (this.audioStreams == null) {
                        i = 0;
                    } else {
                        i = this.audioStreams.length;
                    }
                    DownloadStats[] newStreams = new DownloadStats[arrayLength + i];
                    if (i != 0) {
                        System.arraycopy(this.audioStreams, 0, newStreams, 0, i);
                    }
                    for (; i < newStreams.length - 1; i++) {
                        newStreams[i] = new DownloadStats();
                        input.readMessage(newStreams[i]);
                        input.readTag();
                    }
                    newStreams[i] = new DownloadStats();
                    input.readMessage(newStreams[i]);
                    this.audioStreams = newStreams;
                    break;
                }
                case 146: {
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 146);
                    int i;
                    if (this.textStreams == null) {
                        i = 0;
                    } else {
                        i = this.textStreams.length;
                    }
                    DownloadStats[] newStreams = new DownloadStats[arrayLength + i];
                    if (i != 0) {
                        System.arraycopy(this.textStreams, 0, newStreams, 0, i);
                    }
                    for (; i < newStreams.length - 1; i++) {
                        newStreams[i] = new DownloadStats();
                        input.readMessage(newStreams[i]);
                        input.readTag();
                    }
                    newStreams[i] = new DownloadStats();
                    input.readMessage(newStreams[i]);
                    this.textStreams = newStreams;
                    break;
                }
                case 152:
                    // Field 19 is read as an int64 varint. Field 20 is read as a bool, where any
                    // non-zero varint reads true.
                    this.size = input.readInt64();
                    break;
                case 160:
                    this.mergeVideoTracks = input.readBool();
                    break;
                case 170: {
                    // Field 21, tag 170. Each entry becomes a fresh Header appended to the array.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 170);
                    int i;
                    if (this.headers == null) {
                        i = 0;
                    } else {
                        i = this.headers.length;
                    }
                    Header[] newHeaders = new Header[arrayLength + i];
                    if (i != 0) {
                        System.arraycopy(this.headers, 0, newHeaders, 0, i);
                    }
                    for (; i < newHeaders.length - 1; i++) {
                        newHeaders[i] = new Header();
                        input.readMessage(newHeaders[i]);
                        input.readTag();
                    }
                    newHeaders[i] = new Header();
                    input.readMessage(newHeaders[i]);
                    this.headers = newHeaders;
                    break;
                }
                case 178: {
                    // Field 22, tag 178, appended the same way as headers.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 178);
                    int i;
                    if (this.params == null) {
                        i = 0;
                    } else {
                        i = this.params.length;
                    }
                    Param[] newParams = new Param[arrayLength + i];
                    if (i != 0) {
                        System.arraycopy(this.params, 0, newParams, 0, i);
                    }
                    for (; i < newParams.length - 1; i++) {
                        newParams[i] = new Param();
                        input.readMessage(newParams[i]);
                        input.readTag();
                    }
                    newParams[i] = new Param();
                    input.readMessage(newParams[i]);
                    this.params = newParams;
                    break;
                }
            }
        }
    }

    /**
     * Entry point the MessageNano base class calls when parsing. It forwards to mergeFromStream,
     * which returns the same instance.
     */
    @Override
    public MessageNano mergeFrom(CodedInputByteBufferNano input)
            throws IOException {
        return mergeFromStream(input);
    }

    /**
     * Writes fields in ascending number order with the same skip rules as computeSerializedSize. A
     * condition changed in only one of the two makes the written bytes differ from the computed
     * size.
     */
    @Override
    public void writeTo(CodedOutputByteBufferNano output)
            throws IOException {
        output.writeString(1, this.downloadId);
        output.writeString(2, this.remoteUrl);
        output.writeString(3, this.localBaseFolderPath);
        if (!this.localUrl.equals("")) {
            output.writeString(4, this.localUrl);
        }
        int i;
        if ((this.videoTracks != null) && (this.videoTracks.length > 0)) {
            for (i = 0; i < this.videoTracks.length; i++) {
                DownloadMessage videoTrack = this.videoTracks[i];
                if (videoTrack != null) {
                    output.writeMessage(5, videoTrack);
                }
            }
        }
        if ((this.audioTracks != null) && (this.audioTracks.length > 0)) {
            for (i = 0; i < this.audioTracks.length; i++) {
                SegmentInfo audioTrack = this.audioTracks[i];
                if (audioTrack != null) {
                    output.writeMessage(6, audioTrack);
                }
            }
        }
        if ((this.subtitles != null) && (this.subtitles.length > 0)) {
            for (i = 0; i < this.subtitles.length; i++) {
                TrackDescriptor subtitle = this.subtitles[i];
                if (subtitle != null) {
                    output.writeMessage(7, subtitle);
                }
            }
        }
        output.writeInt32(8, this.videoTrackIndex);
        if ((this.audioTrackIndices != null) && (this.audioTrackIndices.length > 0)) {
            for (i = 0; i < this.audioTrackIndices.length; i++) {
                // audioTrackIndices and textTrackIndices are always written unpacked, even though the parser also
                // accepts the packed form.
                output.writeInt32(9, this.audioTrackIndices[i]);
            }
        }
        if ((this.textTrackIndices != null) && (this.textTrackIndices.length > 0)) {
            for (i = 0; i < this.textTrackIndices.length; i++) {
                output.writeInt32(10, this.textTrackIndices[i]);
            }
        }
        if ((this.segments != null) && (this.segments.length > 0)) {
            for (i = 0; i < this.segments.length; i++) {
                DownloadStatus segment = this.segments[i];
                if (segment != null) {
                    output.writeMessage(11, segment);
                }
            }
        }
        output.writeInt32(12, this.state);
        // Only a present drm is written. A null one leaves field 13 off the wire, and a reader of
        // that output keeps null.
        if (this.drm != null) {
            output.writeMessage(13, this.drm);
        }
        if (this.encryption != null) {
            output.writeMessage(14, this.encryption);
        }
        output.writeInt32(15, this.contentType);
        if ((this.videoStreams != null) && (this.videoStreams.length > 0)) {
            for (i = 0; i < this.videoStreams.length; i++) {
                DownloadStats stream = this.videoStreams[i];
                if (stream != null) {
                    output.writeMessage(16, stream);
                }
            }
        }
        if ((this.audioStreams != null) && (this.audioStreams.length > 0)) {
            for (i = 0; i < this.audioStreams.length; i++) {
                DownloadStats stream = this.audioStreams[i];
                if (stream != null) {
                    output.writeMessage(17, stream);
                }
            }
        }
        if ((this.textStreams != null) && (this.textStreams.length > 0)) {
            for (i = 0; i < this.textStreams.length; i++) {
                DownloadStats stream = this.textStreams[i];
                if (stream != null) {
                    output.writeMessage(18, stream);
                }
            }
        }
        if (this.size != 0L) {
            output.writeInt64(19, this.size);
        }
        if (this.mergeVideoTracks) {
            output.writeBool(20, this.mergeVideoTracks);
        }
        // A non-null Header is written even when both its strings are empty, as an empty nested
        // message, so the number of entries survives a round trip. Params are written the same
        // way.
        if ((this.headers != null) && (this.headers.length > 0)) {
            for (i = 0; i < this.headers.length; i++) {
                Header header = this.headers[i];
                if (header != null) {
                    output.writeMessage(21, header);
                }
            }
        }
        if ((this.params != null) && (this.params.length > 0)) {
            for (i = 0; i < this.params.length; i++) {
                Param param = this.params[i];
                if (param != null) {
                    output.writeMessage(22, param);
                }
            }
        }
        // Called last so any output the base class adds follows the known fields.
        super.writeTo(output);
    }

    /**
     * A string pair with the key in field 1 and the value in field 2. Either one is left off the
     * wire when empty.
     */
    public static final class Header
            extends MessageNano {
        /**
         * Volatile, so a thread that sees the field non-null also sees the finished array, which
         * the double-checked lock in emptyArray relies on.
         */
        private static volatile Header[] emptyArrayCache;
        public String key;
        public String value;

        public Header() {
            clear();
        }

        /**
         * Returns one shared zero-length array. The lock is taken only while the cache is still
         * empty, and the second null check keeps a thread that waited on the lock from replacing
         * an array another thread already stored.
         */
        public static Header[] emptyArray() {
            if (emptyArrayCache == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (emptyArrayCache == null) {
                        emptyArrayCache = new Header[0];
                    }
                }
            }
            return emptyArrayCache;
        }

        public Header clear() {
            this.key = "";
            this.value = "";
            this.cachedSize = -1;
            return this;
        }

        /**
         * Example: key "a" and value "" give the base size plus 3 bytes (tag, length 1 and the
         * character), while the empty value adds nothing.
         */
        @Override
        protected int computeSerializedSize() {
            int i = super.computeSerializedSize();
            int j = i;
            if (!this.key.equals("")) {
                j = i + CodedOutputByteBufferNano.computeStringSize(1, this.key);
            }
            i = j;
            if (!this.value.equals("")) {
                i = j + CodedOutputByteBufferNano.computeStringSize(2, this.value);
            }
            return i;
        }

        /**
         * Same loop as the outer parser: tag 10 sets the key and tag 18 the value. A repeated tag
         * overwrites, and unknown tags are skipped.
         */
        public Header mergeFromStream(CodedInputByteBufferNano input)
                throws IOException {
            for (; ; ) {
                int tag = input.readTag();
                switch (tag) {
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    case 0:
                        return this;
                    case 10:
                        this.key = input.readString();
                        break;
                    case 18:
                        this.value = input.readString();
                        break;
                }
            }
        }

        @Override
        public MessageNano mergeFrom(CodedInputByteBufferNano input)
                throws IOException {
            return mergeFromStream(input);
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            // Empty strings are skipped to match computeSerializedSize, so an all-empty Header
            // writes nothing of its own.
            if (!this.key.equals("")) {
                output.writeString(1, this.key);
            }
            if (!this.value.equals("")) {
                output.writeString(2, this.value);
            }
            super.writeTo(output);
        }
    }

    /**
     * Same layout and rules as Header: key in field 1, value in field 2, each omitted when empty.
     */
    public static final class Param
            extends MessageNano {
        private static volatile Param[] emptyArrayCache;
        public String key;
        public String value;

        public Param() {
            clear();
        }

        /**
         * Same cached-empty-array scheme as Header.emptyArray, with its own cache.
         */
        public static Param[] emptyArray() {
            if (emptyArrayCache == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (emptyArrayCache == null) {
                        emptyArrayCache = new Param[0];
                    }
                }
            }
            return emptyArrayCache;
        }

        public Param clear() {
            this.key = "";
            this.value = "";
            this.cachedSize = -1;
            return this;
        }

        /**
         * Example: key "" and value "ab" give the base size plus 4 bytes: tag, length 2 and two
         * characters.
         */
        @Override
        protected int computeSerializedSize() {
            int i = super.computeSerializedSize();
            int j = i;
            if (!this.key.equals("")) {
                j = i + CodedOutputByteBufferNano.computeStringSize(1, this.key);
            }
            i = j;
            if (!this.value.equals("")) {
                i = j + CodedOutputByteBufferNano.computeStringSize(2, this.value);
            }
            return i;
        }

        /**
         * Parses tags 10 and 18 into key and value until the input ends. A later copy of either
         * tag overwrites the earlier value.
         */
        public Param mergeFromStream(CodedInputByteBufferNano input)
                throws IOException {
            for (; ; ) {
                int tag = input.readTag();
                switch (tag) {
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    case 0:
                        return this;
                    case 10:
                        this.key = input.readString();
                        break;
                    case 18:
                        this.value = input.readString();
                        break;
                }
            }
        }

        @Override
        public MessageNano mergeFrom(CodedInputByteBufferNano input)
                throws IOException {
            return mergeFromStream(input);
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            // Writes only non-empty strings, in field order, to agree with computeSerializedSize.
            if (!this.key.equals("")) {
                output.writeString(1, this.key);
            }
            if (!this.value.equals("")) {
                output.writeString(2, this.value);
            }
            super.writeTo(output);
        }
    }
}
