/*
 * Holds one mutable Callback in a, which stays null until something assigns it.
 */
package androidx.activity;

import callbacks.Callback;

public final class k_2 {

    public Callback a;
}
