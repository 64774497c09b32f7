// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.metadata;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

/** A list of metadata entries. */
public final class Metadata {

    /** One metadata entry (an ID3 frame, an event message, ...). */
    public interface Entry {
    }

    /**
     * Neither this class nor Entry is Parcelable here, unlike ExoPlayer, where Metadata and
     * Metadata.Entry both are.
     */
    private final Entry[] entries;

    public Metadata(Entry... entries) {
        this.entries = entries;
    }

    public Metadata(List<? extends Entry> entries) {
        this.entries = entries.toArray(new Entry[0]);
    }

    /** The number of entries. */
    public int length() {
        return entries.length;
    }

    public Entry get(int index) {
        return entries[index];
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Arrays.equals(entries, ((Metadata) obj).entries);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(entries);
    }

    @Override
    public String toString() {
        return "entries=" + Arrays.toString(entries);
    }
}
