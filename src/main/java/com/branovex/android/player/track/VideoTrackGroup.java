package com.branovex.android.player.track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class VideoTrackGroup extends VideoTrack {

    public void addVideoTrack( VideoQuality quality ) {
        qualities2.add(quality);

        Collections.sort(qualities2);

        // Renumber all items after sorting
        for (int i = 0; i<qualities2.size(); i++) {
            qualities2.get(i).setQualityIndex(i);
        }
    }

    @Override
    public List<VideoQuality> getQualities() {
        // Returns a snapshot, so later additions don't show up in it.
        return Collections.unmodifiableList(new ArrayList<>(qualities2));
    }
}
