package notifications;

// Stands in for NotificationCompat.BigTextStyle (renamed by the app build).
public final class BigTextStyle {

    public CharSequence bigText;

}
