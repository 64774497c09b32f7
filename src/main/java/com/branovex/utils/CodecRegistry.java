/*
 * Filled once in the static initializer, then queried by codec string or by MIME type. codec()
 * keeps the MIME table and the name table in step. The encoding table and supportedMimeTypes are
 * keyed by MIME type instead.
 */
package com.branovex.utils;

import android.media.AudioFormat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tables of the codecs that tracks name (RFC 6381 codec strings): their MIME types, display
 * names and output encodings.
 */
public final class CodecRegistry {

    /**
     * Codec strings whose tracks are not offered. Empty unless the app adds to it.
     */
    public static final Set<String> BLOCKED_CODECS = new HashSet<>();

    /** Codec string to MIME type. */
    public static final Map<String, String> codecMimeTypes = new HashMap<>();

    /**
     * Audio MIME types every Android device decodes (the platform's core audio formats), counted
     * as supported when a decoder query finds none.
     */
    public static final Set<String> supportedMimeTypes = new HashSet<>();

    /**
     * Keyed by codec string and read only through getCodecName.
     */
    private static final Map<String, String> codecNames = new HashMap<>();

    /**
     * Keyed by MIME type, not codec string; only the Dolby and DTS types have an entry.
     */
    private static final Map<String, Integer> encodings = new HashMap<>();

    static {
        // Several codec strings share one MIME type: the three mp4a.40 AAC variants all give
        // audio/mp4a-latm but keep distinct names.
        codec("mp4a.40.2", "audio/mp4a-latm", "AAC");
        codec("mp4a.40.5", "audio/mp4a-latm", "HE-AAC");
        codec("mp4a.40.29", "audio/mp4a-latm", "HE-AACv2");
        codec("mp4a.40.34", "audio/mpeg", "MP3");
        codec("mp4a.6b", "audio/mpeg", "MP3");
        codec("mp4a.69", "audio/mpeg", "MP3");
        codec("mp3", "audio/mpeg", "MP3");
        codec("ac-3", "audio/ac3", "Dolby Digital");
        codec("ec-3", "audio/eac3", "Dolby Digital Plus");
        codec("ac-4", "audio/ac4", "Dolby AC-4");
        codec("dtsc", "audio/vnd.dts", "DTS");
        codec("dtsh", "audio/vnd.dts.hd", "DTS-HD");
        // dtsh and dtsl share both MIME type and name, so getCodecName cannot tell them apart.
        codec("dtsl", "audio/vnd.dts.hd", "DTS-HD");
        codec("dtse", "audio/vnd.dts.hd;profile=lbr", "DTS Express");
        codec("opus", "audio/opus", "Opus");
        codec("vorbis", "audio/vorbis", "Vorbis");
        codec("flac", "audio/flac", "FLAC");
        codec("wvtt", "text/vtt", "WebVTT");
        codec("stpp", "application/ttml+xml", "TTML");
        codec("tx3g", "application/x-quicktime-tx3g", "3GPP Timed Text");

        encodings.put("audio/ac3", AudioFormat.ENCODING_AC3);
        encodings.put("audio/eac3", AudioFormat.ENCODING_E_AC3);
        encodings.put("audio/ac4", AudioFormat.ENCODING_AC4);
        encodings.put("audio/vnd.dts", AudioFormat.ENCODING_DTS);
        encodings.put("audio/vnd.dts.hd", AudioFormat.ENCODING_DTS_HD);

        // audio/raw is listed here although no codec string above maps to it.
        supportedMimeTypes.add("audio/mp4a-latm");
        supportedMimeTypes.add("audio/mpeg");
        supportedMimeTypes.add("audio/opus");
        supportedMimeTypes.add("audio/vorbis");
        supportedMimeTypes.add("audio/flac");
        supportedMimeTypes.add("audio/raw");
    }

    private CodecRegistry() {
    }

    private static void codec(String codec, String mimeType, String name) {
        codecMimeTypes.put(codec, mimeType);
        // A repeated codec string would overwrite both entries; each string appears once above.
        codecNames.put(codec, name);
    }

    /**
     * A display name of the codec, e.g. "ec-3" gives "Dolby Digital Plus"; a codec without an entry
     * gives the codec string itself, null gives null.
     */
    public static String getCodecName(String codec) {
        if (codec == null) {
            return null;
        }
        String name = codecNames.get(codec);
        // For example, "avc1.64001f" has no entry and comes back unchanged.
        return name != null ? name : codec;
    }

    /**
     * The AudioFormat encoding for passing the MIME type through to an output, or
     * AudioFormat.ENCODING_INVALID when it has none.
     */
    public static int getEncoding(String mimeType) {
        // A null or unknown type misses the map; e.g. "audio/eac3" gives ENCODING_E_AC3, while
        // "audio/opus" gives ENCODING_INVALID.
        Integer encoding = encodings.get(mimeType);
        return encoding != null ? encoding : AudioFormat.ENCODING_INVALID;
    }
}
