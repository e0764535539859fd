package com.google.android.gms.common.api;

import android.os.Parcelable;

import parcel.ParcelReader;

// Stands in for GMS Status; only read past in a binder reply.
public final class Status {

    public static final Parcelable.Creator<Status> CREATOR = new ParcelReader.Skipping<>(Status::new, Status[]::new);

}
