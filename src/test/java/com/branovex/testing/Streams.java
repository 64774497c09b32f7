/*
 * Builds the media the tests serve and download: DASH, SmoothStreaming and HLS manifests as
 * constant strings, a VMAP tag to be completed with String.format, WebVTT text, and ISO BMFF files
 * assembled in memory. The MP4 side is built bottom-up: u16, u32 and fourcc make big-endian
 * fields, cat joins them, box prefixes a size and type, full adds the version-and-flags word, and
 * trak and mp4 nest these into whole files. PSSH is built once when the class loads and reused by
 * protect, which rewrites a DASH manifest into its encrypted form. SS counts time in units of
 * 10000000 per second, so its Duration 100000000 is 10 s in five chunks of 20000000.
 */
package com.branovex.testing;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The streams the tests play and download, made here: DASH, SmoothStreaming and HLS manifests, a
 * fragmented MP4 file, the Widevine PSSH of the protected variants and a VMAP ad tag. The segments
 * they name hold no media (the player stand-in decodes nothing); {@link StreamServer} serves them.
 */
public final class Streams {

    private Streams() {
    }

    /** DASH, 12 s: video 720p (1.5 Mbit/s) and 360p (600 kbit/s), audio in English and German. */
    public static final String DASH = "<?xml version=\"1.0\"?>\n"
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

    /** DASH, 4 s in segments of 2 s: video 180p (300 kbit/s) and 360p (800 kbit/s), audio in English and German. */
    public static final String DASH_SHORT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT4S\""
        + " minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">"
        + "<Period id=\"0\" start=\"PT0S\">"
        + "<AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\">" + template()
        + "<Representation id=\"v180\" codecs=\"avc1.4d400d\" width=\"320\" height=\"180\" frameRate=\"25\" bandwidth=\"300000\"/>"
        + "<Representation id=\"v360\" codecs=\"avc1.4d401e\" width=\"640\" height=\"360\" frameRate=\"25\" bandwidth=\"800000\"/>"
        + "</AdaptationSet>"
        + audio(1, "en", "") + audio(2, "de", "")
        + "</Period></MPD>";

    /** DASH, 4 s in segments of 2 s, for downloads: video 360p (500 kbit/s) and 720p (1.5 Mbit/s), audio in English. */
    public static final String DASH_OFFLINE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
        + " mediaPresentationDuration=\"PT4S\" minBufferTime=\"PT2S\""
        + " profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">"
        + "<Period id=\"0\" start=\"PT0S\">"
        + "<AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\" segmentAlignment=\"true\">" + template()
        + "<Representation id=\"v360\" codecs=\"avc1.4d401e\" width=\"640\" height=\"360\" frameRate=\"25\" bandwidth=\"500000\"/>"
        + "<Representation id=\"v720\" codecs=\"avc1.4d401f\" width=\"1280\" height=\"720\" frameRate=\"25\" bandwidth=\"1500000\"/>"
        + "</AdaptationSet>"
        + audio(1, "en", " segmentAlignment=\"true\"")
        + "</Period></MPD>";

    /** SmoothStreaming, 10 s: video 720p and 360p, audio in English. */
    public static final String SS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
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

    /** SmoothStreaming, 4 s in 2 fragments, for downloads: video 360p (500 kbit/s) and 720p, audio in English. */
    public static final String SS_OFFLINE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"40000000\">"
        + "<StreamIndex Type=\"video\" Name=\"video\" Chunks=\"2\" QualityLevels=\"2\""
        + " Url=\"QualityLevels({bitrate})/Fragments(video={start time})\" MaxWidth=\"1280\" MaxHeight=\"720\">"
        + "<QualityLevel Index=\"0\" Bitrate=\"500000\" FourCC=\"H264\" MaxWidth=\"640\" MaxHeight=\"360\""
        + " CodecPrivateData=\"00000001674D401EE8802802DD80B501010140000003004000000C83C58B6580000000168EBEF20\"/>"
        + "<QualityLevel Index=\"1\" Bitrate=\"1500000\" FourCC=\"H264\" MaxWidth=\"1280\" MaxHeight=\"720\""
        + " CodecPrivateData=\"00000001674D401FE8802802DD80B501010140000003004000000C83C58B6580000000168EBEF20\"/>"
        + "<c t=\"0\" d=\"20000000\"/><c d=\"20000000\"/>"
        + "</StreamIndex>"
        + "<StreamIndex Type=\"audio\" Name=\"audio_en\" Language=\"en\" Chunks=\"2\" QualityLevels=\"1\""
        + " Url=\"QualityLevels({bitrate})/Fragments(audio_en={start time})\">"
        + "<QualityLevel Index=\"0\" Bitrate=\"128000\" FourCC=\"AACL\" SamplingRate=\"48000\" Channels=\"2\""
        + " BitsPerSample=\"16\" PacketSize=\"4\" AudioTag=\"255\" CodecPrivateData=\"1190\"/>"
        + "<c t=\"0\" d=\"20000000\"/><c d=\"20000000\"/>"
        + "</StreamIndex>"
        + "</SmoothStreamingMedia>";

    /** HLS master playlist: 720p and 360p, audio in English and German. */
    public static final String HLS_MASTER = "#EXTM3U\n"
        + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,AUTOSELECT=YES,URI=\"audio_en.m3u8\"\n"
        + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Deutsch\",LANGUAGE=\"de\",URI=\"audio_de.m3u8\"\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720,CODECS=\"avc1.64001f,mp4a.40.2\",AUDIO=\"aud\"\n"
        + "v720.m3u8\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=600000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"aud\"\n"
        + "v360.m3u8\n";

    /** HLS media playlist of 10 s. */
    public static final String HLS_MEDIA = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n"
        + "#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n#EXTINF:2.0,\nseg2.ts\n#EXT-X-ENDLIST\n";

    /** HLS master playlist of the ad-inserted (DAI) stream: 720p and 360p. */
    public static final String DAI_MASTER = "#EXTM3U\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720,CODECS=\"avc1.64001f,mp4a.40.2\"\n"
        + "v720.m3u8\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=600000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\"\n"
        + "v360.m3u8\n";

    /** HLS media playlist of 10 s that marks an ad break from 4 s to 6 s (what the DAI stream manager reads). */
    public static final String DAI_MEDIA = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n"
        + "#EXTINF:4.0,\nseg0.ts\n"
        + "#EXT-X-CUE-OUT:2.0\n#EXTINF:2.0,\nad0.ts\n#EXT-X-CUE-IN\n"
        + "#EXTINF:4.0,\nseg1.ts\n#EXT-X-ENDLIST\n";

    /**
     * A VMAP ad tag: a pre-roll ("pre-1") and a mid-roll at 5 s ("mid-1"), each one ad of 2 s;
     * %1$s and %2$s are their media files' URLs.
     */
    public static final String VMAP = "<?xml version=\"1.0\"?>\n"
        + "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">\n"
        + adBreak("start", "pre-1", "Local preroll", "%1$s") + adBreak("00:00:05.000", "mid-1", "Local midroll", "%2$s")
        + "</vmap:VMAP>\n";

    /** WebVTT subtitles in English. */
    public static final String VTT = "WEBVTT\n\n00:00:00.000 --> 00:00:02.000\nHello\n";

    /** Widevine PSSH box of the protected streams, with a made-up key id. */
    public static final byte[] PSSH = pssh();

    /** The manifest with Widevine protection (CENC, the PSSH above) on each adaptation set. */
    public static String protect(String mpd) {
        // Every "<SegmentTemplate" is replaced by the two ContentProtection elements followed by
        // the tag again, so the protection lands just before the template inside each
        // AdaptationSet; DASH, with three sets, gains three pairs, and a manifest with no template
        // gains none. The PSSH is Base64-encoded again on every call.
        String protection = "<ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\"/>"
                + "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">"
                + "<cenc:pssh>" + Base64.getEncoder().encodeToString(PSSH) + "</cenc:pssh></ContentProtection>\n"
                + "   <SegmentTemplate";
        // The cenc prefix used by cenc:pssh is declared by rewriting the exact default-namespace
        // attribute, so a manifest that spells that attribute differently keeps the prefix
        // undeclared. The two replacements touch different text, so their order does not change
        // the result.
        return mpd.replace("xmlns=\"urn:mpeg:dash:schema:mpd:2011\"",
                        "xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\"")
                .replace("<SegmentTemplate", protection);
    }

    /** A fragmented MP4 of 10 s: H.264 640x360 and AAC (English), indexed by a "sidx" box. */
    public static byte[] mp4() {
        // Ten seconds, in the movie timescale of 1000 per second that mp4(int) writes.
        return mp4(10_000);
    }

    /** A fragmented MP4 of the given duration, otherwise as {@link #mp4()}. */
    public static byte[] mp4(int durationMs) {
        // File-type box: major brand isom, minor version 0x200, then three compatible brands.
        byte[] ftyp = box("ftyp", cat(fourcc("isom"), u32(0x200), fourcc("isom"), fourcc("iso6"), fourcc("mp41")));
        // Movie header, version 0: creation and modification time 0, timescale 1000 so durationMs
        // is used as-is, rate 1.0 and volume 1.0 in fixed point, 10 reserved bytes, the identity
        // matrix, 24 pre-defined bytes, and next track id 3, one past the two tracks built below.
        byte[] mvhd = full("mvhd", 0, cat(u32(0), u32(0), u32(1000), u32(durationMs), u32(0x00010000), u16(0x0100),
                new byte[10], matrix(), new byte[24], u32(3)));
        byte[] sps = {0x67, 0x64, 0x00, 0x1f, (byte) 0xac, (byte) 0xd9, 0x40, 0x50};
        byte[] pps = {0x68, (byte) 0xeb, (byte) 0xe3, (byte) 0xcb};
        // A fixed header, then the single SPS and the single PPS, each preceded by a 16-bit length
        // taken from its array, so editing either array keeps the box consistent.
        byte[] avcC = box("avcC", cat(new byte[] {1, 0x64, 0x00, 0x1f, (byte) 0xff, (byte) 0xe1}, u16(sps.length), sps,
                new byte[] {1}, u16(pps.length), pps));
        // Visual sample entry: 6 reserved bytes, data reference index 1, 16 pre-defined bytes,
        // 640x360, 72 dpi both ways as 16.16 fixed point, frame count 1, a blank 32-byte
        // compressor name, depth 0x18 and pre-defined -1, then avcC.
        byte[] avc1 = box("avc1", cat(new byte[6], u16(1), new byte[16], u16(640), u16(360), u32(0x00480000),
                u32(0x00480000), u32(0), u16(1), new byte[32], u16(0x18), u16(0xffff), avcC));
        // Track 1 with timescale 90000; "und" packs to 0x55C4 in trak.
        byte[] video = trak(1, "vide", 90000, "und", avc1, 640, 360);
        // Only the bitrate words are spelled out: maximum and average are both 128000, matching
        // the audio bandwidth in the manifests. The two bytes after 0x05 and length 2 equal the
        // SmoothStreaming CodecPrivateData "1190".
        byte[] esds = full("esds", 0, cat(new byte[] {0x03, 25, 0x00, 0x02, 0x00, 0x04, 17, 0x40, 0x15, 0, 0, 0},
                u32(128000), u32(128000), new byte[] {0x05, 2, 0x11, (byte) 0x90}, new byte[] {0x06, 1, 0x02}));
        // Audio sample entry: 6 reserved bytes, data reference index 1, 8 reserved bytes, 2
        // channels, 16-bit samples, two zero fields, then 48000 Hz as 16.16. 48000 << 16 overflows
        // int to a negative value, but u32 keeps only the low 32 bits, so the bytes are still BB
        // 80 00 00.
        byte[] mp4a = box("mp4a", cat(new byte[6], u16(1), new byte[8], u16(2), u16(16), u16(0), u16(0),
                u32(48000 << 16), esds));
        // Track 2 with timescale 48000 and "eng", which packs to 0x15C7; width and height stay 0
        // because it is sound.
        byte[] audio = trak(2, "soun", 48000, "eng", mp4a, 0, 0);
        // mvex marks the file as fragmented. mehd gives the whole duration in the movie timescale,
        // and each trex, one for track 1 and one for track 2, sets default sample description
        // index 1 and zero defaults for duration, size and flags.
        byte[] mvex = box("mvex", cat(full("mehd", 0, u32(durationMs)), full("trex", 0, cat(u32(1), u32(1), u32(0), u32(0), u32(0))),
                full("trex", 0, cat(u32(2), u32(1), u32(0), u32(0), u32(0)))));
        byte[] moov = box("moov", cat(mvhd, video, audio, mvex));
        // One fragment with sequence number 1 and a traf for track 1 only. Its tfhd flag 0x020000
        // is default-base-is-moof, the base decode time is 0, and the trun has zero samples, so
        // the fragment carries no media.
        byte[] moof = box("moof", cat(full("mfhd", 0, u32(1)), box("traf", cat(full("tfhd", 0x020000, u32(1)),
                full("tfdt", 0, u32(0)), full("trun", 0, u32(0))))));
        // An empty mdat is 8 bytes: its size and its type.
        byte[] mdat = box("mdat", new byte[0]);
        // Segment index, version 0: reference id 1, timescale 1000, earliest presentation time 0,
        // first offset 0, one reference. The reference size is moof plus mdat, its duration is
        // durationMs, and 0x90000000 sets starts_with_SAP with SAP type 1.
        byte[] sidx = full("sidx", 0, cat(u32(1), u32(1000), u32(0), u32(0), u16(0), u16(1),
                u32(moof.length + mdat.length), u32(durationMs), u32(0x90000000)));
        // sidx must stay directly before moof: its first offset of 0 and its size of moof plus
        // mdat depend on this order.
        return cat(ftyp, moov, sidx, moof, mdat);
    }

    /** An MP4 initialization segment: "ftyp" and a "moov" with its movie header (4 s). */
    public static byte[] initSegment() {
        // A bare movie header with timescale 1000 and duration 4000, that is 4 s. The 80 bytes
        // after it (rate, volume, matrix, pre-defined and next track id) are all zero, and the
        // moov holds no tracks.
        byte[] mvhd = full("mvhd", 0, cat(u32(0), u32(0), u32(1000), u32(4000), new byte[80]));
        // The ftyp body is these 12 ASCII bytes, written as they are.
        return cat(box("ftyp", "iso6avc1mp41".getBytes(StandardCharsets.US_ASCII)), box("moov", mvhd));
    }

    /**
     * One linear break with an inline VAST 3.0 ad lasting 2 s. offset is "start" or an
     * hh:mm:ss.mmm time. mediaUrl is inserted raw, which is how the %1$s and %2$s placeholders
     * reach VMAP for a later String.format.
     */
    private static String adBreak(String offset, String id, String title, String mediaUrl) {
        return " <vmap:AdBreak timeOffset=\"" + offset + "\" breakType=\"linear\"><vmap:AdSource><vmap:VASTAdData>"
                + "<VAST version=\"3.0\"><Ad id=\"" + id + "\"><InLine><AdSystem>local</AdSystem><AdTitle>" + title
                + "</AdTitle><Creatives><Creative><Linear><Duration>00:00:02.000</Duration><MediaFiles>"
                + "<MediaFile type=\"video/mp4\">" + mediaUrl + "</MediaFile></MediaFiles></Linear></Creative>"
                + "</Creatives></InLine></Ad></VAST></vmap:VASTAdData></vmap:AdSource></vmap:AdBreak>\n";
    }

    /**
     * Shared by DASH_SHORT, DASH_OFFLINE and every set built by audio(). Unlike DASH, media names
     * here carry a seg- prefix, so 4 s in segments of 2000 at timescale 1000 gives v360/seg-1.m4s
     * and v360/seg-2.m4s, plus v360/init.mp4.
     */
    private static String template() {
        return "<SegmentTemplate timescale=\"1000\" duration=\"2000\" startNumber=\"1\""
                + " initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number$.m4s\"/>";
    }

    /**
     * Builds one audio AdaptationSet with a stereo representation whose id is "a" plus the
     * language, for example "aen" or "ade". attributes is pasted straight after the lang
     * attribute, so it must be empty or start with a space, as both callers pass it.
     */
    private static String audio(int id, String lang, String attributes) {
        return "<AdaptationSet id=\"" + id + "\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"" + lang + "\""
                + attributes + ">" + template()
                + "<Representation id=\"a" + lang + "\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\" bandwidth=\"128000\">"
                + "<AudioChannelConfiguration schemeIdUri=\"urn:mpeg:dash:23003:3:audio_channel_configuration:2011\" value=\"2\"/>"
                + "</Representation></AdaptationSet>";
    }

    /**
     * The 18 data bytes are preceded by their length. The four u32 words before them are the same
     * system id as the urn:uuid used in protect().
     */
    private static byte[] pssh() {
        byte[] data = {0x12, 0x10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        return full("pssh", 0, cat(u32(0xedef8ba9L), u32(0x79d64aceL), u32(0xa3c827dcL), u32(0xd51d21edL),
                u32(data.length), data));
    }

    /**
     * Builds one track: header, media header, handler and an empty sample table, because the
     * samples belong only in fragments. language must be three lowercase letters; other characters
     * give 5-bit fields out of range.
     */
    private static byte[] trak(int id, String handler, int timescale, String language, byte[] sampleEntry, int w, int h) {
        // tkhd with flags 7 and version 0; times and duration are 0, volume is 1.0 (0x0100) only
        // for sound, and width and height are 16.16 fixed point, so 640 becomes 0x02800000.
        byte[] tkhd = full("tkhd", 7, cat(u32(0), u32(0), u32(id), u32(0), u32(0), new byte[8], u16(0), u16(0),
                u16(handler.equals("soun") ? 0x0100 : 0), u16(0), matrix(), u32(w << 16), u32(h << 16)));
        // Each letter minus 0x60 fills 5 bits. For "eng" that is 5, 14 and 7, so (5<<10)|(14<<5)|7
        // = 0x15C7; for "und" it is 21, 14 and 4, giving 0x55C4.
        int packed = ((language.charAt(0) - 0x60) << 10) | ((language.charAt(1) - 0x60) << 5) | (language.charAt(2) - 0x60);
        // Media header: times 0, the track's own timescale, duration 0, then the packed language
        // and a zero field.
        byte[] mdhd = full("mdhd", 0, cat(u32(0), u32(0), u32(timescale), u32(0), u16(packed), u16(0)));
        // Handler: pre-defined 0, the four-letter handler type, 12 reserved bytes and a
        // null-terminated name.
        byte[] hdlr = full("hdlr", 0, cat(u32(0), fourcc(handler), new byte[12], "handler\0".getBytes(StandardCharsets.US_ASCII)));
        // stsd holds the one sample entry; stts, stsc and stco have zero entries, and stsz has
        // sample size 0 and count 0.
        byte[] stbl = box("stbl", cat(full("stsd", 0, cat(u32(1), sampleEntry)), full("stts", 0, u32(0)),
                full("stsc", 0, u32(0)), full("stsz", 0, cat(u32(0), u32(0))), full("stco", 0, u32(0))));
        // One data reference, a url box with flag 1: the media is in this same file, so no
        // location follows.
        byte[] dinf = box("dinf", full("dref", 0, cat(u32(1), full("url ", 1, new byte[0]))));
        // Sound gets smhd with balance and reserved all zero; video gets vmhd with flags 1 and 8
        // zero bytes for graphics mode and colour.
        byte[] minf = box("minf", cat(handler.equals("soun") ? full("smhd", 0, u32(0)) : full("vmhd", 1, new byte[8]), dinf, stbl));
        return box("trak", cat(tkhd, box("mdia", cat(mdhd, hdlr, minf))));
    }

    /**
     * Identity transform: 1.0 in 16.16 on the first two diagonal cells, and 1.0 in 2.30
     * (0x40000000) in the last.
     */
    private static byte[] matrix() {
        return cat(u32(0x00010000), u32(0), u32(0), u32(0), u32(0x00010000), u32(0), u32(0), u32(0), u32(0x40000000));
    }

    /**
     * The size counts the 8-byte header itself: box("mdat", empty) is 8 bytes, and a 4-byte body
     * makes 12. Only the 32-bit size form is written.
     */
    private static byte[] box(String type, byte[] body) {
        return cat(u32(8 + body.length), fourcc(type), body);
    }

    /**
     * The first word is the version in its high byte and the flags in its low 24 bits. Every
     * caller passes flags below 2^24, so the version is always 0 here.
     */
    private static byte[] full(String type, int flags, byte[] body) {
        return box(type, cat(u32(flags), body));
    }

    /**
     * Box types must be four ASCII characters, hence "url " with its trailing space; nothing
     * checks the length.
     */
    private static byte[] fourcc(String type) {
        return type.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Big-endian, low 32 bits only. It takes a long so unsigned words such as 0xedef8ba9L can be
     * passed, and negative ints keep their two's-complement bytes.
     */
    private static byte[] u32(long value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Big-endian, low 16 bits only: 0xffff gives ff ff.
     */
    private static byte[] u16(int value) {
        return new byte[] {(byte) (value >>> 8), (byte) value};
    }

    /**
     * Joins the arrays in argument order; no arguments give an empty array.
     */
    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
