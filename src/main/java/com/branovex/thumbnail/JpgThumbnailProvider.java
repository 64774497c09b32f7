/*
 * Builds the thumbnail index for sprite-sheet JPEG thumbnails. Each sprite image holds a grid of
 * gridSize.x by gridSize.y frames taken every intervalMs, and sprite files are numbered from 1 by
 * substituting $index$ in the URL template. loadIndex creates one entry per grid cell in row-major
 * order with times that keep increasing across sprites. ThumbnailCache.cropFrame later cuts each
 * cell out using the stored grid size.
 */
package com.branovex.thumbnail;

import android.graphics.Point;
import android.net.Uri;

import com.branovex.android.player.PlayerController;
import com.branovex.utils.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Thumbnail provider using to support JPEG thumbnails
 */
public class JpgThumbnailProvider extends ThumbnailLoader {
    private final String urlTemplate;
    private Point gridSize = new Point(1, 1);
    private long intervalMs = 1000;

    public JpgThumbnailProvider(ThumbnailSource source, PlayerController controller, String urlTemplate, long intervalMs, Point gridSize) {
        super(source, controller, null);
        this.gridSize = gridSize;
        this.intervalMs = intervalMs;
        this.urlTemplate = urlTemplate;

    }

    /**
     * Example: 95 s of content with a 5×2 grid at 1000 ms gives 10000 ms per sprite; 9.5 floors to
     * 9, and one more for the partial sprite makes 10 files.
     */
    private int countSpriteFiles(long contentDurationUs) {
        long durationMs = TimeUnit.MILLISECONDS.convert(contentDurationUs, TimeUnit.MICROSECONDS);
        long spriteDurationMs = (gridSize.x * gridSize.y) * intervalMs;
        double spriteCount = durationMs;
        spriteCount /= spriteDurationMs;
        return (int) Math.floor(spriteCount) + 1;
    }

    @Override
    protected void loadIndex() throws Exception {
        // The index is rebuilt from scratch; with a zero or unknown duration it stays empty and
        // only a warning is logged.
        index.clear();
        final long duration = player.getContentDurationUs();
        if(duration > 0) {
            int spriteCount = countSpriteFiles(duration);
            int frameCount = 0;
            for (int i = 1; i <= spriteCount; i++) {
                for (int j = 0; j < gridSize.y; j++) {
                    // frameCount is never reset, so the first cell of sprite 2 in a 5×2 grid is
                    // frame 10 and starts at 10,000,000 µs with a 1000 ms interval.
                    for (int k = 0; k < gridSize.x; k++, frameCount++) {
                        long entryStartTime = intervalMs * 1000 * frameCount;
                        // Every occurrence of the literal $index$ is replaced; the dollar signs
                        // are escaped because replaceAll takes a regex.
                        Uri file = Uri.parse(urlTemplate.replaceAll("\\$index\\$", Integer.toString(i)));
                        ThumbnailEntry entry = new ThumbnailEntry();
                        entry.uri = file;
                        entry.time = entryStartTime;
                        entry.cropLeft = k;
                        entry.cropTop = j;
                        entry.cropRight = gridSize.x;
                        entry.cropBottom = gridSize.y;
                        // Store the grid size, the file is a sprite
                        entry.size = gridSize;
                        index.add(entry);
                    }
                }
            }
        } else {
            Logger.warn("JpgThumbnailProvider", "Unable to build thumbnail index for playback duration "+duration);
        }
    }
}
