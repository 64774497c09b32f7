/*
 * Immutable description of an extra subtitle or thumbnail track (URL, MIME type, timing, label,
 * language, id) that can travel inside an Android Parcel. Instances come from the public
 * constructor, from the nested builders, or from TrackDescriptorCreator through the Parcel
 * constructor. The public constructor rejects a null type or URL. writeToParcel and the Parcel
 * constructor must keep the same field order, and equality and hashing use every field.
 */
package com.branovex.android.player.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.util.Util;

/**
 * Defines additional subtitle or thumbnail track to be used by the player.
 * Track descriptor are immutable once created.
 * See embedded builders for types.
 */
public class TrackDescriptor implements Parcelable {
    public static final Creator<TrackDescriptor> CREATOR =
            new TrackDescriptorCreator();

    public enum TrackType {
        SUBTITLE,
        THUMBNAIL
    }

    public final TrackType type;
    public final String url;
    public final String mimeType;

    public final long startUs;
    public final long endUs;
    public final long durationUs;

    public final String label;
    public final String language;

    public final String id;

    protected TrackDescriptor(Parcel in) {
        // Reads in exactly the order writeToParcel writes: type, url, mimeType, the three times,
        // label, language, id. Changing one side without the other misreads every later field.
        type = (TrackType) in.readSerializable();
        url = in.readString();
        mimeType = in.readString();

        startUs =  in.readLong();
        endUs = in.readLong();
        durationUs = in.readLong();

        label = in.readString();
        language = in.readString();
        id = in.readString();
    }

    public TrackDescriptor(TrackType type, String url, String mimeType, long startUs, long endUs, long durationUs, String label, String language, String id) {
        if (type == null) {
            throw new IllegalArgumentException("Track type can't be null");
        }
        if (url == null) {
            throw new IllegalArgumentException("Url can't be null");
        }
        this.type = type;
        this.url = url;
        this.mimeType = mimeType;
        this.startUs =  startUs;
        this.endUs = endUs;
        this.durationUs = durationUs;
        this.label = label;
        this.language = language;
        this.id = id;
    }

    @Override
    public int describeContents() {
        // Nothing written here needs special marshalling, so the flags are 0.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || TrackDescriptor.class != o.getClass()) return false;

        TrackDescriptor that = (TrackDescriptor) o;

        if (type != that.type) return false;
        if (!Util.areEqual(url, that.url)) return false;
        if (!Util.areEqual(mimeType, that.mimeType)) return false;
        if (startUs != that.startUs) return false;
        if (endUs != that.endUs) return false;
        if (durationUs != that.durationUs) return false;
        if (!Util.areEqual(label, that.label)) return false;
        if (!Util.areEqual(language, that.language)) return false;
        if (!Util.areEqual(id, that.id)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + Integer.valueOf(type.ordinal()).hashCode();
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + Long.valueOf(startUs).hashCode();
        result = 31 * result + Long.valueOf(endUs).hashCode();
        result = 31 * result + Long.valueOf(durationUs).hashCode();
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum is written as a Serializable, and the Parcel constructor casts it back.
        dest.writeSerializable(type);
        dest.writeString(url);
        dest.writeString(mimeType);

        dest.writeLong(startUs);
        dest.writeLong(endUs);
        dest.writeLong(durationUs);
        dest.writeString(label);
        dest.writeString(language);
        dest.writeString(id);
    }

    /**
     * Builder for a subtitle track.
     */
    public static final class SubtitleBuilder extends Builder<SubtitleBuilder> {
        private String label;
        private String language;
        private String id;

        @Override
        protected TrackDescriptor buildInternal() {
            // Subtitle tracks carry no timing, so all three times are -1; label, language and id
            // come from this builder.
            return new TrackDescriptor(TrackType.SUBTITLE, url, mimeType, -1, -1, -1, label, language, id);
        }

        public SubtitleBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public SubtitleBuilder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public SubtitleBuilder setLabel(String label) {
            this.label = label;
            return this;
        }
    }

    /**
     * Base builder. {@link #setUrl(String)} returns null for builders other than the embedded ones.
     * @param <T> Class of the extended Builder
     */
    public static abstract class Builder<T extends Builder> {
        protected String url;
        protected String mimeType;

        /**
         * A private constructor means only classes nested in TrackDescriptor, such as these two
         * builders, can extend Builder.
         */
        private Builder() {
        }

        public T setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return (T) this;
        }

        protected abstract TrackDescriptor buildInternal();

        public T setUrl(String url) {
            // The URL is stored even on the path that returns null.
            this.url = url;
            if (this instanceof SubtitleBuilder || this instanceof ThumbnailBuilder) {
                return (T) this;
            }

            return null;
        }

        public TrackDescriptor build() {
            // If setUrl was never called, the URL is null and the TrackDescriptor constructor
            // throws IllegalArgumentException.
            return buildInternal();
        }
    }

    /**
     * Builder for a thumbnail track.
     */
    public final static class ThumbnailBuilder extends Builder<ThumbnailBuilder> {
        /**
         * Times never set stay at 0, unlike subtitle tracks, which use -1.
         */
        private long startUs;
        private long endUs;
        private long durationUs;

        public ThumbnailBuilder setEndUs(long endUs) {
            this.endUs = endUs;
            return this;
        }

        @Override
        protected TrackDescriptor buildInternal() {
            // Thumbnail tracks carry no label, language or id.
            return new TrackDescriptor(TrackType.THUMBNAIL, url, mimeType, startUs, endUs, durationUs, null, null, null);
        }

        public ThumbnailBuilder setStartUs(long startUs) {
            this.startUs = startUs;
            return this;
        }

        public ThumbnailBuilder setDurationUs(long durationUs) {
            this.durationUs = durationUs;
            return this;
        }
    }
}
