/*
 * Builds a time-ordered thumbnail index for DASH thumbnail tracks. For each track it derives a
 * per-thumbnail duration, counts the tiles needed to cover the period, and adds one entry per grid
 * cell of each segment image. Each entry's crop indices and grid size let ThumbnailCache.cropFrame
 * cut that cell out. loadIndex overrides the ThumbnailLoader hook and fills the inherited index
 * from the player's timing.
 */
package com.branovex.thumbnail;

import android.graphics.Point;
import android.net.Uri;

import com.branovex.android.player.PlayerController;
import com.branovex.android.player.track.ThumbnailTrack;
import com.branovex.utils.Logger;
import com.branovex.utils.TimeUtils;

import java.util.List;

/**
 * Thumbnail provider using to support DASH thumbnails
 *
 */
class DashThumbnailProvider extends ThumbnailLoader {
    private final List<ThumbnailTrack> infos;

    DashThumbnailProvider(ThumbnailSource source, PlayerController controller, List<ThumbnailTrack> thumbnailInfo) {
        super(source, controller, null);

        infos = thumbnailInfo;
    }

    /**
     * Computes floor(period duration / tile duration) + 1. Example: period 60000 ms, 2 rows, 5 per
     * tile and interval 1000 give a tile duration of 10000 and 7 tiles; the + 1 covers a final
     * partial tile, and an exact multiple also gets one extra.
     */
    private int countTiles(ThumbnailTrack info, long frameInterval) {
        long periodDurationMs = info.getPeriodDurationMs();
        long tileDuration = (info.getTileRows() * info.getThumbnailsPerTile() * frameInterval);
        double startIndex = periodDurationMs;
        startIndex /= tileDuration;
        return (int) Math.floor(startIndex) + 1;
    }

    @Override
    protected void loadIndex() throws Exception {
        index.clear();
        final long duration = player.getContentDurationUs();
        if(duration > 0) {
            for (ThumbnailTrack info : infos) {
                // Spreads the track duration, times 1000, evenly over one tile's cells; with
                // duration 10000, 5 per tile and 2 rows, each cell gets 1,000,000.
                long frameDuration = info.getDuration() * 1000 / (info.getThumbnailsPerTile() * info.getTileRows());
                int start = countTiles(info, frameDuration);
                // Gap between period position and playback position in ms; divided by
                // frameDuration, it offsets the segment numbers requested below.
                long startOffset = TimeUtils.usToMs(player.getPeriodPositionUs() - player.getPositionUs());
                int frameCount = 0;
                // Loops i over tiles, j over thumbnails per tile and k over rows, so every segment
                // gets rows × perTile entries; frameCount keeps entry times increasing across
                // segments and restarts for each track.
                for (int i = 1; i <= start; i++) {
                    for (int j = 0; j < info.getThumbnailsPerTile(); j++) {
                        for (int k = 0; k < info.getTileRows(); k++) {
                            long playbackStartOffset = info.getBitrate() * 1000;
                            Uri file = info.getSegmentUri((int) (startOffset / frameDuration) + i);
                            ThumbnailEntry entry = new ThumbnailEntry();
                            entry.uri = file;
                            // Entry time is the fixed offset getBitrate() * 1000 plus
                            // frameDuration * 1000 for each earlier entry of this track.
                            entry.time = playbackStartOffset + frameDuration * 1000 * frameCount++;
                            entry.cropLeft = k;
                            entry.cropTop = j;
                            entry.cropRight = info.getTileRows();
                            entry.cropBottom = info.getThumbnailsPerTile();
                            // k becomes the horizontal cell and j the vertical one, so size is
                            // (rows, perTile) and cropFrame divides the image width by the row
                            // count.
                            entry.size = new Point(info.getTileRows(), info.getThumbnailsPerTile());
                            index.add(entry);
                        }
                    }
                }
            }
        } else {
            Logger.warn("DASHThumbnailProvider", "Unable to build thumbnail index for playback duration "+duration);
        }
    }
}
