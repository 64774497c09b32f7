/*
 * Holds connection and read timeouts in milliseconds for each kind of request, retry settings for
 * manifest and segment requests, and drain and DRM acquisition timeouts, all fixed at
 * construction. The public constructor fills in defaults, while the package-private Parcel
 * constructor restores an instance written by writeToParcel, so the two must read and write fields
 * in the same order. getConnectionTimeoutMs and getReadTimeoutMs choose a timeout from an integer
 * data type. equals and hashCode cover every field, so configurations with the same values act as
 * the same key.
 */
package com.branovex.android.network;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.util.Util;

/**
 * The configuration for the Networking stack
 */
public class NetworkConfiguration implements Parcelable {

    /**
     * The manifest connection timeout
     */
    public final int manifestConnectionTimeoutMs;

    /**
     * The manifest read timeout
     */
    public final int manifestReadTimeoutMs;

    /**
     * The segment connection timeout
     */
    public final int segmentsConnectionTimeoutMs;

    /**
     * The segment read timeout
     */
    public final int segmentsReadTimeoutMs;

    /**
     * The retry configuration for manifest requests
     */
    public final RetryConfiguration manifestRetryConfiguration;

    /**
     * The retry configuration for segment requests
     */
    public final RetryConfiguration segmentsRetryConfiguration;

    /**
     * The drain connection timeout
     */
    public final int drainConnectionTimeoutMs;

    /**
     * The DRM connection timeout
     */
    public final int drmConnectionTimeoutMs;

    /**
     * The DRM read timeout
     */
    public final int drmReadTimeoutMs;

    /**
     * The DRM acquisition timeout
     */
    public final int drmAcquisitionTimeoutMs;

    /**
     * The DASH Callback connection timeout
     */
    public final int dashCallbackConnectionTimeoutMs;

    /**
     * The DASH Callback read timeout
     */
    public final int dashCallbackReadTimeoutMs;

    /**
     * Default drain connection timeout used by new configurations
     */
    public static int defaultDrainTimeoutMs = 100;

    /**
     * Defaults are 8000 ms for the manifest, segment and DASH callback connection and read
     * timeouts, -1 for the three DRM timeouts, and the DEFAULT_RETRY instance for both retry
     * fields. The drain timeout is copied from defaultDrainTimeoutMs at construction time, so
     * changing that static later affects only configurations built afterwards.
     */
    public NetworkConfiguration() {
        this.manifestReadTimeoutMs = 8000;
        this.segmentsReadTimeoutMs = 8000;
        this.segmentsConnectionTimeoutMs = 8000;
        this.manifestConnectionTimeoutMs = 8000;
        this.manifestRetryConfiguration = RetryConfiguration.DEFAULT_RETRY;
        this.segmentsRetryConfiguration = manifestRetryConfiguration;
        this.drainConnectionTimeoutMs = defaultDrainTimeoutMs;
        this.drmConnectionTimeoutMs = -1;
        this.drmReadTimeoutMs = -1;
        this.drmAcquisitionTimeoutMs = -1;
        this.dashCallbackConnectionTimeoutMs = 8000;
        this.dashCallbackReadTimeoutMs = 8000;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: segment timeouts, manifest
     * timeouts, segment then manifest retry settings, then drain, the three DRM values and the two
     * DASH callback values. Changing the order, or adding a field on one side only, would shift
     * every later value.
     */
    NetworkConfiguration(Parcel parcel) {
        this.segmentsConnectionTimeoutMs = parcel.readInt();
        this.segmentsReadTimeoutMs = parcel.readInt();
        this.manifestConnectionTimeoutMs = parcel.readInt();
        this.manifestReadTimeoutMs = parcel.readInt();
        // Retry settings are restored with this class's class loader; a retry setting written as
        // null comes back as null, which equals and hashCode both tolerate.
        this.segmentsRetryConfiguration = parcel.readParcelable(NetworkConfiguration.class.getClassLoader());
        this.manifestRetryConfiguration = parcel.readParcelable(NetworkConfiguration.class.getClassLoader());
        this.drainConnectionTimeoutMs = parcel.readInt();
        this.drmConnectionTimeoutMs = parcel.readInt();
        this.drmReadTimeoutMs = parcel.readInt();
        this.drmAcquisitionTimeoutMs = parcel.readInt();
        this.dashCallbackConnectionTimeoutMs = parcel.readInt();
        this.dashCallbackReadTimeoutMs = parcel.readInt();
    }

    /**
     * Picks the connection timeout by data type: 0 gives the manifest value, 3 and 4 the DRM
     * value, 5 the DASH callback value, and any other value, including negatives, the segment
     * value. With the defaults, getConnectionTimeoutMs(3) returns -1 and getConnectionTimeoutMs(1)
     * returns 8000.
     */
    public int getConnectionTimeoutMs(int dataType) {
        switch (dataType) {
            case 0:
                return manifestConnectionTimeoutMs;
            case 3:
            case 4:
                return drmConnectionTimeoutMs;
            case 5:
                return dashCallbackConnectionTimeoutMs;
            default:
                return segmentsConnectionTimeoutMs;
        }
    }

    /**
     * Uses the same mapping as getConnectionTimeoutMs, applied to read timeouts. The drain and DRM
     * acquisition timeouts have no data-type lookup and are read from their fields directly.
     */
    public int getReadTimeoutMs(int dataType) {
        switch (dataType) {
            case 0:
                return manifestReadTimeoutMs;
            case 3:
            case 4:
                return drmReadTimeoutMs;
            case 5:
                return dashCallbackReadTimeoutMs;
            default:
                return segmentsReadTimeoutMs;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means a subclass instance never equals a NetworkConfiguration,
        // which keeps equals symmetric.
        if (o == null || NetworkConfiguration.class != o.getClass()) return false;
        NetworkConfiguration that = (NetworkConfiguration) o;
        return segmentsConnectionTimeoutMs == that.segmentsConnectionTimeoutMs
                && segmentsReadTimeoutMs == that.segmentsReadTimeoutMs
                && manifestConnectionTimeoutMs == that.manifestConnectionTimeoutMs
                && manifestReadTimeoutMs == that.manifestReadTimeoutMs
                && Util.areEqual(segmentsRetryConfiguration, that.segmentsRetryConfiguration)
                && Util.areEqual(manifestRetryConfiguration, that.manifestRetryConfiguration)
                && drainConnectionTimeoutMs == that.drainConnectionTimeoutMs
                && drmConnectionTimeoutMs == that.drmConnectionTimeoutMs
                && drmReadTimeoutMs == that.drmReadTimeoutMs
                && drmAcquisitionTimeoutMs == that.drmAcquisitionTimeoutMs
                && dashCallbackConnectionTimeoutMs == that.dashCallbackConnectionTimeoutMs
                && dashCallbackReadTimeoutMs == that.dashCallbackReadTimeoutMs;
    }

    @Override
    public int hashCode() {
        // Folds each field in the same order as equals using the multiplier 31, with a null retry
        // setting adding 0, so equal configurations hash alike. For int fields,
        // Integer.valueOf(x).hashCode() is x itself; with a first field of 8000, the first step
        // gives 31 * 0 + 8000 = 8000.
        int result = 0;
        result = 31 * result + Integer.valueOf(segmentsConnectionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(segmentsReadTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(manifestConnectionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(manifestReadTimeoutMs).hashCode();
        result = 31 * result + (segmentsRetryConfiguration != null ? segmentsRetryConfiguration.hashCode() : 0);
        result = 31 * result + (manifestRetryConfiguration != null ? manifestRetryConfiguration.hashCode() : 0);
        result = 31 * result + Integer.valueOf(drainConnectionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(drmConnectionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(drmReadTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(drmAcquisitionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(dashCallbackConnectionTimeoutMs).hashCode();
        result = 31 * result + Integer.valueOf(dashCallbackReadTimeoutMs).hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Lists every field in an order unrelated to the parcel order.
        return "NetworkConfiguration{" +
                "manifestConnectionTimeoutMs=" + manifestConnectionTimeoutMs +
                ", segmentsConnectionTimeoutMs=" + segmentsConnectionTimeoutMs +
                ", manifestReadTimeoutMs=" + manifestReadTimeoutMs +
                ", segmentsReadTimeoutMs=" + segmentsReadTimeoutMs +
                ", drainConnectionTimeoutMs=" + drainConnectionTimeoutMs +
                ", manifestRetryConfiguration=" + manifestRetryConfiguration +
                ", segmentsRetryConfiguration=" + segmentsRetryConfiguration +
                ", drmConnectionTimeoutMs=" + drmConnectionTimeoutMs +
                ", drmReadTimeoutMs=" + drmReadTimeoutMs +
                ", drmAcquisitionTimeoutMs=" + drmAcquisitionTimeoutMs +
                ", dashCallbackConnectionTimeoutMs=" + dashCallbackConnectionTimeoutMs +
                ", dashCallbackReadTimeoutMs=" + dashCallbackReadTimeoutMs +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.segmentsConnectionTimeoutMs);
        dest.writeInt(this.segmentsReadTimeoutMs);
        dest.writeInt(this.manifestConnectionTimeoutMs);
        dest.writeInt(this.manifestReadTimeoutMs);
        // Retry settings are written with flags 0, so RetryConfiguration.writeToParcel receives 0
        // whatever flags were passed in here.
        dest.writeParcelable(this.segmentsRetryConfiguration, 0);
        dest.writeParcelable(this.manifestRetryConfiguration, 0);
        dest.writeInt(this.drainConnectionTimeoutMs);
        dest.writeInt(this.drmConnectionTimeoutMs);
        dest.writeInt(this.drmReadTimeoutMs);
        dest.writeInt(this.drmAcquisitionTimeoutMs);
        dest.writeInt(this.dashCallbackConnectionTimeoutMs);
        dest.writeInt(this.dashCallbackReadTimeoutMs);
    }

    /**
     * CREATOR lets Parcel reads rebuild instances through the package-private Parcel constructor.
     */
    public static final Creator<NetworkConfiguration> CREATOR = new NetworkConfigurationCreator();
}
