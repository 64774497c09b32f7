/*
 * Immutable pair of nullable strings that crosses process boundaries in a Parcel, written and read
 * primary first, then secondary.
 */
package com.branovex.android.player;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.util.Util;

public class StringPair implements Parcelable {
    public final String primaryValue;
    public final String secondaryValue;

    protected StringPair(Parcel in) {
        primaryValue = in.readString();
        secondaryValue = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor.
        dest.writeString(primaryValue);
        dest.writeString(secondaryValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StringPair> CREATOR = new StringPairCreator();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || StringPair.class != o.getClass()) return false;

        StringPair that = (StringPair) o;

        // Util.areEqual treats two nulls as equal, so pairs whose null parts line up compare
        // equal.
        if (!Util.areEqual(primaryValue, that.primaryValue)) return false;
        return Util.areEqual(secondaryValue, that.secondaryValue);
    }

    @Override
    public int hashCode() {
        // Null parts contribute 0, matching the null handling in equals; a pair of two nulls
        // hashes to 0.
        int result = 0;
        result = 31 * result + (primaryValue != null ? primaryValue.hashCode() : 0);
        result = 31 * result + (secondaryValue != null ? secondaryValue.hashCode() : 0);
        return result;
    }
}
