package androidx.activity;

// Stands in for an androidx.activity holder of one pending runnable (d), run once by c kind 1.
public final class l {

    public Runnable d;

}
