/*
 * Runnable with two unrelated jobs chosen by constructor. Mode 0 shows a username availability
 * result in green or red and re-enables the button. Mode 1 records that proxy notifications were
 * set up. It then calls p_2.h with the notification manager when available is true, or p_2.q when
 * available is false and Google Play services is the current notification delegate.
 */
package app.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import i1.ParcelReader;
import tasks.ResultSource;

public final class UsernameVerifiedTask implements Runnable {
    public final int mode;
    public final Object first; public final boolean available; public final Object second;

    public UsernameVerifiedTask(Button button, TextView status, boolean available) { mode = 0; first = button; second = status; this.available = available; }

    public UsernameVerifiedTask(Context context, boolean available, ResultSource completionListener) { mode = 1; first = context; this.available = available; second = completionListener; }

    @Override public final void run() {
        switch (mode) {
        case 0: Button button = (Button) first; TextView status = (TextView) second; button.setEnabled(true); status.setText(available ? "Username is available." : "Username is already taken."); status.setTextColor(available ? Color.rgb(21,128,61) : Color.rgb(185,28,28)); break;
        // If the calling uid is not this app's own, it only logs and changes nothing; the finally
        // block completes the listener with null in every case, including when an exception is
        // thrown.
        default: Context context = (Context) first; ResultSource completionListener = (ResultSource) second; try { if (Binder.getCallingUid() != context.getApplicationInfo().uid) { Log.e("FirebaseMessaging", "error configuring notification delegate for package " + context.getPackageName()); } else { SharedPreferences.Editor editor = ParcelReader.getSharedPrefs(context).edit(); editor.putBoolean("proxy_notification_initialized", true); editor.apply(); NotificationManager manager = context.getSystemService(NotificationManager.class); if (available) { androidx.lifecycle.p_2.h(manager); } else if ("com.google.android.gms".equals(manager.getNotificationDelegate())) { androidx.lifecycle.p_2.q(manager); } } } finally { completionListener.trySetResult(null); } break;
        }
    }
}
