package app.receiver;

import android.content.BroadcastReceiver;

// Stands in for Play Billing's broadcast receiver type (not rebuilt here), which
// NotificationHelper's receiver registration helpers take.
public abstract class AppBroadcastReceiver extends BroadcastReceiver {
}
