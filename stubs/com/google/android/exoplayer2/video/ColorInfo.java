// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only what this project uses.
package com.google.android.exoplayer2.video;

import androidx.annotation.Nullable;

import java.util.Arrays;

/** Color space, range and transfer of a video, with optional HDR static info. */
public final class ColorInfo {

    /** A MediaFormat.COLOR_STANDARD_ value, or Format.NO_VALUE. */
    public final int colorSpace;
    /** A MediaFormat.COLOR_RANGE_ value, or Format.NO_VALUE. */
    public final int colorRange;
    /** A MediaFormat.COLOR_TRANSFER_ value, or Format.NO_VALUE. */
    public final int colorTransfer;
    /** HDR static info, or null. */
    @Nullable public final byte[] hdrStaticInfo;

    public ColorInfo(int colorSpace, int colorRange, int colorTransfer, @Nullable byte[] hdrStaticInfo) {
        this.colorSpace = colorSpace;
        this.colorRange = colorRange;
        this.colorTransfer = colorTransfer;
        this.hdrStaticInfo = hdrStaticInfo;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ColorInfo other = (ColorInfo) obj;
        return colorSpace == other.colorSpace && colorRange == other.colorRange
                && colorTransfer == other.colorTransfer && Arrays.equals(hdrStaticInfo, other.hdrStaticInfo);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + colorSpace;
        result = 31 * result + colorRange;
        result = 31 * result + colorTransfer;
        result = 31 * result + Arrays.hashCode(hdrStaticInfo);
        return result;
    }
}
