package androidx.activity.result;

import android.content.Intent;
import android.content.IntentSender;

// Stands in for androidx IntentSenderRequest: what a launch for an IntentSender result starts.
public final class h_2 {

    public final IntentSender a;
    public final Intent b;
    public final int c;
    public final int d;

    public h_2(IntentSender a, Intent b, int c, int d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

}
