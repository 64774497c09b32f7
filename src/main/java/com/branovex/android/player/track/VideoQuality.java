/*
 * Models one video rendition as plain values: bitrate, size, aspect ratios, frame and playout
 * rates, codecs, mime type, label, id, three indices and a DRM scheme. It builds from and converts
 * back to ExoPlayer Format objects. matchesFormat tells whether a format describes the same
 * rendition, and compareTo orders qualities by bitrate. Instances cross component boundaries as
 * Parcelables through VideoQualityCreator. Equality leaves out the label and the three indices.
 */
package com.branovex.android.player.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Util;
import com.branovex.android.drm.DrmScheme;

public class VideoQuality implements Comparable<VideoQuality>, Parcelable {
    public static final Parcelable.Creator<VideoQuality> CREATOR = new VideoQualityCreator();
    /**
     * Numeric fields default to -1 and both ratios to 1 until a format or a setter supplies them.
     */
    private int bitrate = -1;
    private int width = -1;
    private int height = -1;
    private float pixelRatio = 1;
    private float pictureRatio = 1;
    private float frameRate = -1;
    private float maxPlayoutRate = -1;
    private String codecs;
    private String mimeType;
    private String label;
    private int qualityIndex = -1;
    private int formatIndex = -1;
    private int groupIndex = -1;
    private String id;
    private DrmScheme drmScheme;

    /**
     * The Format constructor starts here; called on its own, this constructor leaves every field
     * except bitrate at its default.
     */
    public VideoQuality(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * The read order must match writeToParcel exactly. drmScheme travels as its enum constant
     * name, or as a null string when absent.
     */
    protected VideoQuality(Parcel in) {
        this.bitrate = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        this.pixelRatio = in.readFloat();
        this.pictureRatio = in.readFloat();
        this.frameRate = in.readFloat();
        this.maxPlayoutRate = in.readFloat();
        this.codecs = in.readString();
        this.mimeType = in.readString();
        this.label = in.readString();
        this.qualityIndex = in.readInt();
        this.formatIndex = in.readInt();
        this.groupIndex = in.readInt();
        this.id = in.readString();
        String str = in.readString();
        // Enum valueOf throws IllegalArgumentException if the parcelled name matches no DrmScheme
        // constant.
        drmScheme = str != null ? DrmScheme.valueOf(str) : null;
    }

    /**
     * Copies label, id, dimensions, codecs, rates, mime type and ratios. Quality index, format index,
     * group index and DRM scheme keep their defaults.
     */
    public VideoQuality(Format format) {
        this(format.bitrate);
        this.label = format.label;
        this.setId(format.id);
        this.setWidth(format.width);
        this.setHeight(format.height);
        this.setCodecs(format.codecs);
        this.setFrameRate(format.frameRate);
        this.setMaxPlayoutRate(format.maxPlayoutRate);
        this.setMimeType(format.sampleMimeType);
        this.setPixelRatio(format.pixelWidthHeightRatio);
        this.setPictureRatio(format.pictureWidthHeightRatio);
    }

    public int getBitrate() {
        return bitrate;
    }

    public int compareTo(VideoQuality another) {
        // Subtracts this bitrate from the other's, so higher bitrates sort first. With this at 500
        // and another at 800 the result is 300, which places this quality after the 800 one.
        return another.bitrate - bitrate;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDrmScheme(DrmScheme drmScheme) {
        this.drmScheme = drmScheme;
    }

    public void setCodecs(String codecs) {
        this.codecs = codecs;
    }

    /**
     * Compares every numeric field by exact value and codecs with null-aware equality, but leaves
     * out label, id, the indices and the DRM scheme. The mime type part passes either when the
     * sample mime types are equal or whenever the format's container is HLS
     * ("application/x-mpegURL"). In the HLS case the sample mime type is ignored.
     */
    public boolean matchesFormat(Format format) {
        return bitrate == format.bitrate &&
                width == format.width &&
                height == format.height &&
                pixelRatio == format.pixelWidthHeightRatio &&
                pictureRatio == format.pictureWidthHeightRatio &&
                frameRate == format.frameRate &&
                maxPlayoutRate == format.maxPlayoutRate &&
                Util.areEqual(codecs, format.codecs) &&
                (
                        Util.areEqual(mimeType, format.sampleMimeType) || "application/x-mpegURL".equals(format.containerMimeType));
    }

    public String getCodecs() {
        return codecs;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMaxPlayoutRate(float maxPlayoutRate) {
        this.maxPlayoutRate = maxPlayoutRate;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setPictureRatio(float pictureRatio) {
        this.pictureRatio = pictureRatio;
    }

    public void setFormatIndex(int formatIndex) {
        this.formatIndex = formatIndex;
    }

    /**
     * Quality index, format index, group index and DRM scheme are not carried into the created
     * format.
     */
    public Format toFormat() {
        // Passes null for the Format arguments this class has no field for, and 0 for the two
        // trailing int arguments. A new Format is built on every call.
        return Format.createVideoContainerFormat(
                id,
                label,
                null,
                mimeType,
                codecs,
                null,
                bitrate,
                width,
                height,
                pixelRatio,
                pictureRatio,
                frameRate,
                maxPlayoutRate,
                null,
                0,
                0);
    }

    public void setPixelRatio(float pixelRatio) {
        this.pixelRatio = pixelRatio;
    }

    public void setQualityIndex(int qualityIndex) {
        this.qualityIndex = qualityIndex;
    }

    public int describeContents() {
        return 0;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Label, quality index, format index and group index are left out of equality, and hashCode uses
     * the same fields as equals.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means a subclass instance never equals a plain VideoQuality.
        if (o == null || VideoQuality.class != o.getClass()) return false;

        final VideoQuality that = (VideoQuality) o;

        if (this.bitrate != that.bitrate) return false;
        if (this.width != that.width) return false;
        if (this.height != that.height) return false;
        // Ratios and rates are compared as exact float values, with no tolerance.
        if (this.pixelRatio != that.pixelRatio) return false;
        if (this.pictureRatio != that.pictureRatio) return false;
        if (this.frameRate != that.frameRate) return false;
        if (this.maxPlayoutRate != that.maxPlayoutRate) return false;
        if (!Util.areEqual(this.codecs, that.codecs)) return false;
        if (!Util.areEqual(this.mimeType, that.mimeType)) return false;
        if (!Util.areEqual(this.id, that.id)) return false;
        return Util.areEqual(this.drmScheme, that.drmScheme);
    }

    public int getHeight() {
        return height;
    }

    /**
     * Falls back to width and height when the label is null or empty, as in "1920 x 1080". An
     * unset size gives "-1 x -1".
     */
    public String getLabel() {
        if (label != null && !label.isEmpty()) {
            return label;
        }
        return width + " x " + height;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int hashCode() {
        int result = 1;
        result = 31 * result + (Integer.valueOf(bitrate)).hashCode();
        result = 31 * result + (Integer.valueOf(width)).hashCode();
        result = 31 * result + (Integer.valueOf(height)).hashCode();
        result = 31 * result + (Float.valueOf(pixelRatio)).hashCode();
        result = 31 * result + (Float.valueOf(pictureRatio)).hashCode();
        result = 31 * result + (Float.valueOf(frameRate)).hashCode();
        result = 31 * result + (Float.valueOf(maxPlayoutRate)).hashCode();
        result = 31 * result + (codecs != null ? codecs.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (drmScheme != null ? drmScheme.hashCode() : 0);
        return result;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public int getFormatIndex() {
        return formatIndex;
    }

    public int getQualityIndex() {
        return qualityIndex;
    }

    public int getWidth() {
        return width;
    }

    public String toString() {
        return "VideoTrackQuality {" +
                "bitrate = " + bitrate +
                ", width = " + width +
                ", height = " + height +
                ", pixel ratio = " + pixelRatio +
                ", picture ratio = " + pictureRatio +
                ", frameRate = " + frameRate +
                ", frameRate = " + maxPlayoutRate +
                ", codecs = " + codecs +
                ", mimeType = " + mimeType +
                ", id = " + id +
                '}';
    }

    /**
     * The parcel carries all fifteen fields, including the label and indices that equals ignores,
     * so a round trip keeps every value.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bitrate);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeFloat(this.pixelRatio);
        dest.writeFloat(this.pictureRatio);
        dest.writeFloat(this.frameRate);
        dest.writeFloat(this.maxPlayoutRate);
        dest.writeString(this.codecs);
        dest.writeString(this.mimeType);
        dest.writeString(this.label);
        dest.writeInt(this.qualityIndex);
        dest.writeInt(this.formatIndex);
        dest.writeInt(this.groupIndex);
        dest.writeString(this.id);
        dest.writeString(this.drmScheme != null ? this.drmScheme.name() : null);
    }
}
