package com.branovex.ima;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.branovex.android.PlayerSDK;
import com.branovex.android.analytics.TrackInfo;
import com.branovex.utils.TimeUtils;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;

/**
 * <code>AdHelper</code> provides various convenience methods to translate IMA data
 * structures into the associated PlayerSDK types.
 */
final class AdHelper {
    // 0 for an ad at the start, 2 for an ad at the end (time offset -1) and 1 otherwise
    private static int getAdPosition(Ad ad) {
        // A null ad or missing pod info counts as a mid-roll (1).
        int adPos = 1;
        if (ad != null) {
            AdPodInfo info = ad.getAdPodInfo();
            if (info != null) {
                if (info.getTimeOffset() == 0) {
                    adPos = 0;
                } else if (info.getTimeOffset() == -1) {
                    adPos = 2;
                }
            }
        }
        return adPos;
    }

    static FrameLayout createLayout() {
        final FrameLayout frameLayout = new FrameLayout(PlayerSDK.getContext());
        // The container fills its parent so the IMA ad UI covers the whole player area.
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return frameLayout;
    }

    // Creates a TrackInfo from IMA ad
    static TrackInfo createAdInfo(Ad ad, int groupSize, long contentDurationUs) {
        // A null ad yields null, and callers skip the ad-started event in that case.
        if (ad == null) {
            return null;
        }
        TrackInfo trackInfo = new TrackInfo();
        // The group index carries the position: 0 pre-roll, 1 mid-roll, 2 post-roll.
        trackInfo.groupIndex = AdHelper.getAdPosition(ad);
        trackInfo.startTimeUs = TimeUtils.secondsToMicros(ad.getDuration());
        trackInfo.durationUs = contentDurationUs;
        trackInfo.id = ad.getAdId();
        trackInfo.label = ad.getTitle();
        trackInfo.width = groupSize;
        trackInfo.height = 1;
        return trackInfo;
    }
}
