// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

/** MIME types and the mapping from codecs strings (RFC 6381) to them. */
public final class MimeTypes {

    public static final String BASE_TYPE_VIDEO = "video";
    public static final String BASE_TYPE_AUDIO = "audio";
    public static final String BASE_TYPE_TEXT = "text";
    public static final String BASE_TYPE_APPLICATION = "application";
    public static final String BASE_TYPE_IMAGE = "image";

    public static final String VIDEO_MP4 = BASE_TYPE_VIDEO + "/mp4";
    public static final String VIDEO_WEBM = BASE_TYPE_VIDEO + "/webm";
    public static final String VIDEO_H264 = BASE_TYPE_VIDEO + "/avc";
    public static final String VIDEO_H265 = BASE_TYPE_VIDEO + "/hevc";
    public static final String VIDEO_VP8 = BASE_TYPE_VIDEO + "/x-vnd.on2.vp8";
    public static final String VIDEO_VP9 = BASE_TYPE_VIDEO + "/x-vnd.on2.vp9";
    public static final String VIDEO_AV1 = BASE_TYPE_VIDEO + "/av01";
    public static final String VIDEO_MP4V = BASE_TYPE_VIDEO + "/mp4v-es";
    public static final String VIDEO_DOLBY_VISION = BASE_TYPE_VIDEO + "/dolby-vision";

    public static final String AUDIO_MP4 = BASE_TYPE_AUDIO + "/mp4";
    public static final String AUDIO_AAC = BASE_TYPE_AUDIO + "/mp4a-latm";
    public static final String AUDIO_WEBM = BASE_TYPE_AUDIO + "/webm";
    public static final String AUDIO_MPEG = BASE_TYPE_AUDIO + "/mpeg";
    public static final String AUDIO_RAW = BASE_TYPE_AUDIO + "/raw";
    public static final String AUDIO_AC3 = BASE_TYPE_AUDIO + "/ac3";
    public static final String AUDIO_E_AC3 = BASE_TYPE_AUDIO + "/eac3";
    public static final String AUDIO_E_AC3_JOC = BASE_TYPE_AUDIO + "/eac3-joc";
    public static final String AUDIO_AC4 = BASE_TYPE_AUDIO + "/ac4";
    public static final String AUDIO_DTS = BASE_TYPE_AUDIO + "/vnd.dts";
    public static final String AUDIO_DTS_HD = BASE_TYPE_AUDIO + "/vnd.dts.hd";
    public static final String AUDIO_VORBIS = BASE_TYPE_AUDIO + "/vorbis";
    public static final String AUDIO_OPUS = BASE_TYPE_AUDIO + "/opus";
    public static final String AUDIO_FLAC = BASE_TYPE_AUDIO + "/flac";

    public static final String TEXT_VTT = BASE_TYPE_TEXT + "/vtt";
    public static final String TEXT_SSA = BASE_TYPE_TEXT + "/x-ssa";

    public static final String APPLICATION_MP4 = BASE_TYPE_APPLICATION + "/mp4";
    public static final String APPLICATION_M3U8 = BASE_TYPE_APPLICATION + "/x-mpegURL";
    public static final String APPLICATION_ID3 = BASE_TYPE_APPLICATION + "/id3";
    public static final String APPLICATION_CEA608 = BASE_TYPE_APPLICATION + "/cea-608";
    public static final String APPLICATION_CEA708 = BASE_TYPE_APPLICATION + "/cea-708";
    public static final String APPLICATION_SUBRIP = BASE_TYPE_APPLICATION + "/x-subrip";
    public static final String APPLICATION_TTML = BASE_TYPE_APPLICATION + "/ttml+xml";
    public static final String APPLICATION_MP4VTT = BASE_TYPE_APPLICATION + "/x-mp4-vtt";
    public static final String APPLICATION_MP4CEA608 = BASE_TYPE_APPLICATION + "/x-mp4-cea-608";
    public static final String APPLICATION_RAWCC = BASE_TYPE_APPLICATION + "/x-rawcc";
    public static final String APPLICATION_VOBSUB = BASE_TYPE_APPLICATION + "/vobsub";
    public static final String APPLICATION_PGS = BASE_TYPE_APPLICATION + "/pgs";
    public static final String APPLICATION_DVBSUBS = BASE_TYPE_APPLICATION + "/dvbsubs";
    public static final String APPLICATION_EMSG = BASE_TYPE_APPLICATION + "/x-emsg";

    private MimeTypes() {
    }

    public static boolean isAudio(@Nullable String mimeType) {
        return BASE_TYPE_AUDIO.equals(getTopLevelType(mimeType));
    }

    public static boolean isVideo(@Nullable String mimeType) {
        return BASE_TYPE_VIDEO.equals(getTopLevelType(mimeType));
    }

    public static boolean isText(@Nullable String mimeType) {
        return BASE_TYPE_TEXT.equals(getTopLevelType(mimeType));
    }

    /** Whether the MIME type is an image type (e.g. "image/jpeg"). */
    public static boolean isImage(@Nullable String mimeType) {
        return BASE_TYPE_IMAGE.equals(getTopLevelType(mimeType));
    }

    /** The video MIME type of the first video codec in the codecs string, or null. */
    @Nullable
    public static String getVideoMediaMimeType(@Nullable String codecs) {
        if (codecs == null) {
            return null;
        }
        for (String codec : Util.splitCodecs(codecs)) {
            String mimeType = getMediaMimeType(codec);
            if (mimeType != null && isVideo(mimeType)) {
                return mimeType;
            }
        }
        return null;
    }

    /** The audio MIME type of the first audio codec in the codecs string, or null. */
    @Nullable
    public static String getAudioMediaMimeType(@Nullable String codecs) {
        if (codecs == null) {
            return null;
        }
        for (String codec : Util.splitCodecs(codecs)) {
            String mimeType = getMediaMimeType(codec);
            if (mimeType != null && isAudio(mimeType)) {
                return mimeType;
            }
        }
        return null;
    }

    /** The MIME type of one codec (e.g. "avc1.64001F" gives video/avc), or null. */
    @Nullable
    public static String getMediaMimeType(@Nullable String codec) {
        if (codec == null) {
            return null;
        }
        codec = Util.toLowerInvariant(codec.trim());
        if (codec.startsWith("avc1") || codec.startsWith("avc3")) {
            return VIDEO_H264;
        } else if (codec.startsWith("hev1") || codec.startsWith("hvc1")) {
            return VIDEO_H265;
        } else if (codec.startsWith("dvav") || codec.startsWith("dva1") || codec.startsWith("dvhe")
                || codec.startsWith("dvh1")) {
            return VIDEO_DOLBY_VISION;
        } else if (codec.startsWith("av01")) {
            return VIDEO_AV1;
        } else if (codec.startsWith("vp9") || codec.startsWith("vp09")) {
            return VIDEO_VP9;
        } else if (codec.startsWith("vp8") || codec.startsWith("vp08")) {
            return VIDEO_VP8;
        } else if (codec.startsWith("mp4a")) {
            String mimeType = null;
            if (codec.startsWith("mp4a.")) {
                String objectTypeString = codec.substring(5);
                if (objectTypeString.length() >= 2) {
                    try {
                        String objectTypeHexString = Util.toUpperInvariant(objectTypeString.substring(0, 2));
                        int objectTypeInt = Integer.parseInt(objectTypeHexString, 16);
                        mimeType = getMimeTypeFromMp4ObjectType(objectTypeInt);
                    } catch (NumberFormatException ignored) {
                        // Ignored: the default below is used.
                    }
                }
            }
            return mimeType == null ? AUDIO_AAC : mimeType;
        } else if (codec.startsWith("ac-3") || codec.startsWith("dac3")) {
            return AUDIO_AC3;
        } else if (codec.startsWith("ec-3") || codec.startsWith("dec3")) {
            return AUDIO_E_AC3;
        } else if (codec.startsWith("ec+3")) {
            return AUDIO_E_AC3_JOC;
        } else if (codec.startsWith("ac-4") || codec.startsWith("dac4")) {
            return AUDIO_AC4;
        } else if (codec.startsWith("dtsc") || codec.startsWith("dtse")) {
            return AUDIO_DTS;
        } else if (codec.startsWith("dtsh") || codec.startsWith("dtsl")) {
            return AUDIO_DTS_HD;
        } else if (codec.startsWith("opus")) {
            return AUDIO_OPUS;
        } else if (codec.startsWith("vorbis")) {
            return AUDIO_VORBIS;
        } else if (codec.startsWith("flac")) {
            return AUDIO_FLAC;
        } else if (codec.startsWith("stpp")) {
            return APPLICATION_TTML;
        } else if (codec.startsWith("wvtt")) {
            return TEXT_VTT;
        }
        return null;
    }

    /** The MIME type of an MP4 object type (ISO/IEC 14496-1 table 5), or null. */
    @Nullable
    public static String getMimeTypeFromMp4ObjectType(int objectType) {
        switch (objectType) {
            case 0x20: return VIDEO_MP4V;
            case 0x21: return VIDEO_H264;
            case 0x23: return VIDEO_H265;
            case 0x60: case 0x61: case 0x62: case 0x63: case 0x64: case 0x65: case 0x6A: return "video/mpeg2";
            case 0x69: case 0x6B: return AUDIO_MPEG;
            case 0x40: case 0x66: case 0x67: case 0x68: return AUDIO_AAC;
            case 0xA5: return AUDIO_AC3;
            case 0xA6: return AUDIO_E_AC3;
            case 0xA9: case 0xAC: return AUDIO_DTS;
            case 0xAA: case 0xAB: return AUDIO_DTS_HD;
            case 0xAD: return AUDIO_OPUS;
            case 0xAE: return AUDIO_AC4;
            default: return null;
        }
    }

    /** The C.TRACK_TYPE_ constant of the MIME type. */
    public static int getTrackType(@Nullable String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return C.TRACK_TYPE_UNKNOWN;
        } else if (isAudio(mimeType)) {
            return C.TRACK_TYPE_AUDIO;
        } else if (isVideo(mimeType)) {
            return C.TRACK_TYPE_VIDEO;
        } else if (isText(mimeType) || APPLICATION_CEA608.equals(mimeType) || APPLICATION_CEA708.equals(mimeType)
                || APPLICATION_MP4CEA608.equals(mimeType) || APPLICATION_SUBRIP.equals(mimeType)
                || APPLICATION_TTML.equals(mimeType) || APPLICATION_MP4VTT.equals(mimeType)
                || APPLICATION_RAWCC.equals(mimeType) || APPLICATION_VOBSUB.equals(mimeType)
                || APPLICATION_PGS.equals(mimeType) || APPLICATION_DVBSUBS.equals(mimeType)) {
            return C.TRACK_TYPE_TEXT;
        } else if (APPLICATION_ID3.equals(mimeType) || APPLICATION_EMSG.equals(mimeType)) {
            return C.TRACK_TYPE_METADATA;
        }
        return C.TRACK_TYPE_UNKNOWN;
    }

    /** The C.TRACK_TYPE_ constant of one codec. */
    public static int getTrackTypeOfCodec(String codec) {
        return getTrackType(getMediaMimeType(codec));
    }

    @Nullable
    private static String getTopLevelType(@Nullable String mimeType) {
        if (mimeType == null) {
            return null;
        }
        int indexOfSlash = mimeType.indexOf('/');
        if (indexOfSlash == -1) {
            return null;
        }
        return mimeType.substring(0, indexOfSlash);
    }
}
