package com.google.android.gms.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;
import safeparcel.SafeParcelWriter;
import successColor.AbstractSafeParcelable;

// Stands in for GMS DataHolder; no part of the app reads its rows, so it travels as an empty
// safe-parcel object.
public final class DataHolder extends AbstractSafeParcelable {

    public static final Parcelable.Creator<DataHolder> CREATOR = new ParcelReader.Skipping<>(DataHolder::new, DataHolder[]::new);

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel, 20293));
    }

}
