/*
 * Charts the bitrate of each format reported with chunk data, divided by one million, in step mode
 * that keeps the last and expired values, so the line holds its level until the next change.
 * Format-only chunk callbacks are ignored.
 */
package com.branovex.player.util.stats;

import com.branovex.android.player.MediaChunkListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.track.VideoQuality;
import com.google.android.exoplayer2.Format;

public class PlayingQualityStat extends AbstractStat {
    public PlayingQualityStat(int color, c.d.a.a.c.j_2.a_2 style) {
        super(color, style);
        this.model.b(false);
    }

    @Override
    protected String getTitle() {
        return "Playing quality";
    }

    @SuppressWarnings("FieldCanBeLocal")
    private MediaChunkListener listener;

    @Override
    protected void attach(PlayerController player) {
        // A new listener per attach; detach removes that same instance.
        listener =  new QualityListener();
        player.addListener(listener);
    }

    @Override
    protected void detach(PlayerController player) {
        player.removeListener(listener);
        listener =  null;
    }

    @Override
    protected boolean keepsLastSample() {
        return true;
    }

    @Override
    protected boolean keepsExpiredSample() {
        return true;
    }

    @Override
    protected boolean addsStepSample() {
        return true;
    }

    private final class QualityListener implements MediaChunkListener {
        @Override
        public void onFormatChunk(Format format, int trackSelectionReason, long mediaTimeMs) {
            // do nothing
        }

        @Override
        public void onFormatChunkWithData(Format format, int trackSelectionReason, long mediaTimeMs, VideoQuality videoQuality) {
            int bitrate = format.bitrate;
            // Negative bitrates, such as an unset value, are skipped; 2,500,000 becomes 2.5.
            if(bitrate >= 0){
                PlayingQualityStat.this.addSample(bitrate / 1000000f);
            }
        }
    }
}
