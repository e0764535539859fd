package com.google.android.gms.internal.play_billing;

import java.util.Collections;
import java.util.List;

// Stands in for Play Billing's empty purchase list (g).
public final class y_2 {
    public static final List g = Collections.EMPTY_LIST;
}
