/*
 * Video group whose qualities stay sorted by their natural order, with each quality's index
 * renumbered to its sorted position after every add.
 */
package com.branovex.android.player.track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class VideoTrackGroup extends VideoTrack {

    public void addVideoTrack( VideoQuality quality ) {
        qualities.add(quality);

        Collections.sort(qualities);

        // Renumber all items after sorting
        for (int i = 0; i<qualities.size(); i++) {
            qualities.get(i).setQualityIndex(i);
        }
    }

    @Override
    public List<VideoQuality> getQualities() {
        // Returns an unmodifiable copy, so later adds and re-sorting do not change a list already
        // handed out.
        return Collections.unmodifiableList(new ArrayList<>(qualities));
    }
}
