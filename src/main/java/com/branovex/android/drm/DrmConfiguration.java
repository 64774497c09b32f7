/*
 * Holds the immutable settings needed to play DRM-protected content and carries them across
 * processes as a Parcelable. The shorter constructors fill in defaults and all funnel into the
 * full constructor. That constructor lets DrmHelper pick the actual scheme, resolves the fallback
 * against it, and replaces a null options Bundle with an empty one. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them and stores the schemes as read, without
 * DrmHelper. equals compares every field, while hashCode leaves the options out.
 */
package com.branovex.android.drm;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.branovex.utils.ObjectUtil;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

/**
 * This class contains the DRM configuration required to play DRM protected content.
 */
@SuppressWarnings("WeakerAccess")
public class DrmConfiguration implements Parcelable {

    /**
     * The DRM scheme that should be used
     */
    public final DrmScheme drmScheme;
    /**
     * The license server URL
     */
    public final String url;

    /**
     * The four- and three-argument constructors fill this field from their token argument, which
     * they pass into this slot.
     */
    public final String licenseUrl;
    /**
     * The fallback DRM scheme
     */
    public final DrmScheme fallbackScheme;

    public final boolean enabled;

    /**
     * Additional DRM options, never null.
     */
    public final Bundle options;

    public final boolean secureDecode;

    public final boolean secureBuffer;
    /**
     * The playback start position in microseconds, or {@link C#TIME_UNSET} if not set.
     */
    public final long startPositionUs;

    public DrmConfiguration(String url, boolean enabled, DrmScheme drmScheme, DrmScheme fallbackScheme, String licenseUrl) {
        this(url, enabled, drmScheme, fallbackScheme, licenseUrl, new Bundle());
    }

    /**
     * Leaves secure decoding and secure buffers off and the start position unset, so
     * hasStartPosition returns false.
     */
    public DrmConfiguration(String url, boolean enabled, DrmScheme drmScheme, DrmScheme fallbackScheme, String licenseUrl, Bundle options) {
        this(url, enabled, drmScheme, fallbackScheme, licenseUrl, options, false, false, C.TIME_UNSET);
    }

    /**
     * The stored drmScheme is whatever DrmHelper.selectBestScheme returns for the argument, not
     * necessarily the argument itself, and the fallback is resolved against that stored scheme.
     */
    public DrmConfiguration(String url, boolean enabled, DrmScheme drmScheme, DrmScheme fallbackScheme, String licenseUrl, Bundle options, boolean secureDecode, boolean secureBuffer, long startPositionUs) {
        this.url = url;
        this.enabled = enabled;
        this.drmScheme = DrmHelper.selectBestScheme(drmScheme);
        this.fallbackScheme = DrmHelper.resolveScheme(this.drmScheme, fallbackScheme);
        this.licenseUrl = licenseUrl;
        this.options = options != null ? options : new Bundle();
        this.secureDecode = secureDecode;
        this.secureBuffer = secureBuffer;
        this.startPositionUs = startPositionUs;
    }

    /**
     * Creates a DrmConfiguration with no fallback DRM
     */
    public DrmConfiguration(String url, boolean enabled, DrmScheme drmScheme, String token) {
        this(url, enabled, drmScheme, null, token);
    }

    /**
     * Passes a null scheme, leaving the choice to DrmHelper.selectBestScheme.
     */
    public DrmConfiguration(String url, boolean enabled, String token) {
        this(url, enabled, null, token);
    }

    /**
     * Schemes travel as enum ordinals, so reordering the DrmScheme constants changes which scheme
     * an ordinal maps to. enabled comes back from a byte and the secure flags from ints, mirroring
     * writeToParcel.
     */
    protected DrmConfiguration(Parcel in) {
        url = in.readString();
        enabled = in.readByte() != 0;
        drmScheme = DrmScheme.values()[in.readInt()];
        fallbackScheme = DrmScheme.values()[in.readInt()];
        licenseUrl = in.readString();
        options = in.readBundle(getClass().getClassLoader());
        secureDecode = in.readInt() == 1;
        secureBuffer = in.readInt() == 1;
        startPositionUs = in.readLong();
    }

    /**
     * SOFTWARE is the default when DrmHelper has no level for the scheme.
     */
    public SecurityLevel getSecurityLevel() {
        SecurityLevel securityLevel = DrmHelper.getSecurityLevel(this.drmScheme);
        if (securityLevel == null) {
            securityLevel = SecurityLevel.SOFTWARE;
        }
        return securityLevel;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeInt(drmScheme.ordinal());
        dest.writeInt(fallbackScheme.ordinal());
        dest.writeString(licenseUrl);
        dest.writeBundle(options);
        dest.writeInt(secureDecode ? 1 : 0);
        dest.writeInt(secureBuffer ? 1 : 0);
        dest.writeLong(startPositionUs);
    }

    public boolean hasStartPosition() {
        return startPositionUs != C.TIME_UNSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Parcel to rebuild instances through the protected Parcel constructor.
     */
    public static final Creator<DrmConfiguration> CREATOR = new DrmConfigurationCreator();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DrmConfiguration that = (DrmConfiguration) o;

        // Compares every field. Options use ObjectUtil because Bundle does not override equals.
        return !(!Util.areEqual(url, that.url)
                || enabled != that.enabled
                || drmScheme != that.drmScheme
                || fallbackScheme != that.fallbackScheme
                || !Util.areEqual(licenseUrl, that.licenseUrl)
                || !ObjectUtil.bundlesEqual(options, that.options)
                || secureDecode != that.secureDecode
                || secureBuffer != that.secureBuffer
                || startPositionUs != that.startPositionUs);

    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order equals checks them, using the usual factor of 31; the
        // bare multiply keeps a slot where options would go.
        int result = 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (Boolean.valueOf(enabled).hashCode());
        result = 31 * result + (Integer.valueOf(drmScheme.ordinal()).hashCode());
        result = 31 * result + (Integer.valueOf(fallbackScheme.ordinal()).hashCode());
        result = 31 * result + (licenseUrl != null ? licenseUrl.hashCode() : 0);
        // Options are left out: Bundle has no content-based hashCode, matching equals would need one.
        result = 31 * result;
        result = 31 * result + (Boolean.valueOf(secureDecode).hashCode());
        result = 31 * result + (Boolean.valueOf(secureBuffer).hashCode());
        result = 31 * result + (Long.valueOf(startPositionUs).hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Shows only the scheme and the URL.
        final StringBuilder sb = new StringBuilder("DrmConfiguration {");
        sb.append("drm=").append(drmScheme);
        sb.append(", url='").append(url).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
