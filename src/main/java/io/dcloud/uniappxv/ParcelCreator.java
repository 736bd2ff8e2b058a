/*
 * Parcelable creator that rebuilds a ParcelableState from a Parcel through its constructor and
 * allocates ParcelableState arrays whose elements start as null.
 */
package io.dcloud.uniappxv;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreator implements Parcelable.Creator<ParcelableState> {
    @Override // android.os.Parcelable.Creator
    public ParcelableState createFromParcel(Parcel source) {
        return new ParcelableState(source);
    }

    @Override // android.os.Parcelable.Creator
    public ParcelableState[] newArray(int size) {
        return new ParcelableState[size];
    }
}
