package p2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

// Stands in for Firebase's data collection setting (renamed by the app build): a is whether data
// collection is on by default, from the manifest's meta-data, else on.
public final class a_2 {

    public boolean a = true;

    public a_2(Context context) {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null && meta.containsKey("firebase_data_collection_default_enabled")) {
                a = meta.getBoolean("firebase_data_collection_default_enabled");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

}
