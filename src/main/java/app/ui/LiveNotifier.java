package app.ui;

import android.app.NotificationManager;
import android.content.Context;

/** Keeps one notification with the latest EchoTalk caption, so a live call stays visible. */
public final class LiveNotifier {
    public static final int NOTIFICATION_ID = 41040;
    public final Context context;
    public String lastText = "";
    public long lastShownAt;

    public LiveNotifier(Context context) {
        this.context = context;
    }

    /** Trims the text and cuts it to at most max characters, ending a cut text with an ellipsis. */
    public static String clip(int max, String text) {
        String value = text == null ? "" : text.trim();
        return value.length() <= max ? value : value.substring(0, Math.max(0, max - 1)) + "\u2026";
    }

    public void show(String speaker, String text, String title, String state) {
        String body = clip(180, text);
        if (body.isEmpty()) {
            return;
        }
        NotificationManager manager = NativeNotifications.ensureChannel(context);
        manager.notify(NOTIFICATION_ID, NotificationHelper.createMessageNotificationBuilder(context)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentTitle(title)
                .setContentText(speaker + ": " + body).setSubText(state).setOnlyAlertOnce(true)
                .setOngoing(!"sent".equals(state)).build());
        lastText = body;
        lastShownAt = System.currentTimeMillis();
    }

    public void cancel() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
        lastText = "";
    }
}
