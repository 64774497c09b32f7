// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.audio;

import android.annotation.TargetApi;

import androidx.annotation.Nullable;

/** Attributes of played audio: content type, flags and usage. */
public final class AudioAttributes {

    /** Movie content, no flags, media usage. */
    public static final AudioAttributes DEFAULT = new Builder().build();

    /** Builds {@link AudioAttributes}. */
    public static final class Builder {
        private int contentType = android.media.AudioAttributes.CONTENT_TYPE_UNKNOWN;
        private int flags = 0;
        private int usage = android.media.AudioAttributes.USAGE_MEDIA;

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public Builder setUsage(int usage) {
            this.usage = usage;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(contentType, flags, usage);
        }
    }

    public final int contentType;
    public final int flags;
    public final int usage;

    private AudioAttributes(int contentType, int flags, int usage) {
        this.contentType = contentType;
        this.flags = flags;
        this.usage = usage;
    }

    /** The same attributes as framework attributes. */
    @TargetApi(21)
    public android.media.AudioAttributes getAudioAttributesV21() {
        // Each call builds a new framework object, unlike ExoPlayer, which builds it once and
        // returns that same instance afterwards.
        return new android.media.AudioAttributes.Builder()
                .setContentType(contentType)
                .setFlags(flags)
                .setUsage(usage)
                .build();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AudioAttributes other = (AudioAttributes) obj;
        return contentType == other.contentType && flags == other.flags && usage == other.usage;
    }

    @Override
    public int hashCode() {
        return ((17 * 31 + contentType) * 31 + flags) * 31 + usage;
    }
}
