package app.reward;

import android.content.Intent;

// Stands in for Firebase Messaging's service intent handling (renamed by the app build).
public interface IntentHandlerService {

    void handleIntent(Intent intent);

}
