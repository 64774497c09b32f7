// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.chunk.MediaChunk;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Base of track selections: the tracks sorted by decreasing bitrate. */
public abstract class BaseTrackSelection implements TrackSelection {

    /** The group the tracks are of. */
    protected final TrackGroup group;
    /** The number of tracks. */
    protected final int length;
    /** Indexes in the group, by decreasing bitrate. */
    protected final int[] tracks;

    private final Format[] formats;
    private int hashCode;

    public BaseTrackSelection(TrackGroup group, int... tracks) {
        if (tracks.length == 0) {
            throw new IllegalStateException("No tracks");
        }
        this.group = group;
        this.length = tracks.length;
        formats = new Format[length];
        for (int i = 0; i < tracks.length; i++) {
            formats[i] = group.getFormat(tracks[i]);
        }
        Arrays.sort(formats, new Comparator<Format>() {
            @Override
            public int compare(Format a, Format b) {
                return b.bitrate - a.bitrate;
            }
        });
        this.tracks = new int[length];
        for (int i = 0; i < length; i++) {
            this.tracks[i] = group.indexOf(formats[i]);
        }
    }

    @Override
    public void enable() {
    }

    @Override
    public void disable() {
    }

    @Override
    public final TrackGroup getTrackGroup() {
        return group;
    }

    @Override
    public final int length() {
        return tracks.length;
    }

    @Override
    public final Format getFormat(int index) {
        return formats[index];
    }

    @Override
    public final int getIndexInTrackGroup(int index) {
        return tracks[index];
    }

    @Override
    public final int indexOf(Format format) {
        for (int i = 0; i < length; i++) {
            if (formats[i] == format) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    @Override
    public final int indexOf(int indexInTrackGroup) {
        for (int i = 0; i < length; i++) {
            if (tracks[i] == indexInTrackGroup) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    @Override
    public final Format getSelectedFormat() {
        return formats[getSelectedIndex()];
    }

    @Override
    public final int getSelectedIndexInTrackGroup() {
        return tracks[getSelectedIndex()];
    }

    @Override
    public void onPlaybackSpeed(float speed) {
    }

    @Override
    public void onDiscontinuity() {
    }

    @Override
    public int evaluateQueueSize(long playbackPositionUs, List<? extends MediaChunk> queue) {
        return queue.size();
    }

    /** Whether the track at the index is blacklisted at the time; nothing here blacklists a track. */
    protected final boolean isBlacklisted(int index, long nowMs) {
        // Unlike ExoPlayer, where blacklist() marks a track for a duration and this returns true
        // until that time has passed, the stub has no way to mark one.
        return false;
    }

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            hashCode = 31 * System.identityHashCode(group) + Arrays.hashCode(tracks);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        BaseTrackSelection other = (BaseTrackSelection) obj;
        return group == other.group && Arrays.equals(tracks, other.tracks);
    }
}
