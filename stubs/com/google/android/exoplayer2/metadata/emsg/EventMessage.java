// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.metadata.emsg;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.util.Util;

import java.util.Arrays;

/** An event message (ISO/IEC 23009-1 "emsg" box). */
public final class EventMessage implements Metadata.Entry {

    /** The scheme of the event. */
    public final String schemeIdUri;
    /** The value within the scheme. */
    public final String value;
    /** Duration in milliseconds, or C.TIME_UNSET. */
    public final long durationMs;
    /** Instance id of the event. */
    public final long id;
    /** The message body. */
    public final byte[] messageData;

    /**
     * Unlike ExoPlayer's EventMessage, this stub is not Parcelable.
     */
    public EventMessage(String schemeIdUri, String value, long durationMs, long id, byte[] messageData) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.durationMs = durationMs;
        this.id = id;
        this.messageData = messageData;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        EventMessage other = (EventMessage) obj;
        return durationMs == other.durationMs && id == other.id && Util.areEqual(schemeIdUri, other.schemeIdUri)
                && Util.areEqual(value, other.value) && Arrays.equals(messageData, other.messageData);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + (schemeIdUri != null ? schemeIdUri.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (int) (durationMs ^ (durationMs >>> 32));
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + Arrays.hashCode(messageData);
        return result;
    }

    @Override
    public String toString() {
        return "EMSG: scheme=" + schemeIdUri + ", id=" + id + ", value=" + value;
    }
}
