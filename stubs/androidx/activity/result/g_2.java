package androidx.activity.result;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import shared.LaunchOptions;

// Stands in for androidx ActivityResultRegistry: request codes by key (b), the keys launched and
// waiting for a result (d) and the results that came back with no one to take them (g).
public abstract class g_2 {

    public final HashMap<String, Integer> b = new HashMap<>();
    public final ArrayList<String> d = new ArrayList<>();
    public final Bundle g = new Bundle();

    /** Starts the launch for requestCode. */
    public abstract void b(int requestCode, Object contract, Object input, LaunchOptions options);

    /** Keeps the result of requestCode for its key; false when no key has that code. */
    public final boolean a(int requestCode, int resultCode, Intent data) {
        for (String key : b.keySet()) {
            if (b.get(key) == requestCode) {
                d.remove(key);
                Bundle result = new Bundle();
                result.putInt("resultCode", resultCode);
                result.putParcelable("data", data);
                g.putBundle(key, result);
                return true;
            }
        }
        return false;
    }

}
