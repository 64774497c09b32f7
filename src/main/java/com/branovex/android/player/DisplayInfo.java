package com.branovex.android.player;

/**
 * Snapshot of the display state. equals lets MediaRouteCallback skip notifications when nothing
 * changed.
 */
public class DisplayInfo {
    /**
     * Is the playback displayed remotely?
     */
    public final boolean remote;

    /**
     * Do secure/protected displays exist.
     * <p>
     * Requirements for a display to being marked as secure are:
     * <pre>
     * <ul>
     * <li>DisplayFlags.FLAG_SECURE must be set</li>
     * <li>DisplayFlags.FLAG_SUPPORTS_PROTECTED_BUFFERS must be set</li>
     * </ul>
     * </pre>
     * </p>
     */
    public final boolean secure;
    /**
     * The total number of displays available.
     * <p>
     * This includes internal and external displays
     * </p>
     */
    public final int numberOfDisplays;
    /**
     * The amount of external and internal displays available for presenting content.
     */
    public final int numberOfPresentationDisplays;

    /**
     * Package-private, so instances come only from this package, for example buildDisplayInfo.
     */
    DisplayInfo(boolean remote, boolean secure, int numberOfDisplays, int numberOfPresentationDisplays) {
        this.remote = remote;
        this.secure = secure;
        this.numberOfDisplays = numberOfDisplays;
        this.numberOfPresentationDisplays = numberOfPresentationDisplays;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || DisplayInfo.class != o.getClass()) return false;

        DisplayInfo that = (DisplayInfo) o;

        if (remote != that.remote) return false;
        if (secure != that.secure) return false;
        if (numberOfDisplays != that.numberOfDisplays) return false;
        return numberOfPresentationDisplays == that.numberOfPresentationDisplays;
    }

    @Override
    public int hashCode() {
        // Consistent with equals. Example: remote true, secure false, 2 displays, 1 presentation
        // display gives ((1*31+0)*31+2)*31+1 = 29854.
        int result = (remote ? 1 : 0);
        result = 31 * result + (secure ? 1 : 0);
        result = 31 * result + numberOfDisplays;
        result = 31 * result + numberOfPresentationDisplays;
        return result;
    }

    @Override
    public String toString() {
        // numberOfDisplays is printed under the label numberOfTotalDisplays.
        return "DisplayInfo{" +
                "remote=" + remote +
                ", secure=" + secure +
                ", numberOfTotalDisplays=" + numberOfDisplays +
                ", numberOfPresentationDisplays=" + numberOfPresentationDisplays +
                '}';
    }
}
