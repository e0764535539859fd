package com.google.android.gms.internal.play_billing;

import java.util.ArrayList;

// Stands in for Play Billing's internal immutable list type.
public final class r_2 extends ArrayList<Object> {
}
