/*
 * Turns a failed IntentSender launch into a result. run builds an intent that carries the
 * SendIntentException under the intent-sender request action and passes it to the launcher with
 * the stored request code and result code 0.
 */
package androidx.activity;

import android.content.Intent;
import android.content.IntentSender;

public final class h_2 implements Runnable {
    public final IntentSender.SendIntentException d;
    public final i_2 e;
    public final int c;

    public h_2(i_2 e, int c, IntentSender.SendIntentException d) {
        this.e = e;
        this.c = c;
        this.d = d;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Intent intent = new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", this.d);
        i_2 launcher = this.e;
        launcher.a(this.c, 0, intent);
    }
}
