/*
 * Pairs two DrmInitData values in final fields without any checks, so either may be null.
 */
package com.branovex.android.drm;

import com.google.android.exoplayer2.drm.DrmInitData;

public class DrmInitDataPair {

    public final DrmInitData firstInitData;

    public final DrmInitData secondInitData;

    public DrmInitDataPair(DrmInitData firstInitData, DrmInitData secondInitData) {
        this.firstInitData = firstInitData;
        this.secondInitData = secondInitData;
    }
}
