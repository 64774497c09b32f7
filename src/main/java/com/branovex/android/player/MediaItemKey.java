/*
 * Identifies a media track by label, language and forced flag. equals and hashCode are
 * value-based, so keys can be compared and used in hashed collections, and Parcel support lets
 * keys be passed through Android parcels.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.util.Util;

/**
 * Simple class to uniquely identify an item. The {@link #forced} parameter is used
 * to force selection of tracks.
 */
public final class MediaItemKey implements Parcelable {

    public static final Creator<MediaItemKey> CREATOR = new MediaItemKeyCreator();

    /**
     * Reads fields in the same order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    protected MediaItemKey(Parcel in) {
        label = in.readString();
        language = in.readString();
        forced = in.readByte() != 0;
    }
    public final String label;
    public final String language;
    public final boolean forced;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaItemKey that = (MediaItemKey) o;

        // Util.areEqual treats two null labels, or two null languages, as equal.
        return Util.areEqual(label, that.label)
                && Util.areEqual(language, that.language)
                && forced == that.forced;
    }

    @Override
    public int hashCode() {
        // Null fields add 0, so a key with a null label and language hashes from the forced flag
        // alone, while equal keys always get equal hashes.
        int result = 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + Boolean.valueOf(forced).hashCode();
        return result;
    }

    @Override
    public String toString() {
        return label + ", " + language + ", force=" + forced;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(language);
        // The flag travels as byte 1 or 0; the constructor treats any nonzero byte as true.
        dest.writeByte((byte) (forced ? 1 : 0));
    }
}
