// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.extractor.mkv;

import android.media.MediaCodec;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Reads Matroska and WebM. The "Tracks" element gives the formats (codec, size, sample rate,
 * channels, language, codec private data); a "ContentEncKeyID" makes a track encrypted, with the
 * key id as its DRM data (WebM encryption). Blocks ("SimpleBlock", "Block", with any lacing) are
 * handed to the track outputs as samples with their times and key frame flags.
 */
public final class MatroskaExtractor implements Extractor {

    private static final int ID_EBML = 0x1A45DFA3;
    private static final int ID_SEGMENT = 0x18538067;
    private static final int ID_INFO = 0x1549A966;
    private static final int ID_TIMECODE_SCALE = 0x2AD7B1;
    private static final int ID_DURATION = 0x4489;
    private static final int ID_TRACKS = 0x1654AE6B;
    private static final int ID_TRACK_ENTRY = 0xAE;
    private static final int ID_TRACK_NUMBER = 0xD7;
    private static final int ID_TRACK_TYPE = 0x83;
    private static final int ID_CODEC_ID = 0x86;
    private static final int ID_CODEC_PRIVATE = 0x63A2;
    private static final int ID_LANGUAGE = 0x22B59C;
    private static final int ID_VIDEO = 0xE0;
    private static final int ID_PIXEL_WIDTH = 0xB0;
    private static final int ID_PIXEL_HEIGHT = 0xBA;
    private static final int ID_AUDIO = 0xE1;
    private static final int ID_SAMPLING_FREQUENCY = 0xB5;
    private static final int ID_CHANNELS = 0x9F;
    private static final int ID_CONTENT_ENCODINGS = 0x6D80;
    private static final int ID_CONTENT_ENCODING = 0x6240;
    private static final int ID_CONTENT_ENCRYPTION = 0x5035;
    private static final int ID_CONTENT_ENC_KEY_ID = 0x47E2;
    private static final int ID_CLUSTER = 0x1F43B675;
    private static final int ID_TIMECODE = 0xE7;
    private static final int ID_SIMPLE_BLOCK = 0xA3;
    private static final int ID_BLOCK_GROUP = 0xA0;
    private static final int ID_BLOCK = 0xA1;

    private static final int MAX_BLOCK_SIZE = 64 * 1024 * 1024;

    private final HashMap<Integer, Track> tracks = new HashMap<>();
    private final ArrayDeque<long[]> openElements = new ArrayDeque<>();
    @Nullable private ExtractorOutput output;
    @Nullable private Track currentTrack;
    private boolean tracksEnded;
    private long timecodeScale = 1000000;
    private double durationTimecode = C.TIME_UNSET;
    private long clusterTimecode;

    @Override
    public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
        byte[] header = new byte[4];
        if (!input.peekFully(header, 0, 4, true)) {
            return false;
        }
        // Only the first four bytes are compared with the EBML id. ExoPlayer's sniffer also looks
        // for the id a short way into the input and checks the header's size and child ids.
        return ByteBuffer.wrap(header).getInt() == ID_EBML;
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public void seek(long position, long timeUs) {
        openElements.clear();
        currentTrack = null;
    }

    @Override
    public void release() {
        // Nothing is held.
    }

    @Override
    public int read(ExtractorInput input, @Nullable PositionHolder seekPosition)
            throws IOException, InterruptedException {
        closeEndedElements(input.getPosition());
        long id = readVarint(input, true, true);
        if (id == C.RESULT_END_OF_INPUT) {
            closeEndedElements(Long.MAX_VALUE);
            return RESULT_END_OF_INPUT;
        }
        long size = readVarint(input, false, false);
        long bodyStart = input.getPosition();
        long end = size < 0 ? Long.MAX_VALUE : bodyStart + size;
        int elementId = (int) id;
        switch (elementId) {
            case ID_SEGMENT:
            case ID_INFO:
            case ID_TRACKS:
            case ID_VIDEO:
            case ID_AUDIO:
            case ID_CONTENT_ENCODINGS:
            case ID_CONTENT_ENCODING:
            case ID_CONTENT_ENCRYPTION:
            case ID_CLUSTER:
            case ID_BLOCK_GROUP:
                openElements.push(new long[] {elementId, end});
                return RESULT_CONTINUE;
            case ID_TRACK_ENTRY:
                currentTrack = new Track();
                openElements.push(new long[] {elementId, end});
                return RESULT_CONTINUE;
            case ID_SIMPLE_BLOCK:
            case ID_BLOCK:
                readBlock(input, (int) size, elementId == ID_SIMPLE_BLOCK);
                return RESULT_CONTINUE;
            default:
                break;
        }
        if (size < 0) {
            throw new ParserException("Unknown size for element " + Integer.toHexString(elementId));
        }
        if (!isLeafOfInterest(elementId)) {
            skip(input, size);
            return RESULT_CONTINUE;
        }
        if (size > MAX_BLOCK_SIZE) {
            throw new ParserException("Element too large: " + size);
        }
        byte[] body = new byte[(int) size];
        input.readFully(body, 0, body.length);
        onLeaf(elementId, body);
        return RESULT_CONTINUE;
    }

    private static boolean isLeafOfInterest(int id) {
        // Leaves not listed here are skipped, among them ReferenceBlock, BlockDuration,
        // DefaultDuration and the content compression settings. ExoPlayer's extractor reads them.
        switch (id) {
            case ID_TIMECODE_SCALE:
            case ID_DURATION:
            case ID_TRACK_NUMBER:
            case ID_TRACK_TYPE:
            case ID_CODEC_ID:
            case ID_CODEC_PRIVATE:
            case ID_LANGUAGE:
            case ID_PIXEL_WIDTH:
            case ID_PIXEL_HEIGHT:
            case ID_SAMPLING_FREQUENCY:
            case ID_CHANNELS:
            case ID_CONTENT_ENC_KEY_ID:
            case ID_TIMECODE:
                return true;
            default:
                return false;
        }
    }

    private void onLeaf(int id, byte[] body) {
        Track track = currentTrack;
        switch (id) {
            case ID_TIMECODE_SCALE:
                timecodeScale = readUnsigned(body);
                break;
            case ID_DURATION:
                durationTimecode = readFloat(body);
                break;
            case ID_TIMECODE:
                clusterTimecode = readUnsigned(body);
                break;
            case ID_TRACK_NUMBER:
                if (track != null) {
                    track.number = (int) readUnsigned(body);
                }
                break;
            case ID_TRACK_TYPE:
                if (track != null) {
                    track.trackType = (int) readUnsigned(body);
                }
                break;
            case ID_CODEC_ID:
                if (track != null) {
                    track.codecId = trimmedString(body);
                }
                break;
            case ID_CODEC_PRIVATE:
                if (track != null) {
                    track.codecPrivate = body;
                }
                break;
            case ID_LANGUAGE:
                if (track != null) {
                    track.language = trimmedString(body);
                }
                break;
            case ID_PIXEL_WIDTH:
                if (track != null) {
                    track.width = (int) readUnsigned(body);
                }
                break;
            case ID_PIXEL_HEIGHT:
                if (track != null) {
                    track.height = (int) readUnsigned(body);
                }
                break;
            case ID_SAMPLING_FREQUENCY:
                if (track != null) {
                    track.sampleRate = (int) readFloat(body);
                }
                break;
            case ID_CHANNELS:
                if (track != null) {
                    track.channelCount = (int) readUnsigned(body);
                }
                break;
            case ID_CONTENT_ENC_KEY_ID:
                if (track != null) {
                    // Any key id marks the track encrypted. ExoPlayer's extractor also reads
                    // ContentEncAlgo and the AES cipher mode, and rejects values it does not
                    // support.
                    track.keyId = body;
                }
                break;
            default:
                break;
        }
    }

    private void closeEndedElements(long position) {
        while (!openElements.isEmpty() && openElements.peek()[1] <= position) {
            int id = (int) openElements.pop()[0];
            if (id == ID_TRACK_ENTRY) {
                finishTrack();
            } else if (id == ID_TRACKS) {
                finishTracks();
            }
        }
    }

    private void finishTrack() {
        Track track = currentTrack;
        currentTrack = null;
        if (track == null || track.number <= 0 || track.codecId == null) {
            return;
        }
        Format format = track.buildFormat();
        if (format == null) {
            return;
        }
        Track existing = tracks.get(track.number);
        if (existing != null) {
            track.output = existing.output;
        } else {
            track.output = output.track(track.number, MimeTypes.getTrackType(format.sampleMimeType));
        }
        tracks.put(track.number, track);
        track.output.format(format);
    }

    private void finishTracks() {
        if (tracksEnded) {
            return;
        }
        tracksEnded = true;
        output.endTracks();
        long durationUs = durationTimecode == C.TIME_UNSET ? C.TIME_UNSET
                : (long) (durationTimecode * timecodeScale / 1000);
        // The seek map is always unseekable here. ExoPlayer's extractor builds a seekable map from
        // the Cues element when the input allows it.
        output.seekMap(new SeekMap.Unseekable(durationUs));
    }

    private void readBlock(ExtractorInput input, int size, boolean simpleBlock)
            throws IOException, InterruptedException {
        if (size > MAX_BLOCK_SIZE) {
            throw new ParserException("Block too large: " + size);
        }
        byte[] block = new byte[size];
        input.readFully(block, 0, size);
        ByteBuffer in = ByteBuffer.wrap(block);
        int trackNumber = (int) readVarint(in);
        Track track = tracks.get(trackNumber);
        if (track == null || track.output == null) {
            return;
        }
        int relativeTimecode = in.getShort();
        int flags = in.get() & 0xFF;
        // Every Block in a BlockGroup counts as a key frame here. ExoPlayer's extractor marks it
        // so only when the group has no ReferenceBlock.
        boolean keyFrame = !simpleBlock || (flags & 0x80) != 0;
        int lacing = (flags & 0x06) >> 1;
        List<Integer> frameSizes = new ArrayList<>();
        if (lacing == 0) {
            frameSizes.add(in.remaining());
        } else {
            int frameCount = (in.get() & 0xFF) + 1;
            if (lacing == 2) {
                int each = in.remaining() / frameCount;
                for (int i = 0; i < frameCount; i++) {
                    frameSizes.add(each);
                }
            } else if (lacing == 1) {
                int total = 0;
                for (int i = 0; i < frameCount - 1; i++) {
                    int frameSize = 0;
                    int value;
                    do {
                        value = in.get() & 0xFF;
                        frameSize += value;
                    } while (value == 0xFF);
                    frameSizes.add(frameSize);
                    total += frameSize;
                }
                frameSizes.add(in.remaining() - total);
            } else {
                int total = 0;
                int previous = 0;
                for (int i = 0; i < frameCount - 1; i++) {
                    int frameSize;
                    if (i == 0) {
                        frameSize = (int) readVarint(in);
                    } else {
                        int start = in.position();
                        long raw = readVarint(in);
                        int length = in.position() - start;
                        long bias = (1L << (7 * length - 1)) - 1;
                        frameSize = previous + (int) (raw - bias);
                    }
                    previous = frameSize;
                    frameSizes.add(frameSize);
                    total += frameSize;
                }
                frameSizes.add(in.remaining() - total);
            }
        }
        // Every frame of a laced block gets this same time. ExoPlayer's extractor spaces the
        // frames by the track's DefaultDuration.
        long timeUs = (clusterTimecode + relativeTimecode) * timecodeScale / 1000;
        for (int frameSize : frameSizes) {
            if (frameSize < 0 || frameSize > in.remaining()) {
                throw new ParserException("Invalid lacing in block");
            }
            int frameStart = in.position();
            int dataStart = frameStart;
            int sampleFlags = keyFrame ? C.BUFFER_FLAG_KEY_FRAME : 0;
            TrackOutput.CryptoData cryptoData = null;
            if (track.keyId != null && frameSize > 0) {
                int signal = block[frameStart] & 0xFF;
                // The signal byte is cut from the sample, and so is the 8-byte IV when the frame
                // is encrypted, so no IV reaches the output. ExoPlayer's extractor passes the IV
                // on in the sample data and also handles subsample partitions.
                dataStart++;
                if ((signal & 0x01) != 0) {
                    dataStart += 8;
                    sampleFlags |= C.BUFFER_FLAG_ENCRYPTED;
                    cryptoData = new TrackOutput.CryptoData(MediaCodec.CRYPTO_MODE_AES_CTR, track.keyId, 0, 0);
                }
            }
            int dataLength = frameStart + frameSize - dataStart;
            if (dataLength >= 0) {
                // Frames go to the output as stored. For H.264 and H.265, ExoPlayer's extractor
                // rewrites each NAL length prefix as a start code.
                track.output.sampleData(new ParsableByteArray(
                        java.util.Arrays.copyOfRange(block, dataStart, dataStart + dataLength)), dataLength);
                track.output.sampleMetadata(timeUs, sampleFlags, dataLength, 0, cryptoData);
            }
            in.position(frameStart + frameSize);
        }
    }

    // --- EBML values ---

    /**
     * Reads a variable-length integer: an element id (marker bit kept) or a size (marker removed;
     * all ones gives -1, unknown). Returns C.RESULT_END_OF_INPUT at the end when allowed.
     */
    private static long readVarint(ExtractorInput input, boolean keepMarker, boolean allowEndOfInput)
            throws IOException, InterruptedException {
        byte[] first = new byte[1];
        if (!input.readFully(first, 0, 1, allowEndOfInput)) {
            return C.RESULT_END_OF_INPUT;
        }
        int firstByte = first[0] & 0xFF;
        int length = 1;
        while (length <= 8 && (firstByte & (0x80 >> (length - 1))) == 0) {
            length++;
        }
        if (length > 8) {
            throw new ParserException("Invalid varint");
        }
        byte[] rest = new byte[length - 1];
        if (length > 1) {
            input.readFully(rest, 0, rest.length);
        }
        long value = keepMarker ? firstByte : firstByte & ((0x80 >> (length - 1)) - 1);
        boolean allOnes = value == ((0x80 >> (length - 1)) - 1);
        for (byte b : rest) {
            value = (value << 8) | (b & 0xFF);
            allOnes &= (b & 0xFF) == 0xFF;
        }
        if (!keepMarker && allOnes) {
            return -1;
        }
        return value;
    }

    private static long readVarint(ByteBuffer in) throws EOFException {
        if (!in.hasRemaining()) {
            throw new EOFException();
        }
        int firstByte = in.get() & 0xFF;
        int length = 1;
        while (length <= 8 && (firstByte & (0x80 >> (length - 1))) == 0) {
            length++;
        }
        long value = firstByte & ((0x80 >> (length - 1)) - 1);
        for (int i = 1; i < length; i++) {
            value = (value << 8) | (in.get() & 0xFF);
        }
        return value;
    }

    private static long readUnsigned(byte[] body) {
        long value = 0;
        for (byte b : body) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    private static double readFloat(byte[] body) {
        if (body.length == 4) {
            return Float.intBitsToFloat((int) readUnsigned(body));
        } else if (body.length == 8) {
            return Double.longBitsToDouble(readUnsigned(body));
        }
        return 0;
    }

    private static String trimmedString(byte[] body) {
        int end = body.length;
        while (end > 0 && body[end - 1] == 0) {
            end--;
        }
        return new String(body, 0, end, Charset.forName("UTF-8"));
    }

    private static void skip(ExtractorInput input, long bytes) throws IOException, InterruptedException {
        while (bytes > 0) {
            int step = (int) Math.min(bytes, Integer.MAX_VALUE);
            input.skipFully(step);
            bytes -= step;
        }
    }

    private static final class Track {
        int number;
        int trackType;
        @Nullable String codecId;
        @Nullable byte[] codecPrivate;
        @Nullable String language;
        int width = Format.NO_VALUE;
        int height = Format.NO_VALUE;
        /**
         * The defaults differ from ExoPlayer's track, which starts with a sample rate of 8000 and
         * the language eng.
         */
        int sampleRate = Format.NO_VALUE;
        int channelCount = 1;
        @Nullable byte[] keyId;
        @Nullable TrackOutput output;

        @Nullable
        Format buildFormat() {
            String mimeType;
            List<byte[]> initializationData = null;
            switch (codecId) {
                case "V_VP8": mimeType = MimeTypes.VIDEO_VP8; break;
                case "V_VP9": mimeType = MimeTypes.VIDEO_VP9; break;
                case "V_AV1": mimeType = MimeTypes.VIDEO_AV1; break;
                case "V_MPEG4/ISO/AVC": mimeType = MimeTypes.VIDEO_H264; break;
                case "V_MPEGH/ISO/HEVC": mimeType = MimeTypes.VIDEO_H265; break;
                case "A_VORBIS": mimeType = MimeTypes.AUDIO_VORBIS; break;
                case "A_OPUS": mimeType = MimeTypes.AUDIO_OPUS; break;
                case "A_AAC": mimeType = MimeTypes.AUDIO_AAC; break;
                case "A_AC3": mimeType = MimeTypes.AUDIO_AC3; break;
                case "A_EAC3": mimeType = MimeTypes.AUDIO_E_AC3; break;
                case "A_MPEG/L3": mimeType = MimeTypes.AUDIO_MPEG; break;
                case "A_FLAC": mimeType = MimeTypes.AUDIO_FLAC; break;
                // Subtitle samples are passed on as they are. ExoPlayer's extractor prefixes
                // SubRip and SSA samples with timing lines filled in from the block duration.
                case "S_TEXT/UTF8": mimeType = MimeTypes.APPLICATION_SUBRIP; break;
                case "S_TEXT/ASS": mimeType = MimeTypes.TEXT_SSA; break;
                case "S_VOBSUB": mimeType = MimeTypes.APPLICATION_VOBSUB; break;
                case "S_HDMV/PGS": mimeType = MimeTypes.APPLICATION_PGS; break;
                case "S_DVBSUB": mimeType = MimeTypes.APPLICATION_DVBSUBS; break;
                default: return null;
            }
            // The codec private data goes in as one block. ExoPlayer's extractor splits it per
            // codec, for example into Vorbis's two headers or the AVC parameter sets.
            if (codecPrivate != null) {
                initializationData = Collections.singletonList(codecPrivate);
            }
            DrmInitData drmInitData = keyId == null ? null
                    : new DrmInitData(new DrmInitData.SchemeData(C.UUID_NIL, MimeTypes.VIDEO_WEBM, keyId));
            String id = Integer.toString(number);
            if (MimeTypes.isVideo(mimeType)) {
                return Format.createVideoSampleFormat(id, mimeType, null, Format.NO_VALUE, Format.NO_VALUE, width,
                        height, Format.NO_VALUE, initializationData, drmInitData);
            } else if (MimeTypes.isAudio(mimeType)) {
                return Format.createAudioSampleFormat(id, mimeType, null, Format.NO_VALUE, Format.NO_VALUE,
                        channelCount, sampleRate, initializationData, drmInitData, 0, language);
            }
            return Format.createTextSampleFormat(id, mimeType, null, Format.NO_VALUE, 0, language, Format.NO_VALUE,
                    drmInitData);
        }
    }
}
