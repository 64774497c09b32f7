// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.metadata.id3;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.util.Util;

/** An ID3 text information frame (T***, including the user-defined TXXX). */
public final class TextInformationFrame implements Metadata.Entry {

    /** The frame id, e.g. "TXXX". */
    public final String id;
    /** The description (TXXX only), or null. */
    @Nullable public final String description;
    public final String value;

    /**
     * ExoPlayer's TextInformationFrame extends Id3Frame, which holds the id and is Parcelable;
     * here the class stands alone with its own id field.
     */
    public TextInformationFrame(String id, @Nullable String description, String value) {
        this.id = id;
        this.description = description;
        this.value = value;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TextInformationFrame other = (TextInformationFrame) obj;
        return id.equals(other.id) && Util.areEqual(description, other.description) && Util.areEqual(value, other.value);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + id.hashCode();
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return id + ": description=" + description + ": value=" + value;
    }
}
