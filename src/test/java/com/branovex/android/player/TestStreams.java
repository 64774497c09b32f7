package com.branovex.android.player;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Streams made for the playback tests: a DASH manifest, a SmoothStreaming manifest, an HLS master
 * playlist with its media playlists, and a fragmented MP4 file.
 */
final class TestStreams {

    private TestStreams() {
    }

    static final String MPD = "<?xml version=\"1.0\"?>\n"
        + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT12S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">\n"
        + " <Period id=\"p0\" start=\"PT0S\">\n"
        + "  <AdaptationSet id=\"1\" contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">\n"
        + "   <SegmentTemplate timescale=\"1000\" duration=\"2000\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number$.m4s\" startNumber=\"1\"/>\n"
        + "   <Representation id=\"v1\" codecs=\"avc1.64001f\" bandwidth=\"1500000\" width=\"1280\" height=\"720\"/>\n"
        + "   <Representation id=\"v2\" codecs=\"avc1.4d401e\" bandwidth=\"600000\" width=\"640\" height=\"360\"/>\n"
        + "  </AdaptationSet>\n"
        + "  <AdaptationSet id=\"2\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"en\">\n"
        + "   <SegmentTemplate timescale=\"1000\" duration=\"2000\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number$.m4s\" startNumber=\"1\"/>\n"
        + "   <Representation id=\"a1\" codecs=\"mp4a.40.2\" bandwidth=\"128000\" audioSamplingRate=\"48000\"/>\n"
        + "  </AdaptationSet>\n"
        + "  <AdaptationSet id=\"3\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"de\">\n"
        + "   <SegmentTemplate timescale=\"1000\" duration=\"2000\" initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/$Number$.m4s\" startNumber=\"1\"/>\n"
        + "   <Representation id=\"a2\" codecs=\"mp4a.40.2\" bandwidth=\"128000\" audioSamplingRate=\"48000\"/>\n"
        + "  </AdaptationSet>\n"
        + " </Period>\n"
        + "</MPD>\n";


    static final String SS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" TimeScale=\"10000000\" Duration=\"100000000\">\n"
        + " <StreamIndex Type=\"video\" Name=\"video\" Chunks=\"5\" QualityLevels=\"2\" MaxWidth=\"1280\" MaxHeight=\"720\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">\n"
        + "  <QualityLevel Index=\"0\" Bitrate=\"1500000\" FourCC=\"AVC1\" MaxWidth=\"1280\" MaxHeight=\"720\" CodecPrivateData=\"00000001674D401FDA014016EC0440000003004000000C83C60CA80000000168EF3C80\"/>\n"
        + "  <QualityLevel Index=\"1\" Bitrate=\"600000\" FourCC=\"AVC1\" MaxWidth=\"640\" MaxHeight=\"360\" CodecPrivateData=\"00000001674D401EDA0280BFE5C0440000003004000000C83C58B6580000000168EF3C80\"/>\n"
        + "  <c t=\"0\" d=\"20000000\" r=\"5\"/>\n"
        + " </StreamIndex>\n"
        + " <StreamIndex Type=\"audio\" Name=\"audio\" Language=\"en\" Chunks=\"5\" QualityLevels=\"1\" Url=\"QualityLevels({bitrate})/Fragments(audio={start time})\">\n"
        + "  <QualityLevel Index=\"0\" Bitrate=\"128000\" FourCC=\"AACL\" SamplingRate=\"48000\" Channels=\"2\" BitsPerSample=\"16\" PacketSize=\"4\" AudioTag=\"255\" CodecPrivateData=\"1190\"/>\n"
        + "  <c t=\"0\" d=\"20000000\" r=\"5\"/>\n"
        + " </StreamIndex>\n"
        + "</SmoothStreamingMedia>\n";

    static final String HLS_MASTER = "#EXTM3U\n"
        + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,AUTOSELECT=YES,URI=\"audio_en.m3u8\"\n"
        + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Deutsch\",LANGUAGE=\"de\",URI=\"audio_de.m3u8\"\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720,CODECS=\"avc1.64001f,mp4a.40.2\",AUDIO=\"aud\"\n"
        + "v720.m3u8\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=600000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"aud\"\n"
        + "v360.m3u8\n";

    static final String HLS_MEDIA = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n"
        + "#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n#EXTINF:2.0,\nseg2.ts\n#EXT-X-ENDLIST\n";

    /** A fragmented MP4 of 10 s: H.264 640x360 and AAC (English), indexed by a "sidx" box. */
    static byte[] mp4() throws IOException {
        byte[] ftyp = box("ftyp", cat(fourcc("isom"), u32(0x200), fourcc("isom"), fourcc("iso6"), fourcc("mp41")));
        byte[] mvhd = full("mvhd", 0, cat(u32(0), u32(0), u32(1000), u32(10000), u32(0x00010000), u16(0x0100),
                new byte[10], matrix(), new byte[24], u32(3)));
        byte[] sps = {0x67, 0x64, 0x00, 0x1f, (byte) 0xac, (byte) 0xd9, 0x40, 0x50};
        byte[] pps = {0x68, (byte) 0xeb, (byte) 0xe3, (byte) 0xcb};
        byte[] avcC = box("avcC", cat(new byte[] {1, 0x64, 0x00, 0x1f, (byte) 0xff, (byte) 0xe1}, u16(sps.length), sps,
                new byte[] {1}, u16(pps.length), pps));
        byte[] avc1 = box("avc1", cat(new byte[6], u16(1), new byte[16], u16(640), u16(360), u32(0x00480000),
                u32(0x00480000), u32(0), u16(1), new byte[32], u16(0x18), u16(0xffff), avcC));
        byte[] video = trak(1, "vide", 90000, "und", avc1, 640, 360);
        byte[] esds = full("esds", 0, cat(new byte[] {0x03, 25, 0x00, 0x02, 0x00, 0x04, 17, 0x40, 0x15, 0, 0, 0},
                u32(128000), u32(128000), new byte[] {0x05, 2, 0x11, (byte) 0x90}, new byte[] {0x06, 1, 0x02}));
        byte[] mp4a = box("mp4a", cat(new byte[6], u16(1), new byte[8], u16(2), u16(16), u16(0), u16(0),
                u32(48000 << 16), esds));
        byte[] audio = trak(2, "soun", 48000, "eng", mp4a, 0, 0);
        byte[] mvex = box("mvex", cat(full("mehd", 0, u32(10000)), full("trex", 0, cat(u32(1), u32(1), u32(0), u32(0), u32(0))),
                full("trex", 0, cat(u32(2), u32(1), u32(0), u32(0), u32(0)))));
        byte[] moov = box("moov", cat(mvhd, video, audio, mvex));
        byte[] moof = box("moof", cat(full("mfhd", 0, u32(1)), box("traf", cat(full("tfhd", 0x020000, u32(1)),
                full("tfdt", 0, u32(0)), full("trun", 0, u32(0))))));
        byte[] mdat = box("mdat", new byte[0]);
        byte[] sidx = full("sidx", 0, cat(u32(1), u32(1000), u32(0), u32(0), u16(0), u16(1),
                u32(moof.length + mdat.length), u32(10000), u32(0x90000000)));
        return cat(ftyp, moov, sidx, moof, mdat);
    }

    private static byte[] trak(int id, String handler, int timescale, String language, byte[] sampleEntry, int w, int h)
            throws IOException {
        byte[] tkhd = full("tkhd", 7, cat(u32(0), u32(0), u32(id), u32(0), u32(0), new byte[8], u16(0), u16(0),
                u16(handler.equals("soun") ? 0x0100 : 0), u16(0), matrix(), u32(w << 16), u32(h << 16)));
        int packed = ((language.charAt(0) - 0x60) << 10) | ((language.charAt(1) - 0x60) << 5) | (language.charAt(2) - 0x60);
        byte[] mdhd = full("mdhd", 0, cat(u32(0), u32(0), u32(timescale), u32(0), u16(packed), u16(0)));
        byte[] hdlr = full("hdlr", 0, cat(u32(0), fourcc(handler), new byte[12], "handler\0".getBytes(StandardCharsets.US_ASCII)));
        byte[] stbl = box("stbl", cat(full("stsd", 0, cat(u32(1), sampleEntry)), full("stts", 0, u32(0)),
                full("stsc", 0, u32(0)), full("stsz", 0, cat(u32(0), u32(0))), full("stco", 0, u32(0))));
        byte[] dinf = box("dinf", full("dref", 0, cat(u32(1), full("url ", 1, new byte[0]))));
        byte[] minf = box("minf", cat(handler.equals("soun") ? full("smhd", 0, u32(0)) : full("vmhd", 1, new byte[8]), dinf, stbl));
        return box("trak", cat(tkhd, box("mdia", cat(mdhd, hdlr, minf))));
    }

    private static byte[] matrix() throws IOException {
        return cat(u32(0x00010000), u32(0), u32(0), u32(0), u32(0x00010000), u32(0), u32(0), u32(0), u32(0x40000000));
    }

    private static byte[] box(String type, byte[] body) throws IOException {
        return cat(u32(8 + body.length), fourcc(type), body);
    }

    private static byte[] full(String type, int flags, byte[] body) throws IOException {
        return box(type, cat(u32(flags), body));
    }

    private static byte[] fourcc(String type) {
        return type.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] u32(long value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeInt((int) value);
        return out.toByteArray();
    }

    private static byte[] u16(int value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeShort(value);
        return out.toByteArray();
    }

    private static byte[] cat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }
}
