/*
 * Registers itself as the player's media event listener while attached and, for every media event
 * regardless of its type, records the event's quality bitrate divided by one million. Step mode
 * with kept last and expired values makes the line hold each level until the next event.
 */
package com.branovex.player.util.stats;

import com.branovex.android.player.MediaEventListener;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.track.VideoQuality;

public class SelectedQualityStat extends AbstractStat implements MediaEventListener {
    public SelectedQualityStat(int color, c.d.a.a.c.j_2.a_2 style) {
        super(color, style);
        this.model.b(false);
    }

    @Override
    protected String getTitle() {
        return "Selected quality";
    }

    @Override
    protected void attach(PlayerController player) {
        player.addListener(SelectedQualityStat.this);
    }

    @Override
    protected void detach(PlayerController player) {
        player.removeListener(this);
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

    @Override
    public void onMediaEvent(VideoQuality videoQuality, int eventType, String filePath, long loadTime, long fileSize) {
        // Every event type adds a sample, e.g. bitrate 4,000,000 gives 4.0.
        SelectedQualityStat.this.addSample(videoQuality.getBitrate() / 1000000f);
    }
}
