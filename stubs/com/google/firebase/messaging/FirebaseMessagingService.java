package com.google.firebase.messaging;

import android.app.Service;

// Stands in for Firebase Cloud Messaging's FirebaseMessagingService: the service push messages
// arrive in (used as its Context).
public abstract class FirebaseMessagingService extends Service {
}
