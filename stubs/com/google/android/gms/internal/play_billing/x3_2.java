package com.google.android.gms.internal.play_billing;

// Stands in for a Play Billing logging message: b() gives its serialized bytes.
public final class x3_2 {
    public final byte[] bytes;

    public x3_2(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] b() {
        return bytes.clone();
    }
}
