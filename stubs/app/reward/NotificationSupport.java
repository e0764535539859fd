package app.reward;

import android.content.res.Resources;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

// Stands in for Firebase Messaging's notification helpers (renamed by the app build): request codes
// for pending intents, and whether an icon resource can be drawn.
public final class NotificationSupport {

    public static final AtomicInteger requestIds = new AtomicInteger((int) SystemClock.elapsedRealtime());

    public static boolean isValidIcon(Resources resources, int id) {
        try {
            return resources.getDrawable(id, null) != null;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

}
