// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.extractor.mp4;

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

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Reads fragmented MP4 (ISO/IEC 14496-12 with movie fragments, as in DASH and CMAF). The "moov"
 * box gives the tracks (H.264/H.265/VP9/AV1 video, AAC/AC-3/E-AC-3/Opus audio, WebVTT/TTML text),
 * their protection ("sinf", "tenc") and the "pssh" boxes, which become the formats' DRM data. Each
 * "moof" box gives the samples of the "mdat" box after it, which are handed to the track outputs
 * with their times, key frame flags and encryption data. Sample data is passed on as stored. A
 * "sidx" box ahead of the media makes the input seekable; media without one is not.
 */
public final class FragmentedMp4Extractor implements Extractor {

    private static final int MAX_IN_MEMORY_BOX_SIZE = 64 * 1024 * 1024;

    private final HashMap<Integer, Track> tracks = new HashMap<>();
    private final ArrayList<Sample> pendingSamples = new ArrayList<>();
    @Nullable private ExtractorOutput output;
    private boolean tracksEnded;
    private boolean seekMapOutput;
    private long durationUs = C.TIME_UNSET;

    /** Whether the input is inside an "mdat" box, which ends at {@link #mdatEnd}. */
    private boolean inMdat;
    private long mdatEnd;
    private int nextSample;

    @Override
    public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
        byte[] header = new byte[8];
        if (!input.peekFully(header, 0, 8, true)) {
            return false;
        }
        int type = ByteBuffer.wrap(header).getInt(4);
        // Only the type of the first box is checked here, so a plain, non-fragmented MP4 that
        // starts with "ftyp" passes as well. ExoPlayer's extractor instead peeks on through the
        // boxes and accepts the input only when it finds fragment boxes such as "mvex" or "moof".
        return type == box("ftyp") || type == box("styp") || type == box("moov") || type == box("moof")
                || type == box("sidx");
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public void seek(long position, long timeUs) {
        pendingSamples.clear();
        inMdat = false;
        nextSample = 0;
    }

    @Override
    public void release() {
        // Nothing is held.
    }

    @Override
    public int read(ExtractorInput input, @Nullable PositionHolder seekPosition)
            throws IOException, InterruptedException {
        if (inMdat) {
            return readMdat(input);
        }
        long boxStart = input.getPosition();
        byte[] header = new byte[16];
        if (!input.readFully(header, 0, 8, true)) {
            return RESULT_END_OF_INPUT;
        }
        ByteBuffer headerBuffer = ByteBuffer.wrap(header);
        long size = headerBuffer.getInt(0) & 0xFFFFFFFFL;
        int type = headerBuffer.getInt(4);
        int headerSize = 8;
        if (size == 1) {
            input.readFully(header, 8, 8);
            size = headerBuffer.getLong(8);
            headerSize = 16;
        } else if (size == 0) {
            long length = input.getLength();
            size = length == C.LENGTH_UNSET ? Long.MAX_VALUE : length - boxStart;
        }
        if (size < headerSize) {
            throw new ParserException("Invalid box size: " + size);
        }
        long bodySize = size - headerSize;
        if (type == box("sidx") && !seekMapOutput && bodySize <= MAX_IN_MEMORY_BOX_SIZE) {
            byte[] body = new byte[(int) bodySize];
            input.readFully(body, 0, body.length);
            seekMapOutput = true;
            output.seekMap(parseSidx(ByteBuffer.wrap(body)));
            return RESULT_CONTINUE;
        }
        if ((type == box("mdat") || type == box("moof")) && !seekMapOutput) {
            // Media before any segment index: the input cannot be seeked.
            seekMapOutput = true;
            output.seekMap(new SeekMap.Unseekable(durationUs));
        }
        if (type == box("mdat")) {
            long position = input.getPosition();
            mdatEnd = bodySize > Long.MAX_VALUE - position ? Long.MAX_VALUE : position + bodySize;
            inMdat = true;
            nextSample = 0;
            return readMdat(input);
        }
        if (type == box("moov") || type == box("moof")) {
            if (bodySize > MAX_IN_MEMORY_BOX_SIZE) {
                throw new ParserException("Box too large: " + bodySize);
            }
            byte[] body = new byte[(int) bodySize];
            input.readFully(body, 0, body.length);
            if (type == box("moov")) {
                parseMoov(ByteBuffer.wrap(body));
            } else {
                parseMoof(ByteBuffer.wrap(body), boxStart);
            }
            return RESULT_CONTINUE;
        }
        skip(input, bodySize);
        return RESULT_CONTINUE;
    }

    /** A segment index ("sidx"): the input can be seeked by its references; their durations add up. */
    private static SeekMap parseSidx(ByteBuffer sidx) {
        int version = sidx.get(0) & 0xFF;
        sidx.position(8);
        long timescale = sidx.getInt() & 0xFFFFFFFFL;
        sidx.position(sidx.position() + (version == 0 ? 8 : 16) + 2);
        int referenceCount = sidx.getShort() & 0xFFFF;
        long totalDuration = 0;
        for (int i = 0; i < referenceCount; i++) {
            sidx.getInt(); // reference type and size
            totalDuration += sidx.getInt() & 0xFFFFFFFFL;
            sidx.getInt(); // stream access point
        }
        final long durationUs = timescale == 0 ? C.TIME_UNSET : totalDuration * C.MICROS_PER_SECOND / timescale;
        // This map keeps only the summed duration of the references, with no seek points.
        // ExoPlayer builds a ChunkIndex from each reference's size, byte offset and duration, so
        // that a seek can land on a segment boundary.
        return new SeekMap() {
            @Override
            public boolean isSeekable() {
                return true;
            }

            @Override
            public long getDurationUs() {
                return durationUs;
            }
        };
    }

    // --- movie box ---

    private void parseMoov(ByteBuffer moov) throws ParserException {
        List<DrmInitData.SchemeData> psshData = new ArrayList<>();
        List<ByteBuffer> traks = new ArrayList<>();
        HashMap<Integer, long[]> trexDefaults = new HashMap<>();
        long movieTimescale = 0;
        long movieDuration = 0;
        for (Box child : children(moov)) {
            if (child.type == box("mvhd")) {
                ByteBuffer mvhd = child.data;
                int version = mvhd.get(0) & 0xFF;
                mvhd.position(4 + (version == 1 ? 16 : 8));
                movieTimescale = mvhd.getInt() & 0xFFFFFFFFL;
                movieDuration = version == 1 ? mvhd.getLong() : mvhd.getInt() & 0xFFFFFFFFL;
            } else if (child.type == box("pssh")) {
                byte[] atom = child.wholeBox();
                UUID uuid = PsshAtomUtil.parseUuid(atom);
                if (uuid != null) {
                    psshData.add(new DrmInitData.SchemeData(uuid, MimeTypes.VIDEO_MP4, atom));
                }
            } else if (child.type == box("trak")) {
                traks.add(child.data);
            } else if (child.type == box("mvex")) {
                for (Box mvexChild : children(child.data)) {
                    if (mvexChild.type == box("trex")) {
                        ByteBuffer trex = mvexChild.data;
                        trex.position(4);
                        int trackId = trex.getInt();
                        trex.getInt(); // default_sample_description_index
                        trexDefaults.put(trackId, new long[] {trex.getInt() & 0xFFFFFFFFL,
                                trex.getInt() & 0xFFFFFFFFL, trex.getInt() & 0xFFFFFFFFL});
                    } else if (mvexChild.type == box("mehd")) {
                        ByteBuffer mehd = mvexChild.data;
                        int version = mehd.get(0) & 0xFF;
                        mehd.position(4);
                        movieDuration = version == 1 ? mehd.getLong() : mehd.getInt() & 0xFFFFFFFFL;
                    }
                }
            }
        }
        if (movieTimescale > 0 && movieDuration > 0 && movieDuration != 0xFFFFFFFFL) {
            durationUs = movieDuration * C.MICROS_PER_SECOND / movieTimescale;
        }
        for (ByteBuffer trak : traks) {
            Track track = parseTrak(trak, psshData);
            if (track == null) {
                continue;
            }
            long[] defaults = trexDefaults.get(track.id);
            if (defaults != null) {
                track.defaultSampleDuration = defaults[0];
                track.defaultSampleSize = defaults[1];
                track.defaultSampleFlags = (int) defaults[2];
            }
            if (tracks.get(track.id) == null) {
                tracks.put(track.id, track);
                track.output = output.track(track.id, track.type);
            }
            tracks.get(track.id).output.format(track.format);
        }
        if (!tracksEnded) {
            tracksEnded = true;
            output.endTracks();
        }
    }

    @Nullable
    private Track parseTrak(ByteBuffer trak, List<DrmInitData.SchemeData> psshData) throws ParserException {
        Track track = new Track();
        String language = null;
        ByteBuffer stsd = null;
        int handler = 0;
        for (Box child : children(trak)) {
            if (child.type == box("tkhd")) {
                ByteBuffer tkhd = child.data;
                int version = tkhd.get(0) & 0xFF;
                tkhd.position(4 + (version == 1 ? 16 : 8));
                track.id = tkhd.getInt();
            } else if (child.type == box("mdia")) {
                for (Box mdiaChild : children(child.data)) {
                    if (mdiaChild.type == box("mdhd")) {
                        ByteBuffer mdhd = mdiaChild.data;
                        int version = mdhd.get(0) & 0xFF;
                        mdhd.position(4 + (version == 1 ? 16 : 8));
                        track.timescale = mdhd.getInt() & 0xFFFFFFFFL;
                        mdhd.position(mdhd.position() + (version == 1 ? 8 : 4));
                        int packed = mdhd.getShort() & 0x7FFF;
                        if (packed != 0) {
                            char[] chars = {(char) (((packed >> 10) & 0x1F) + 0x60),
                                    (char) (((packed >> 5) & 0x1F) + 0x60), (char) ((packed & 0x1F) + 0x60)};
                            language = new String(chars);
                            if ("und".equals(language)) {
                                language = null;
                            }
                        }
                    } else if (mdiaChild.type == box("hdlr")) {
                        handler = mdiaChild.data.getInt(8);
                    } else if (mdiaChild.type == box("minf")) {
                        Box stbl = find(children(mdiaChild.data), "stbl");
                        Box stsdBox = stbl == null ? null : find(children(stbl.data), "stsd");
                        stsd = stsdBox == null ? null : stsdBox.data;
                    }
                }
            }
        }
        if (handler == box("vide")) {
            track.type = C.TRACK_TYPE_VIDEO;
        } else if (handler == box("soun")) {
            track.type = C.TRACK_TYPE_AUDIO;
        } else if (handler == box("text") || handler == box("subt") || handler == box("sbtl")) {
            track.type = C.TRACK_TYPE_TEXT;
        } else {
            return null;
        }
        if (stsd == null || track.timescale == 0) {
            return null;
        }
        stsd.position(4);
        int entryCount = stsd.getInt();
        if (entryCount < 1) {
            return null;
        }
        // Only the first sample entry is read, and the sample_description_index in "tfhd" is
        // skipped. ExoPlayer keeps every entry and uses the one that each fragment names.
        int entryStart = stsd.position();
        int entrySize = stsd.getInt(entryStart);
        int entryType = stsd.getInt(entryStart + 4);
        ByteBuffer entry = slice(stsd, entryStart + 8, entrySize - 8);
        track.format = parseSampleEntry(track, entryType, entry, language, psshData);
        return track.format == null ? null : track;
    }

    @Nullable
    private Format parseSampleEntry(Track track, int entryType, ByteBuffer entry, @Nullable String language,
            List<DrmInitData.SchemeData> psshData) throws ParserException {
        String id = Integer.toString(track.id);
        if (track.type == C.TRACK_TYPE_VIDEO) {
            int width = entry.getShort(24) & 0xFFFF;
            int height = entry.getShort(26) & 0xFFFF;
            List<Box> entryChildren = children(slice(entry, 78, entry.limit() - 78));
            int codingType = entryType == box("encv") ? parseProtection(track, entryChildren) : entryType;
            String mimeType = null;
            String codecs = null;
            List<byte[]> initializationData = null;
            if (codingType == box("avc1") || codingType == box("avc3")) {
                mimeType = MimeTypes.VIDEO_H264;
                Box avcC = find(entryChildren, "avcC");
                if (avcC != null) {
                    initializationData = parseAvcConfig(avcC.data);
                    ByteBuffer config = avcC.data;
                    codecs = String.format(Locale.US, "avc1.%02X%02X%02X", config.get(1) & 0xFF,
                            config.get(2) & 0xFF, config.get(3) & 0xFF);
                }
            } else if (codingType == box("hev1") || codingType == box("hvc1")) {
                mimeType = MimeTypes.VIDEO_H265;
                Box hvcC = find(entryChildren, "hvcC");
                if (hvcC != null) {
                    initializationData = Collections.singletonList(hvcC.wholeBody());
                }
            } else if (codingType == box("vp09")) {
                mimeType = MimeTypes.VIDEO_VP9;
            } else if (codingType == box("av01")) {
                mimeType = MimeTypes.VIDEO_AV1;
            } else if (codingType == box("mp4v")) {
                mimeType = MimeTypes.VIDEO_MP4V;
            }
            if (mimeType == null) {
                return null;
            }
            return Format.createVideoSampleFormat(id, mimeType, codecs, Format.NO_VALUE, Format.NO_VALUE, width,
                    height, Format.NO_VALUE, initializationData, drmInitData(track, psshData));
        } else if (track.type == C.TRACK_TYPE_AUDIO) {
            int version = entry.getShort(8) & 0xFFFF;
            int channelCount = entry.getShort(16) & 0xFFFF;
            int sampleRate = (entry.getInt(24) >>> 16) & 0xFFFF;
            int childrenStart = 28 + (version == 1 ? 16 : version == 2 ? 36 : 0);
            List<Box> entryChildren = children(slice(entry, childrenStart, entry.limit() - childrenStart));
            int codingType = entryType == box("enca") ? parseProtection(track, entryChildren) : entryType;
            String mimeType = null;
            String codecs = null;
            List<byte[]> initializationData = null;
            if (codingType == box("mp4a")) {
                mimeType = MimeTypes.AUDIO_AAC;
                Box esds = find(entryChildren, "esds");
                if (esds != null) {
                    Object[] config = parseEsds(esds.data);
                    if (config != null) {
                        int objectType = (Integer) config[0];
                        String esdsMimeType = MimeTypes.getMimeTypeFromMp4ObjectType(objectType);
                        if (esdsMimeType != null) {
                            mimeType = esdsMimeType;
                        }
                        byte[] specificConfig = (byte[]) config[1];
                        if (specificConfig != null && specificConfig.length > 0) {
                            initializationData = Collections.singletonList(specificConfig);
                            if (MimeTypes.AUDIO_AAC.equals(mimeType)) {
                                int audioObjectType = (specificConfig[0] & 0xFF) >> 3;
                                codecs = "mp4a." + Integer.toHexString(objectType) + "." + audioObjectType;
                            }
                        }
                    }
                }
            } else if (codingType == box("ac-3")) {
                mimeType = MimeTypes.AUDIO_AC3;
            } else if (codingType == box("ec-3")) {
                mimeType = MimeTypes.AUDIO_E_AC3;
            } else if (codingType == box("Opus")) {
                mimeType = MimeTypes.AUDIO_OPUS;
            } else if (codingType == box("fLaC")) {
                mimeType = MimeTypes.AUDIO_FLAC;
            }
            if (mimeType == null) {
                return null;
            }
            return Format.createAudioSampleFormat(id, mimeType, codecs, Format.NO_VALUE, Format.NO_VALUE,
                    channelCount, sampleRate, initializationData, drmInitData(track, psshData), 0, language);
        } else {
            String mimeType;
            if (entryType == box("wvtt")) {
                mimeType = MimeTypes.APPLICATION_MP4VTT;
            } else if (entryType == box("stpp")) {
                mimeType = MimeTypes.APPLICATION_TTML;
            } else if (entryType == box("tx3g")) {
                mimeType = "application/x-quicktime-tx3g";
            } else {
                return null;
            }
            return Format.createTextSampleFormat(id, mimeType, null, Format.NO_VALUE, 0, language, Format.NO_VALUE,
                    drmInitData(track, psshData));
        }
    }

    @Nullable
    private static DrmInitData drmInitData(Track track, List<DrmInitData.SchemeData> psshData) {
        if (psshData.isEmpty()) {
            return null;
        }
        return new DrmInitData(track.schemeType, psshData);
    }

    /** Reads "sinf": the original coding type, the scheme and the default key; returns the type. */
    private static int parseProtection(Track track, List<Box> entryChildren) {
        Box sinf = find(entryChildren, "sinf");
        if (sinf == null) {
            return 0;
        }
        int originalType = 0;
        for (Box child : children(sinf.data)) {
            if (child.type == box("frma")) {
                originalType = child.data.getInt(0);
            } else if (child.type == box("schm")) {
                track.schemeType = new String(new byte[] {child.data.get(4), child.data.get(5), child.data.get(6),
                        child.data.get(7)}, Charset.forName("ISO-8859-1"));
            } else if (child.type == box("schi")) {
                Box tenc = find(children(child.data), "tenc");
                if (tenc != null) {
                    ByteBuffer data = tenc.data;
                    int version = data.get(0) & 0xFF;
                    int pattern = data.get(5) & 0xFF;
                    if (version > 0) {
                        track.encryptedBlocks = (pattern >> 4) & 0xF;
                        track.clearBlocks = pattern & 0xF;
                    }
                    track.defaultIsProtected = (data.get(6) & 0xFF) == 1;
                    track.defaultKeyId = new byte[16];
                    data.position(8);
                    data.get(track.defaultKeyId);
                }
            }
        }
        return originalType;
    }

    /** The SPS and PPS NAL units of an "avcC" box, each with a start code. */
    private static List<byte[]> parseAvcConfig(ByteBuffer avcC) {
        List<byte[]> nalUnits = new ArrayList<>();
        avcC.position(5);
        int spsCount = avcC.get() & 0x1F;
        for (int i = 0; i < spsCount; i++) {
            nalUnits.add(readNalUnitWithStartCode(avcC));
        }
        int ppsCount = avcC.get() & 0xFF;
        for (int i = 0; i < ppsCount; i++) {
            nalUnits.add(readNalUnitWithStartCode(avcC));
        }
        return nalUnits;
    }

    private static byte[] readNalUnitWithStartCode(ByteBuffer in) {
        int length = in.getShort() & 0xFFFF;
        byte[] nalUnit = new byte[4 + length];
        nalUnit[3] = 1;
        in.get(nalUnit, 4, length);
        return nalUnit;
    }

    /** The object type and decoder specific info of an "esds" box, or null. */
    @Nullable
    private static Object[] parseEsds(ByteBuffer esds) {
        esds.position(4);
        if ((esds.get() & 0xFF) != 0x03) {
            return null;
        }
        readDescriptorLength(esds);
        esds.getShort(); // ES_ID
        int flags = esds.get() & 0xFF;
        if ((flags & 0x80) != 0) {
            esds.getShort();
        }
        if ((flags & 0x40) != 0) {
            esds.position(esds.position() + (esds.get() & 0xFF));
        }
        if ((flags & 0x20) != 0) {
            esds.getShort();
        }
        if ((esds.get() & 0xFF) != 0x04) {
            return null;
        }
        readDescriptorLength(esds);
        int objectType = esds.get() & 0xFF;
        esds.position(esds.position() + 12);
        byte[] specificConfig = null;
        if (esds.hasRemaining() && (esds.get() & 0xFF) == 0x05) {
            int length = readDescriptorLength(esds);
            specificConfig = new byte[length];
            esds.get(specificConfig);
        }
        return new Object[] {objectType, specificConfig};
    }

    private static int readDescriptorLength(ByteBuffer in) {
        int length = 0;
        int value;
        do {
            value = in.get() & 0xFF;
            length = (length << 7) | (value & 0x7F);
        } while ((value & 0x80) != 0);
        return length;
    }

    // --- movie fragments ---

    private void parseMoof(ByteBuffer moof, long moofPosition) {
        pendingSamples.clear();
        for (Box child : children(moof)) {
            if (child.type == box("traf")) {
                parseTraf(child.data, moofPosition);
            }
        }
        Collections.sort(pendingSamples, (a, b) -> Long.compare(a.offset, b.offset));
    }

    private void parseTraf(ByteBuffer traf, long moofPosition) {
        Track track = null;
        long baseDataOffset = moofPosition;
        long defaultDuration = 0;
        long defaultSize = 0;
        int defaultFlags = 0;
        long decodeTime = 0;
        List<Box> children = children(traf);
        for (Box child : children) {
            if (child.type == box("tfhd")) {
                ByteBuffer tfhd = child.data;
                int flags = tfhd.getInt(0) & 0xFFFFFF;
                tfhd.position(4);
                track = tracks.get(tfhd.getInt());
                if (track == null) {
                    return;
                }
                defaultDuration = track.defaultSampleDuration;
                defaultSize = track.defaultSampleSize;
                defaultFlags = track.defaultSampleFlags;
                if ((flags & 0x01) != 0) {
                    baseDataOffset = tfhd.getLong();
                }
                if ((flags & 0x02) != 0) {
                    tfhd.getInt(); // sample_description_index
                }
                if ((flags & 0x08) != 0) {
                    defaultDuration = tfhd.getInt() & 0xFFFFFFFFL;
                }
                if ((flags & 0x10) != 0) {
                    defaultSize = tfhd.getInt() & 0xFFFFFFFFL;
                }
                if ((flags & 0x20) != 0) {
                    defaultFlags = tfhd.getInt();
                }
            } else if (child.type == box("tfdt")) {
                ByteBuffer tfdt = child.data;
                int version = tfdt.get(0) & 0xFF;
                tfdt.position(4);
                decodeTime = version == 1 ? tfdt.getLong() : tfdt.getInt() & 0xFFFFFFFFL;
            }
        }
        if (track == null) {
            return;
        }
        long nextOffset = baseDataOffset;
        for (Box child : children) {
            if (child.type != box("trun")) {
                continue;
            }
            ByteBuffer trun = child.data;
            int version = trun.get(0) & 0xFF;
            int flags = trun.getInt(0) & 0xFFFFFF;
            trun.position(4);
            int sampleCount = trun.getInt();
            long offset = (flags & 0x01) != 0 ? baseDataOffset + trun.getInt() : nextOffset;
            int firstSampleFlags = (flags & 0x04) != 0 ? trun.getInt() : defaultFlags;
            for (int i = 0; i < sampleCount; i++) {
                long duration = (flags & 0x100) != 0 ? trun.getInt() & 0xFFFFFFFFL : defaultDuration;
                long size = (flags & 0x200) != 0 ? trun.getInt() & 0xFFFFFFFFL : defaultSize;
                int sampleFlags = (flags & 0x400) != 0 ? trun.getInt() : (i == 0 ? firstSampleFlags : defaultFlags);
                long compositionOffset = 0;
                if ((flags & 0x800) != 0) {
                    compositionOffset = version == 0 ? trun.getInt() & 0xFFFFFFFFL : trun.getInt();
                }
                Sample sample = new Sample();
                sample.track = track;
                sample.offset = offset;
                sample.size = (int) size;
                // This stub applies no edit list ("edts"/"elst") to the sample times. ExoPlayer
                // moves sample times back by the edit list's start offset.
                sample.timeUs = (decodeTime + compositionOffset) * C.MICROS_PER_SECOND / track.timescale;
                boolean nonSync = (sampleFlags & 0x10000) != 0;
                sample.flags = (nonSync ? 0 : C.BUFFER_FLAG_KEY_FRAME)
                        | (track.defaultIsProtected ? C.BUFFER_FLAG_ENCRYPTED : 0);
                pendingSamples.add(sample);
                offset += size;
                decodeTime += duration;
            }
            nextOffset = offset;
        }
    }

    private int readMdat(ExtractorInput input) throws IOException, InterruptedException {
        while (nextSample < pendingSamples.size()) {
            Sample sample = pendingSamples.get(nextSample);
            long position = input.getPosition();
            if (sample.offset < position || sample.offset + sample.size > mdatEnd) {
                // Outside this box: dropped.
                nextSample++;
                continue;
            }
            skip(input, sample.offset - position);
            TrackOutput trackOutput = sample.track.output;
            int remaining = sample.size;
            // Sample bytes go out exactly as stored. ExoPlayer first writes each encrypted
            // sample's initialization vector and subsample map ahead of the sample data. For H.264
            // and H.265 it also replaces the NAL unit length prefixes with start codes. This stub
            // does neither.
            while (remaining > 0) {
                int written = trackOutput.sampleData(input, remaining, false);
                remaining -= written;
            }
            TrackOutput.CryptoData cryptoData = (sample.flags & C.BUFFER_FLAG_ENCRYPTED) != 0
                    ? sample.track.cryptoData() : null;
            trackOutput.sampleMetadata(sample.timeUs, sample.flags, sample.size, 0, cryptoData);
            nextSample++;
            return RESULT_CONTINUE;
        }
        inMdat = false;
        pendingSamples.clear();
        nextSample = 0;
        if (mdatEnd == Long.MAX_VALUE) {
            return RESULT_END_OF_INPUT;
        }
        long left = mdatEnd - input.getPosition();
        if (left > 0) {
            skip(input, left);
        }
        return RESULT_CONTINUE;
    }

    private static void skip(ExtractorInput input, long bytes) throws IOException, InterruptedException {
        while (bytes > 0) {
            int step = (int) Math.min(bytes, Integer.MAX_VALUE);
            if (!input.skipFully(step, true)) {
                return;
            }
            bytes -= step;
        }
    }

    // --- boxes ---

    private static int box(String type) {
        return ((type.charAt(0) & 0xFF) << 24) | ((type.charAt(1) & 0xFF) << 16) | ((type.charAt(2) & 0xFF) << 8)
                | (type.charAt(3) & 0xFF);
    }

    private static final class Box {
        final int type;
        /** The body, without the header. */
        final ByteBuffer data;

        Box(int type, ByteBuffer data) {
            this.type = type;
            this.data = data;
        }

        byte[] wholeBody() {
            byte[] body = new byte[data.limit()];
            ByteBuffer copy = data.duplicate();
            copy.position(0);
            copy.get(body);
            return body;
        }

        /** The box with an 8-byte header. */
        byte[] wholeBox() {
            byte[] body = wholeBody();
            ByteBuffer boxBytes = ByteBuffer.allocate(8 + body.length);
            boxBytes.putInt(8 + body.length);
            boxBytes.putInt(type);
            boxBytes.put(body);
            return boxBytes.array();
        }
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset, int length) {
        ByteBuffer copy = buffer.duplicate();
        copy.position(offset);
        copy.limit(offset + length);
        return copy.slice();
    }

    /** The boxes inside a container body. */
    private static List<Box> children(ByteBuffer container) {
        List<Box> boxes = new ArrayList<>();
        int position = 0;
        int limit = container.limit();
        while (position + 8 <= limit) {
            long size = container.getInt(position) & 0xFFFFFFFFL;
            int type = container.getInt(position + 4);
            int headerSize = 8;
            if (size == 1 && position + 16 <= limit) {
                size = container.getLong(position + 8);
                headerSize = 16;
            } else if (size == 0) {
                size = limit - position;
            }
            if (size < headerSize || position + size > limit) {
                break;
            }
            boxes.add(new Box(type, slice(container, position + headerSize, (int) size - headerSize)));
            position += (int) size;
        }
        return boxes;
    }

    @Nullable
    private static Box find(List<Box> boxes, String type) {
        int wanted = box(type);
        for (Box box : boxes) {
            if (box.type == wanted) {
                return box;
            }
        }
        return null;
    }

    private static final class Track {
        int id;
        int type;
        long timescale;
        Format format;
        TrackOutput output;
        long defaultSampleDuration;
        long defaultSampleSize;
        int defaultSampleFlags;
        @Nullable String schemeType;
        boolean defaultIsProtected;
        @Nullable byte[] defaultKeyId;
        int encryptedBlocks;
        int clearBlocks;

        @Nullable
        TrackOutput.CryptoData cryptoData() {
            if (defaultKeyId == null) {
                return null;
            }
            int mode = C.CENC_TYPE_cbcs.equals(schemeType) || C.CENC_TYPE_cbc1.equals(schemeType)
                    ? MediaCodec.CRYPTO_MODE_AES_CBC : MediaCodec.CRYPTO_MODE_AES_CTR;
            return new TrackOutput.CryptoData(mode, defaultKeyId, encryptedBlocks, clearBlocks);
        }
    }

    private static final class Sample {
        Track track;
        long offset;
        int size;
        long timeUs;
        int flags;
    }
}
