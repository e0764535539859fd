package q2;

import android.content.Intent;

// Stands in for Firebase Messaging's wake lock holder (renamed by the app build): b ends a wakeful
// intent.
public final class e0_2 {

    public static void b(Intent intent) {
        intent.putExtra("com.google.firebase.iid.WakeLockHolder.wakefulintent", false);
    }

}
