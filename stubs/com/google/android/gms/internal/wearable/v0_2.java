package com.google.android.gms.internal.wearable;

// Stands in for Firebase's DependencyException (renamed by the app build): a component asked for a
// dependency it did not declare.
public final class v0_2 extends IllegalArgumentException {

    public v0_2(String message) {
        super(message);
    }

}
