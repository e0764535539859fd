package reward;

import android.content.Intent;

import tasks.ResultSource;

// Stands in for Firebase Messaging's bind request (renamed by the app build): an intent handed to
// the messaging service and the task completed when the service is done with it.
public final class IntentServiceTask {

    public final Intent intent;
    public final ResultSource completion = new ResultSource();

    public IntentServiceTask(Intent intent) {
        this.intent = intent;
    }

}
