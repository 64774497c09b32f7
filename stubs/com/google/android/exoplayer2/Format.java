// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.ColorInfo;

import java.util.Collections;
import java.util.List;

/** The format of a media track: an immutable set of properties. */
public final class Format {

    /** A value that is not set or not known. */
    public static final int NO_VALUE = -1;
    /** Selection flag of the default track. */
    public static final int SELECTION_FLAG_DEFAULT = C.SELECTION_FLAG_DEFAULT;
    /** Sample offset marking "relative to the sample time", i.e. no offset. */
    public static final long OFFSET_SAMPLE_RELATIVE = Long.MAX_VALUE;

    @Nullable public final String id;
    @Nullable public final String label;
    public final int selectionFlags;
    public final int roleFlags;
    public final int bitrate;
    @Nullable public final String codecs;
    @Nullable public final Metadata metadata;
    @Nullable public final String containerMimeType;
    @Nullable public final String sampleMimeType;
    public final int maxInputSize;
    public final List<byte[]> initializationData;
    @Nullable public final DrmInitData drmInitData;
    public final long subsampleOffsetUs;
    public final int width;
    public final int height;
    public final float frameRate;
    /** Highest playout rate (trick play) the track is meant for; fork addition. */
    public final float maxPlayoutRate;
    public final int rotationDegrees;
    public final float pixelWidthHeightRatio;
    /** Display aspect ratio of the picture; fork addition. */
    public final float pictureWidthHeightRatio;
    @Nullable public final ColorInfo colorInfo;
    public final int channelCount;
    public final int sampleRate;
    @Nullable public final String language;
    public final int accessibilityChannel;

    Format(@Nullable String id, @Nullable String label, int selectionFlags, int roleFlags, int bitrate,
            @Nullable String codecs, @Nullable Metadata metadata, @Nullable String containerMimeType,
            @Nullable String sampleMimeType, int maxInputSize, @Nullable List<byte[]> initializationData,
            @Nullable DrmInitData drmInitData, long subsampleOffsetUs, int width, int height, float frameRate,
            float maxPlayoutRate, int rotationDegrees, float pixelWidthHeightRatio, float pictureWidthHeightRatio,
            @Nullable ColorInfo colorInfo, int channelCount, int sampleRate, @Nullable String language,
            int accessibilityChannel) {
        this.id = id;
        this.label = label;
        this.selectionFlags = selectionFlags;
        this.roleFlags = roleFlags;
        this.bitrate = bitrate;
        this.codecs = codecs;
        this.metadata = metadata;
        this.containerMimeType = containerMimeType;
        this.sampleMimeType = sampleMimeType;
        this.maxInputSize = maxInputSize;
        this.initializationData = initializationData == null
                ? Collections.<byte[]>emptyList() : initializationData;
        this.drmInitData = drmInitData;
        this.subsampleOffsetUs = subsampleOffsetUs;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.maxPlayoutRate = maxPlayoutRate;
        this.rotationDegrees = rotationDegrees == NO_VALUE ? 0 : rotationDegrees;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio == NO_VALUE ? 1 : pixelWidthHeightRatio;
        this.pictureWidthHeightRatio = pictureWidthHeightRatio == NO_VALUE ? 1 : pictureWidthHeightRatio;
        this.colorInfo = colorInfo;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        // The language is stored exactly as passed in. ExoPlayer's own Format normalizes it with
        // Util.normalizeLanguageCode, so two tags that the library would treat as one language can
        // differ here, both in this field and in equals.
        this.language = language;
        this.accessibilityChannel = accessibilityChannel;
    }

    /** A video sample format. */
    public static Format createVideoSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            @Nullable String codecs, int bitrate, int maxInputSize, int width, int height, float frameRate,
            @Nullable List<byte[]> initializationData, @Nullable DrmInitData drmInitData) {
        return new Format(id, null, 0, 0, bitrate, codecs, null, null, sampleMimeType, maxInputSize,
                initializationData, drmInitData, OFFSET_SAMPLE_RELATIVE, width, height, frameRate, NO_VALUE,
                NO_VALUE, NO_VALUE, NO_VALUE, null, NO_VALUE, NO_VALUE, null, NO_VALUE);
    }

    /** A video format of a container (e.g. one DASH representation). */
    public static Format createVideoContainerFormat(@Nullable String id, @Nullable String label,
            @Nullable String containerMimeType, @Nullable String sampleMimeType, @Nullable String codecs,
            @Nullable Metadata metadata, int bitrate, int width, int height, float pixelWidthHeightRatio,
            float pictureWidthHeightRatio, float frameRate, float maxPlayoutRate,
            @Nullable List<byte[]> initializationData, int selectionFlags, int roleFlags) {
        return new Format(id, label, selectionFlags, roleFlags, bitrate, codecs, metadata, containerMimeType,
                sampleMimeType, NO_VALUE, initializationData, null, OFFSET_SAMPLE_RELATIVE, width, height,
                frameRate, maxPlayoutRate, NO_VALUE, pixelWidthHeightRatio, pictureWidthHeightRatio, null,
                NO_VALUE, NO_VALUE, null, NO_VALUE);
    }

    /** An audio sample format. */
    public static Format createAudioSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            @Nullable String codecs, int bitrate, int maxInputSize, int channelCount, int sampleRate,
            @Nullable List<byte[]> initializationData, @Nullable DrmInitData drmInitData, int selectionFlags,
            @Nullable String language) {
        return new Format(id, null, selectionFlags, 0, bitrate, codecs, null, null, sampleMimeType,
                maxInputSize, initializationData, drmInitData, OFFSET_SAMPLE_RELATIVE, NO_VALUE, NO_VALUE,
                NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, null, channelCount, sampleRate, language,
                NO_VALUE);
    }

    /** A text sample format. */
    public static Format createTextSampleFormat(@Nullable String id, @Nullable String sampleMimeType,
            @Nullable String codecs, int bitrate, int selectionFlags, @Nullable String language,
            int accessibilityChannel, @Nullable DrmInitData drmInitData) {
        return new Format(id, null, selectionFlags, 0, bitrate, codecs, null, null, sampleMimeType, NO_VALUE,
                null, drmInitData, OFFSET_SAMPLE_RELATIVE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE,
                NO_VALUE, NO_VALUE, null, NO_VALUE, NO_VALUE, language, accessibilityChannel);
    }

    /** A format of a container whose samples are not yet known. */
    public static Format createContainerFormat(@Nullable String id, @Nullable String label,
            @Nullable String containerMimeType, @Nullable String sampleMimeType, @Nullable String codecs,
            int bitrate, int selectionFlags, int roleFlags, @Nullable String language) {
        return new Format(id, label, selectionFlags, roleFlags, bitrate, codecs, null, containerMimeType,
                sampleMimeType, NO_VALUE, null, null, OFFSET_SAMPLE_RELATIVE, NO_VALUE, NO_VALUE, NO_VALUE,
                NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, null, NO_VALUE, NO_VALUE, language, NO_VALUE);
    }

    /** An audio format of a container (e.g. one DASH representation). */
    public static Format createAudioContainerFormat(@Nullable String id, @Nullable String label,
            @Nullable String containerMimeType, @Nullable String sampleMimeType, @Nullable String codecs,
            @Nullable Metadata metadata, int bitrate, int channelCount, int sampleRate,
            @Nullable List<byte[]> initializationData, int selectionFlags, int roleFlags, @Nullable String language) {
        return new Format(id, label, selectionFlags, roleFlags, bitrate, codecs, metadata, containerMimeType,
                sampleMimeType, NO_VALUE, initializationData, null, OFFSET_SAMPLE_RELATIVE, NO_VALUE, NO_VALUE,
                NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, null, channelCount, sampleRate, language, NO_VALUE);
    }

    /** A text format of a container (e.g. one DASH representation). */
    public static Format createTextContainerFormat(@Nullable String id, @Nullable String label,
            @Nullable String containerMimeType, @Nullable String sampleMimeType, @Nullable String codecs,
            int bitrate, int selectionFlags, int roleFlags, @Nullable String language, int accessibilityChannel) {
        return new Format(id, label, selectionFlags, roleFlags, bitrate, codecs, null, containerMimeType,
                sampleMimeType, NO_VALUE, null, null, OFFSET_SAMPLE_RELATIVE, NO_VALUE, NO_VALUE, NO_VALUE,
                NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, null, NO_VALUE, NO_VALUE, language, accessibilityChannel);
    }

    /** A copy of this format with the given metadata. */
    public Format copyWithMetadata(@Nullable Metadata metadata) {
        return new Format(id, label, selectionFlags, roleFlags, bitrate, codecs, metadata, containerMimeType,
                sampleMimeType, maxInputSize, initializationData, drmInitData, subsampleOffsetUs, width, height,
                frameRate, maxPlayoutRate, rotationDegrees, pixelWidthHeightRatio, pictureWidthHeightRatio,
                colorInfo, channelCount, sampleRate, language, accessibilityChannel);
    }

    /** A copy of this format with the given DRM data. */
    public Format copyWithDrmInitData(@Nullable DrmInitData drmInitData) {
        return new Format(id, label, selectionFlags, roleFlags, bitrate, codecs, metadata, containerMimeType,
                sampleMimeType, maxInputSize, initializationData, drmInitData, subsampleOffsetUs, width, height,
                frameRate, maxPlayoutRate, rotationDegrees, pixelWidthHeightRatio, pictureWidthHeightRatio,
                colorInfo, channelCount, sampleRate, language, accessibilityChannel);
    }

    /** A copy of this format with the given label. */
    public Format copyWithLabel(@Nullable String label) {
        return new Format(id, label, selectionFlags, roleFlags, bitrate, codecs, metadata, containerMimeType,
                sampleMimeType, maxInputSize, initializationData, drmInitData, subsampleOffsetUs, width, height,
                frameRate, maxPlayoutRate, rotationDegrees, pixelWidthHeightRatio, pictureWidthHeightRatio,
                colorInfo, channelCount, sampleRate, language, accessibilityChannel);
    }

    /** Width times height, or {@link #NO_VALUE} when either is unknown. */
    public int getPixelCount() {
        return width == NO_VALUE || height == NO_VALUE ? NO_VALUE : width * height;
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + label + ", " + containerMimeType + ", " + sampleMimeType + ", " + codecs
                + ", " + bitrate + ", " + language + ", [" + width + ", " + height + ", " + frameRate + "]"
                + ", [" + channelCount + ", " + sampleRate + "])";
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Format other = (Format) obj;
        if (bitrate != other.bitrate || maxInputSize != other.maxInputSize || selectionFlags != other.selectionFlags
                || roleFlags != other.roleFlags || width != other.width || height != other.height
                || Float.compare(frameRate, other.frameRate) != 0
                || Float.compare(maxPlayoutRate, other.maxPlayoutRate) != 0
                || rotationDegrees != other.rotationDegrees
                || Float.compare(pixelWidthHeightRatio, other.pixelWidthHeightRatio) != 0
                || Float.compare(pictureWidthHeightRatio, other.pictureWidthHeightRatio) != 0
                || channelCount != other.channelCount || sampleRate != other.sampleRate
                || subsampleOffsetUs != other.subsampleOffsetUs
                || accessibilityChannel != other.accessibilityChannel) {
            return false;
        }
        if (!Util.areEqual(id, other.id) || !Util.areEqual(label, other.label)
                || !Util.areEqual(codecs, other.codecs) || !Util.areEqual(containerMimeType, other.containerMimeType)
                || !Util.areEqual(sampleMimeType, other.sampleMimeType) || !Util.areEqual(language, other.language)
                || !Util.areEqual(metadata, other.metadata) || !Util.areEqual(drmInitData, other.drmInitData)
                || !Util.areEqual(colorInfo, other.colorInfo)) {
            return false;
        }
        if (initializationData.size() != other.initializationData.size()) {
            return false;
        }
        for (int i = 0; i < initializationData.size(); i++) {
            if (!java.util.Arrays.equals(initializationData.get(i), other.initializationData.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash uses only the id, the MIME types, the codecs, the bitrate, the dimensions, the
        // channel count, the sample rate and the language, and it is worked out again on every
        // call. ExoPlayer's Format caches its hash and mixes in more fields. Every field hashed
        // here is also compared in equals, so formats that are equal still get the same hash.
        int result = 17;
        result = 31 * result + (id == null ? 0 : id.hashCode());
        result = 31 * result + (containerMimeType == null ? 0 : containerMimeType.hashCode());
        result = 31 * result + (sampleMimeType == null ? 0 : sampleMimeType.hashCode());
        result = 31 * result + (codecs == null ? 0 : codecs.hashCode());
        result = 31 * result + bitrate;
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + channelCount;
        result = 31 * result + sampleRate;
        result = 31 * result + (language == null ? 0 : language.hashCode());
        return result;
    }
}
