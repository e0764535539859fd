package com.google.android.gms.internal.play_billing;

import android.util.Log;

// Stands in for Play Billing's internal logger.
public final class t_2 {
    public static void i(String tag, String message, Throwable error) {
        Log.w(tag, message, error);
    }
}
