package answerStreamer;

import android.content.Intent;

// Stands in for Firebase Messaging's CloudMessage: the intent a message arrived in.
public final class NotificationPayload {

    public final Intent intent;

    public NotificationPayload(Intent intent) {
        this.intent = intent;
    }

}
