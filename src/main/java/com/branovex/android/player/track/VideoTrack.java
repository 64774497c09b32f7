/*
 * Extends the index-based track identity with a bitrate, codecs, a mime type and a list of
 * VideoQuality entries, and all of these feed equals and hashCode. The quality list is exposed
 * read-only, and subclasses fill it through the protected field.
 */
package com.branovex.android.player.track;

import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VideoTrack extends BaseTrack {
    protected final List<VideoQuality> qualities = new ArrayList<VideoQuality>();
    private long bitrate;
    private String codecs;
    private String mimeType;

    public VideoTrack() {
        this(-1);
    }

    public VideoTrack(long currentBitrate) {
        this.setBitrate(currentBitrate);
    }

    /**
     * Any negative value, such as -5, is stored as -1, the same value the no-argument constructor
     * passes. All unset or negative bitrates therefore compare equal.
     */
    public void setBitrate(long bitrate) {
        // cap negative bit rates to -1
        if (bitrate < 0) {
            bitrate = -1;
        }
        this.bitrate = bitrate;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public List<VideoQuality> getQualities() {
        return Collections.unmodifiableList(qualities);
    }

    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        // super.equals has already rejected null and any other class, so this cast cannot fail.
        final VideoTrack that = (VideoTrack) o;
        if (this.bitrate != that.bitrate) return false;
        if (!Util.areEqual(this.codecs, that.codecs)) return false;
        if (!Util.areEqual(this.mimeType, that.mimeType)) return false;
        // Arrays.equals compares qualities pairwise in list order using VideoQuality.equals, so
        // the same qualities in a different order make two tracks unequal.
        final VideoQuality[] these = qualities.toArray(new VideoQuality[qualities.size()]);
        final VideoQuality[] those = that.qualities.toArray(new VideoQuality[that.qualities.size()]);
        return Arrays.equals(these, those);
    }

    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (Long.valueOf(bitrate)).hashCode();
        result = 31 * result + (codecs != null ? codecs.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + qualities.hashCode();
        return result;
    }
}
