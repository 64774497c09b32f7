package com.branovex.android.analytics;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.branovex.utils.ObjectUtil;

/**
 * A Parcelable version of the {@link Bundle} class.
 */
public final class ParcelableBundle implements Parcelable {
    public final Bundle extras;

    public ParcelableBundle(Bundle bundle) {
        this.extras = bundle;
    }

    private ParcelableBundle(final Parcel in) {
        // Reads back the single bundle written by writeToParcel, using the app class loader
        // that loaded this class.
        this.extras = in.readBundle(ParcelableBundle.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ParcelableBundle that = (ParcelableBundle) o;
        // Equality depends only on bundle contents, as judged by ObjectUtil.bundlesEqual.
        return ObjectUtil.bundlesEqual(this.extras, that.extras);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the bundle is written, so the parcel constructor must read exactly one bundle.
        dest.writeBundle(this.extras);
    }

    public static final Parcelable.Creator<ParcelableBundle> CREATOR = new ParcelableBundleCreator();
}
