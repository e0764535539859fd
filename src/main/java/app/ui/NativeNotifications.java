/*
 * Posts notifications on a messages channel that is created only when it is missing. ensureChannel
 * does the lookup and creation, and both show here and LiveNotifier.show call it before notify, so
 * the channel always exists first. areEnabled reports whether posting can succeed at all. show
 * copies every data entry into a string extra on a tap intent for MainActivity.
 */
package app.ui;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import art.lazying.echomind.MainActivity;

import java.util.Map;

/** Android notifications on the "echomind_messages" channel; a tap opens MainActivity with the data. */
public final class NativeNotifications {

    public static boolean areEnabled(Context context) {
        // Both must hold: the app-level switch, and from API 33 on the runtime POST_NOTIFICATIONS
        // grant; below 33 that permission does not exist, so only the switch counts.
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    public static NotificationManager ensureChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creation runs only when the lookup returns null, so repeated calls build no second
        // channel.
        if (NotificationHelper.getMessagesChannel(manager) == null) {
            NotificationChannel channel = NotificationHelper.createMessagesChannel();
            NotificationHelper.setChannelDescription(channel);
            NotificationHelper.enableVibration(channel);
            manager.createNotificationChannel(channel);
        }
        return manager;
    }

    /** The data (tab, post_id, group_id...) goes to the tap intent as extras, read by DeepLink.fromMap. */
    public static void show(Context context, String title, String text, Map<String, String> data) {
        NotificationManager manager = ensureChannel(context);
        // SINGLE_TOP with CLEAR_TOP hands the extras to a running MainActivity through onNewIntent
        // instead of stacking a second copy.
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            open.putExtra(entry.getKey(), entry.getValue());
        }
        // Masking keeps the low 31 bits of the clock, so the id is never negative. Calls in
        // different milliseconds stack instead of replacing each other. The same id is the
        // PendingIntent request code, which with FLAG_UPDATE_CURRENT keeps each tap's extras
        // apart. Two calls in the same millisecond share an id, and the second replaces the first.
        int id = (int) (System.currentTimeMillis() & 0x7fffffff);
        manager.notify(id, NotificationHelper.createMessageNotificationBuilder(context).setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title).setContentText(text).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
    }
}
