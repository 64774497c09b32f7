// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.dash.manifest;

import androidx.annotation.Nullable;

/** A DASH descriptor element (Role, EssentialProperty, Accessibility ...). */
public final class Descriptor {

    public final String schemeIdUri;
    @Nullable
    public final String value;
    @Nullable
    public final String id;

    public Descriptor(String schemeIdUri, @Nullable String value, @Nullable String id) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Descriptor other = (Descriptor) obj;
        return equal(schemeIdUri, other.schemeIdUri) && equal(value, other.value) && equal(id, other.id);
    }

    @Override
    public int hashCode() {
        int result = schemeIdUri != null ? schemeIdUri.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
