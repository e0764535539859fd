package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

// Stands in for NotificationCompat.Builder (renamed by the app build): the fields set on it and on
// notification become a platform Notification in build().
public final class NotificationBuilder {

    public final Context context;
    public final String channelId;
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public int color;
    public boolean localOnly;
    public int priority;
    public int visibility;
    public int number;
    public boolean showWhen;
    private Bitmap largeIcon;
    private Notification.Style style;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        notification.when = System.currentTimeMillis();
    }

    public static CharSequence limitLength(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public void setLargeIcon(Bitmap icon) {
        largeIcon = icon;
    }

    public void setStyle(BigTextStyle text) {
        style = new Notification.BigTextStyle().bigText(text.bigText);
    }

    public void setStyle(BigPictureStyle picture) {
        Notification.BigPictureStyle platform = new Notification.BigPictureStyle().bigPicture(picture.picture == null ? null : (Bitmap) picture.picture.b);
        if (picture.bigLargeIconSet) {
            platform.bigLargeIcon(picture.bigLargeIcon == null ? null : (Bitmap) picture.bigLargeIcon.b);
        }
        style = platform;
    }

    public Notification build() {
        // Only FLAG_AUTO_CANCEL is copied from notification.flags to the platform builder in this
        // stub, so ongoing and only-alert-once flags are dropped; NotificationCompat carries them
        // over.
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setWhen(notification.when).setShowWhen(showWhen).setSmallIcon(notification.icon)
                .setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent)
                .setDeleteIntent(notification.deleteIntent).setTicker(notification.tickerText)
                .setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults)
                .setSound(notification.sound, notification.audioAttributes).setColor(color).setLocalOnly(localOnly)
                .setPriority(priority).setVisibility(visibility).setNumber(number).setLargeIcon(largeIcon).setStyle(style);
        return builder.build();
    }

}
