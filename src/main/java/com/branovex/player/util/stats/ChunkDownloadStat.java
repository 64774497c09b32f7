/*
 * Keeps a load listener on the player only while attached and plots each matching load as a
 * separate sample that ages out of the window, since none of the step or keep hooks are enabled.
 * Every accepted sample also notifies the host.
 */
package com.branovex.player.util.stats;

import com.branovex.android.player.MediaLoadEventAdapter;
import com.branovex.android.player.PlayerController;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

/**
 * Plots load durations in seconds for one media type. Samples come from onLoadCompleted callbacks.
 */
public class ChunkDownloadStat extends AbstractStat {
    // 1 for video, 2 for audio
    private final int mediaType;


    @SuppressWarnings("FieldCanBeLocal")
    private ChunkListener listener;

    public ChunkDownloadStat(int color, c.d.a.a.c.j_2.a_2 style, int mediaType) {
        super(color, style);
        this.mediaType = mediaType;
    }

    @Override
    protected String getTitle() {
        // Only mediaType 1 gets "(V)"; any other value, including 2, gets "(A)".
        return "Chunk dl. time " + ((this.mediaType == 1) ? "(V)" : "(A)");
    }

    @Override
    protected void attach(PlayerController player) {
        listener = new ChunkListener();
        player.addListener(listener);
    }

    @Override
    protected void detach(PlayerController player) {
        player.removeListener(listener);
        listener = null;
    }

    private class ChunkListener extends MediaLoadEventAdapter {
        @Override
        public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, int trackSelectionReason, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long bytesLoaded, long loadDurationMs, int currentAttempt, int maxAttempts) {
            // A load counts only when its format has a MIME type containing "video" for mediaType
            // 1 or "audio" for mediaType 2, e.g. "video/avc"; any other mediaType never matches.
            if(format != null && format.sampleMimeType != null &&
                    ((mediaType == 1
                        && format.sampleMimeType.contains("video")) ||
                            (mediaType == 2
                                    && format.sampleMimeType.contains("audio")))) {
                // A load of 1250 ms becomes 1.25.
                addSample((float)loadDurationMs / 1000.0f);
                notifyListener();
            }

        }
    }
}
