package com.google.android.gms.internal.play_billing;

import java.util.Collections;
import java.util.List;

// Stands in for Play Billing's internal immutable-list helpers: d is the empty list, k copies one.
public final class u_2 {
    public static final r_2 d = new r_2();

    public static List k(List items) {
        return Collections.unmodifiableList(new java.util.ArrayList(items));
    }
}
