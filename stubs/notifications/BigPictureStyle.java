package notifications;

import androidx.core.graphics.drawable.IconCompat;

// Stands in for NotificationCompat.BigPictureStyle (renamed by the app build): the picture, and the
// large icon shown when expanded once bigLargeIconSet.
public final class BigPictureStyle {

    public IconCompat picture;
    public IconCompat bigLargeIcon;
    public boolean bigLargeIconSet;

}
