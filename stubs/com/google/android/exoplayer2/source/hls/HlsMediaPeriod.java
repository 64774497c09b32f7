// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.source.hls;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A period of an HLS stream. Its groups are the variants (one group), then each audio rendition,
 * then each subtitle rendition. The tracks come from the master playlist, so the period is
 * prepared at once.
 */
final class HlsMediaPeriod implements MediaPeriod {

    private final TrackGroupArray trackGroups;
    private final MediaSourceEventListener.EventDispatcher eventDispatcher;
    private boolean released;

    HlsMediaPeriod(@Nullable HlsMasterPlaylist masterPlaylist,
            MediaSourceEventListener.EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
        this.trackGroups = buildTrackGroups(masterPlaylist);
        eventDispatcher.mediaPeriodCreated();
    }

    @Override
    public void prepare(Callback callback, long positionUs) {
        callback.onPrepared(this);
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
        // Nothing is loaded to prepare.
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    @Override
    public long getBufferedPositionUs() {
        // The stand-in engine loads no samples; the period counts as fully buffered.
        return Long.MIN_VALUE;
    }

    @Override
    public long seekToUs(long positionUs) {
        return positionUs;
    }

    void release() {
        if (!released) {
            released = true;
            eventDispatcher.mediaPeriodReleased();
        }
    }

    private static TrackGroupArray buildTrackGroups(@Nullable HlsMasterPlaylist masterPlaylist) {
        if (masterPlaylist == null) {
            return TrackGroupArray.EMPTY;
        }
        List<TrackGroup> groups = new ArrayList<>();
        if (masterPlaylist.variants.isEmpty()) {
            groups.add(new TrackGroup(Format.createContainerFormat("0", null, MimeTypes.APPLICATION_M3U8, null, null,
                    Format.NO_VALUE, 0, 0, null)));
        } else {
            Format[] formats = new Format[masterPlaylist.variants.size()];
            for (int i = 0; i < formats.length; i++) {
                formats[i] = masterPlaylist.variants.get(i).format;
            }
            groups.add(new TrackGroup("main", new int[0], C.INDEX_UNSET, formats));
        }
        for (HlsMasterPlaylist.Rendition rendition : masterPlaylist.audios) {
            groups.add(new TrackGroup(rendition.groupId, new int[0], C.INDEX_UNSET,
                    rendition.format));
        }
        for (HlsMasterPlaylist.Rendition rendition : masterPlaylist.subtitles) {
            groups.add(new TrackGroup(rendition.groupId, new int[0], C.INDEX_UNSET,
                    rendition.format));
        }
        for (HlsMasterPlaylist.Rendition rendition : masterPlaylist.closedCaptions) {
            // Captions travel inside the variants (group 0).
            groups.add(new TrackGroup(rendition.groupId, new int[0], 0, rendition.format));
        }
        return new TrackGroupArray(groups.toArray(new TrackGroup[0]));
    }
}
