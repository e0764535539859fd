package app.reward;

import android.content.Context;
import android.content.Intent;

import collections.StringMap;

import safeparcel.SafeParcelWriter;

import tasks.ApiResult;

// Stands in for Firebase Messaging's service connection: the requests waiting for a reply, and
// handing an intent to the messaging service (result -1 started, 404 no such service).
public final class MessagingBridge {

    public final StringMap pendingRequests = new StringMap();

    public static ApiResult bindService(Context context, Intent intent, boolean foreground) {
        return SafeParcelWriter.forValue((foreground ? context.startForegroundService(intent) : context.startService(intent)) == null ? 404 : -1);
    }

}
