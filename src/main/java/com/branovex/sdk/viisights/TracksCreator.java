/*
 * Rebuilds ViisightsTracks through its Parcel constructor, which reads fields in the order
 * writeToParcel wrote them.
 */
package com.branovex.sdk.viisights;

import android.os.Parcel;
import android.os.Parcelable;

final class TracksCreator implements Parcelable.Creator<ViisightsTracks> {
  @Override
  public ViisightsTracks createFromParcel(Parcel source) {
    return new ViisightsTracks(source);
  }
  @Override
  public ViisightsTracks[] newArray(int size) {
    return new ViisightsTracks[size];
  }
}
