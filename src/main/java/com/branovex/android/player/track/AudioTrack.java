/*
 * Describes one audio rendition, built from a bitrate alone or from a Format and a duration, and
 * answers naming, type and support questions about it. Type and support checks resolve the stored
 * codec string to a MIME type through CodecRegistry rather than reading the mimeType field. Codecs
 * the registry does not know resolve to the audio/x-unknown sentinel. Equality combines the
 * superclass check with the scalar fields, strings and DRM info.
 */
package com.branovex.android.player.track;

import com.branovex.android.drm.DrmScheme;
import com.branovex.android.player.AudioCapabilitiesHolder;
import com.branovex.android.player.PlayerComponent;
import com.branovex.utils.CodecRegistry;
import com.branovex.utils.LanguageUtils;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.Locale;

public class AudioTrack extends BaseTrack {
    private final int bitrate;
    private String name;
    private String codec;
    private String language;
    private String label;
    private String mimeType;
    /**
     * The value -1 marks the sample rate, channel count and duration as unset.
     */
    private float sampleRate = -1;
    private String id;
    private int channelCount = -1;
    private DrmScheme drmInfo;
    private long durationUs = -1L;
    private int selectionFlags = 0;

    public AudioTrack(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Copies the Format fields through the setters, so a negative duration is stored as -1.
     */
    public AudioTrack(long durationUs, Format format) {
        this(format.bitrate);
        label = format.label;
        setDurationUs(durationUs);
        setSampleRate(format.sampleRate);
        setCodec(format.codecs);
        setLanguage(format.language);
        setChannelCount(format.channelCount);
        setMimeType(format.sampleMimeType);
        setId(format.id);
        setSelectionFlags(format.selectionFlags);
    }

    /**
     * A codec missing from the registry, or mapped to an empty string, resolves to
     * audio/x-unknown. isUnknownAudio and isSupported depend on that sentinel.
     */
    private String resolveMimeType(String codec) {
        String mimeType = CodecRegistry.codecMimeTypes.get(codec);
        if (mimeType == null || mimeType.isEmpty()) {
            return "audio/x-unknown";
        } else {
            return mimeType;
        }
    }

    private boolean isSupportedByDecoder() throws MediaCodecUtil.DecoderQueryException {
        String mimeType = resolveMimeType(this.codec);
        // Asks the platform codec list for a decoder and, if none is found, falls back to
        // CodecRegistry's set of supported MIME types. A failed query propagates as
        // DecoderQueryException.
        boolean supported = MediaCodecUtil.getDecoderInfo(mimeType, false, false) != null;
        if (!supported) {
            supported = CodecRegistry.supportedMimeTypes.contains(mimeType);
        }
        return supported;
    }

    private boolean supportsPassthrough() {
        // Null capabilities from the holder mean no passthrough.
        AudioCapabilitiesHolder holder = AudioCapabilitiesHolder.getInstance(null);
        AudioCapabilities audioCapabilities = holder.getCapabilities();
        String mimeType = resolveMimeType(this.codec);
        return (audioCapabilities != null && audioCapabilities.supportsEncoding(CodecRegistry.getEncoding(mimeType)));
    }

    private boolean isUnknownAudio() {
        String mimeType = resolveMimeType(this.codec);

        // True only for the sentinel from resolveMimeType, since that string also passes the audio
        // MIME check.
        return MimeTypes.isAudio(mimeType) && "audio/x-unknown".equals(mimeType);
    }

    public void setSampleRate(float sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setDurationUs(long durationUs) {
        // Any negative value becomes -1; for example, -5 is stored as -1 and 0 is kept.
        this.durationUs = durationUs >= 0 ? durationUs : -1L;
    }

    public void setDrmInfo(DrmScheme drmInfo) {
        this.drmInfo = drmInfo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public float getSampleRate() {
        return sampleRate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelectionFlags(int selectionFlags) {
        this.selectionFlags = selectionFlags;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getCodec() {
        return codec;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        // Precedence is a non-empty label, then a non-empty name, then the language, then the
        // codec's registry name. The language is shown in displayLocale when that is set,
        // otherwise in the default locale. An empty language still takes the language branch,
        // because only null is checked there.
        if (this.label != null && !this.label.isEmpty()) {
            return this.label;
        }
        if (name != null && !name.isEmpty()) {
            return name;
        } else if (language != null) {
            Locale locale = LanguageUtils.toLocale(language);
            return displayLocale == null ? locale.getDisplayLanguage() : locale.getDisplayLanguage(displayLocale);
        } else {
            return CodecRegistry.getCodecName(codec);
        }
    }

    public String getLanguage() {
        return language;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getName() {
        return name;
    }

    public int getSelectionFlags() {
        return selectionFlags;
    }

    public PlayerComponent.TrackType getType() {
        boolean dtsAudio;
        String mimeType = resolveMimeType(this.codec);
        // Case-insensitive match against four DTS MIME types. Any other resolved type, including
        // the unknown sentinel, is plain Audio.
        dtsAudio =
                "audio/vnd.dts".equalsIgnoreCase(mimeType) ||
                "audio/vnd.dts.hd".equalsIgnoreCase(mimeType) ||
                "audio/vnd.dts.hd;profile=lbr".equalsIgnoreCase(mimeType) ||
                "audio/dts".equalsIgnoreCase(mimeType);

        if (dtsAudio) {
            return PlayerComponent.TrackType.DtsAudio;
        } else {
            return PlayerComponent.TrackType.Audio;
        }
    }

    public boolean isSupported() throws MediaCodecUtil.DecoderQueryException {
        // Evaluated left to right with short-circuiting. An unknown codec counts as supported
        // without any query, and passthrough support skips the platform lookup that can throw.
        return isUnknownAudio() || supportsPassthrough() || isSupportedByDecoder();
    }

    @Override
    public boolean equals(Object o) {
        // A superclass mismatch returns false first. label and selectionFlags are not part of the
        // comparison.
        if (!super.equals(o)) return false;

        AudioTrack that = (AudioTrack) o;

        if (bitrate != that.bitrate) return false;
        if (sampleRate != that.sampleRate) return false;
        if (channelCount != that.channelCount) return false;
        if (durationUs != that.durationUs) return false;
        if (!Util.areEqual(codec, that.codec)) return false;
        if (!Util.areEqual(language, that.language)) return false;
        if (!Util.areEqual(mimeType, that.mimeType)) return false;
        if (!Util.areEqual(name, that.name)) return false;
        if (!Util.areEqual(id, that.id)) return false;
        return Util.areEqual(drmInfo, that.drmInfo);
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with the compared fields except durationUs, so objects that
        // are equal still hash alike.
        int result = super.hashCode();
        result = 31 * result + Integer.valueOf(bitrate).hashCode();
        result = 31 * result + Float.valueOf(sampleRate).hashCode();
        result = 31 * result + Integer.valueOf(channelCount).hashCode();
        result = 31 * result + Integer.valueOf(channelCount).hashCode();
        result = 31 * result + (codec != null ? codec.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (drmInfo != null ? drmInfo.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        String text = getDisplayName();
        // Falls back to "Default" when getDisplayName returns null.
        return text == null ? "Default" : text;
    }
}
