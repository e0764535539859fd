/*
 * Static one-line wrappers around framework calls for receivers, notification channels, vibration,
 * WebView settings and java.time formatting. Each method forwards to a single call with a fixed
 * channel id, permission or text. The messages channel id appears in the builder, creator and
 * getter, so a change must be made in all three.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.VibrationEffect;
import android.webkit.WebSettings;

import app.receiver.AppBroadcastReceiver;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public abstract class NotificationHelper {

    public static void registerReceiverCompat(Context context, AppBroadcastReceiver receiver,
            IntentFilter filter, int flags) {
        // flags pass straight through to the three-argument registerReceiver overload.
        context.registerReceiver(receiver, filter, flags);
    }

    public static NotificationChannel getAvailabilityChannel(NotificationManager service) {
        return service.getNotificationChannel("com.google.android.gms.availability");
    }

    public static Notification.Builder createMessageNotificationBuilder(android.content.Context context) {
        // Notifications built here go to the channel that createMessagesChannel creates.
        return new Notification.Builder(context, "echomind_messages");
    }

    public static NotificationChannel createMessagesChannel() {
        // Importance level 4 here, against 3 for the fallback channel.
        return new NotificationChannel("echomind_messages", "Messages and activity", 4);
    }

    public static NotificationChannel getMessagesChannel(NotificationManager service) {
        return service.getNotificationChannel("echomind_messages");
    }

    public static NotificationChannel createFallbackChannel(String value) {
        return new NotificationChannel("fcm_fallback_notification_channel", value, 3);
    }

    public static NotificationChannel getFallbackChannel(NotificationManager service) {
        return service.getNotificationChannel("fcm_fallback_notification_channel");
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Direct messages, group messages, comments, and social activity");
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    // Repeats the pattern from its first element until cancelled.
    public static VibrationEffect createVibrationEffect(long[] values) {
        return VibrationEffect.createWaveform(values, 0);
    }

    public static void registerPermissionReceiver(Context context, AppBroadcastReceiver receiver, IntentFilter filter,
            int flags) {
        // Only senders that hold the named permission can deliver to this receiver. A null handler
        // runs it on the main thread.
        context.registerReceiver(receiver, filter, "com.google.android.finsky.permission.PLAY_BILLING_LIBRARY_BROADCAST",
                null, flags);
    }

    public static void enableSafeBrowsing(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }

    public static String formatLocalDate(LocalDateTime value) {
        // Gives the date only, in year-month-day form; the time part is dropped.
        return value.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    public static OffsetDateTime toUtcDateTime(Instant value) {
        // The same instant, expressed at offset zero.
        return value.atOffset(ZoneOffset.UTC);
    }

}
