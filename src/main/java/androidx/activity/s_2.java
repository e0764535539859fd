package androidx.activity;

import android.app.Activity;
import android.window.OnBackInvokedCallback;

// A system back callback that hands the gesture to the activity held in b.
public final class s_2 implements OnBackInvokedCallback {
    public final int a;
    public final Object b;

    public s_2(int a, Object b) {
        this.a = a;
        this.b = b;
    }

    @Override // android.window.OnBackInvokedCallback
    public final void onBackInvoked() {
        ((Activity) this.b).onBackPressed();
    }
}
