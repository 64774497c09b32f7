/*
 * Holds one playback's analytics settings as public fields, plus two bundles for vendor options
 * and content metadata. Parcelable support writes the fields in a fixed order and reads them back
 * in that same order, so the value can cross process and state boundaries.
 */
package com.branovex.analytics;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes a playback for the analytics plug-ins: what is played, by whom, and vendor options.
 * Travels in intents and saved player state as a Parcelable.
 */
public class AnalyticsMeta implements Parcelable {

    /** Whether the analytics session is an analytics-only one. */
    public boolean analyticsOnly;
    /** The analytics account code. */
    public String accountCode;
    /**
     * The asset, content and viewer ids and the asset name start out null until the caller sets
     * them.
     */
    public String assetId;
    public String assetName;
    public String contentId;
    public String viewerId;
    /** Content duration in whole seconds, 0 when unknown. */
    public int durationSeconds;
    /**
     * Whether the content is live. Like the other booleans, it goes into the parcel as an int.
     */
    public boolean live;
    /** Initial bitrate in bit/s, 0 when none is set. */
    public int initialBitrate;
    /** Vendor options, e.g. a nested "EXTRA_CONVIVA_TOKEN" bundle. */
    public final Bundle extra;
    /** Content metadata, passed on as key/value pairs. */
    public final Bundle metadata;

    /**
     * Both bundles start out empty and are never replaced, because the fields are final. The
     * caller fills them in place.
     */
    public AnalyticsMeta(boolean analyticsOnly, String accountCode) {
        this.analyticsOnly = analyticsOnly;
        this.accountCode = accountCode;
        this.extra = new Bundle();
        this.metadata = new Bundle();
    }

    /**
     * The read order must match writeToParcel exactly, because a parcel has no field names.
     * Booleans come back as any non-zero int meaning true.
     */
    protected AnalyticsMeta(Parcel in) {
        analyticsOnly = in.readInt() != 0;
        accountCode = in.readString();
        assetId = in.readString();
        assetName = in.readString();
        contentId = in.readString();
        viewerId = in.readString();
        durationSeconds = in.readInt();
        live = in.readInt() != 0;
        initialBitrate = in.readInt();
        // The class's own loader is given so that Parcelable values held inside the bundles can be
        // recreated.
        extra = in.readBundle(AnalyticsMeta.class.getClassLoader());
        metadata = in.readBundle(AnalyticsMeta.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(analyticsOnly ? 1 : 0);
        dest.writeString(accountCode);
        dest.writeString(assetId);
        dest.writeString(assetName);
        dest.writeString(contentId);
        dest.writeString(viewerId);
        dest.writeInt(durationSeconds);
        dest.writeInt(live ? 1 : 0);
        dest.writeInt(initialBitrate);
        dest.writeBundle(extra);
        dest.writeBundle(metadata);
    }

    @Override
    public int describeContents() {
        // 0 because the object writes no file descriptors.
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<AnalyticsMeta> CREATOR = new Parcelable.Creator<AnalyticsMeta>() {
        @Override
        public AnalyticsMeta createFromParcel(Parcel in) {
            return new AnalyticsMeta(in);
        }

        @Override
        public AnalyticsMeta[] newArray(int size) {
            return new AnalyticsMeta[size];
        }
    };
}
