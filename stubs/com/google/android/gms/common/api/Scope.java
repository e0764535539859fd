package com.google.android.gms.common.api;

// Stands in for GMS Scope: a versioned OAuth scope name.
public final class Scope {

    public final int version;
    public final String uri;

    public Scope(int version, String uri) {
        this.version = version;
        this.uri = uri;
    }

}
