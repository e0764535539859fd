package i1;

import android.content.Context;
import android.content.SharedPreferences;

// Stands in for Firebase Messaging's proxy notification preferences (renamed by the app build).
public final class ParcelReader {

    public static SharedPreferences getSharedPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("com.google.firebase.messaging", 0);
    }

}
