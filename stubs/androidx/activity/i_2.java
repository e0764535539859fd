package androidx.activity;

import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.g_2;

import shared.LaunchOptions;

// Stands in for ComponentActivity's activity result registry: launches an IntentSender request from
// the activity; a failed send comes back as a cancelled result (h_2).
public final class i_2 extends g_2 {

    public final m_2 activity;

    public i_2(m_2 activity) {
        this.activity = activity;
    }

    @Override
    public void b(int requestCode, Object contract, Object input, LaunchOptions options) {
        androidx.activity.result.h_2 request = (androidx.activity.result.h_2) input;
        try {
            activity.startIntentSenderForResult(request.a, requestCode, request.b, request.c, request.d, 0, options == null ? null : options.bundle);
        } catch (IntentSender.SendIntentException e) {
            new Handler(Looper.getMainLooper()).post(new h_2(this, requestCode, e));
        }
    }

}
