package com.google.android.gms.wearable;

import android.os.Parcelable;

import parcel.ParcelReader;

// Stands in for a GMS wearable list element; only read past.
public final class Term {

    public static final Parcelable.Creator<Term> CREATOR = new ParcelReader.Skipping<>(Term::new, Term[]::new);

}
