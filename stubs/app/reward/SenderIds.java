package app.reward;

import core.AppInstance;

// Stands in for Firebase Messaging's Metadata.getDefaultSenderId: the app's GCM sender id, else its
// project number taken from the app id ("1:<number>:android:...").
public final class SenderIds {

    public static String resolve(AppInstance app) {
        String senderId = app.options.gcmSenderId;
        if (senderId != null) {
            return senderId;
        }
        String appId = app.options.appId;
        if (!appId.startsWith("1:")) {
            return appId;
        }
        String[] parts = appId.split(":");
        return parts.length < 2 || parts[1].isEmpty() ? null : parts[1];
    }

}
