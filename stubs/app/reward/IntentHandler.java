package app.reward;

import android.content.Intent;

// Stands in for Firebase Messaging's intent handler (renamed by the app build).
public interface IntentHandler {

    void handle(Intent intent);

}
