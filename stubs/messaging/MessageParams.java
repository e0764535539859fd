package messaging;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

// Stands in for Firebase Messaging's NotificationParams (renamed by the app build): the values of a
// push message's data, under "gcm.n." keys or their "gcm.notification." spelling.
public final class MessageParams {

    public final Bundle data;

    public MessageParams(Bundle data) {
        this.data = data;
    }

    public static String userFriendlyKey(String key) {
        return key.startsWith("gcm.n.") ? key.substring(6) : key;
    }

    public String getString(String key) {
        String value = data.getString(key);
        // The "gcm.notification." spelling is read whenever the value here is null, even for a
        // present key; Firebase Messaging falls back only when the key is absent.
        return value != null || !key.startsWith("gcm.n.") ? value : data.getString("gcm.notification." + key.substring(6));
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    public Integer getInteger(String key) {
        String value = getString(key);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            Log.w("NotificationParams", "Couldn't parse value of " + userFriendlyKey(key) + "(" + value + ") into an int");
            return null;
        }
    }

    public JSONArray getJsonArray(String key) {
        String value = getString(key);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            return new JSONArray(value);
        } catch (JSONException e) {
            Log.w("NotificationParams", "Malformed JSON for key " + userFriendlyKey(key) + ": " + value + ", falling back to default");
            return null;
        }
    }

    /** The text under key, else the string resource named by key + "_loc_key" with its "_loc_args". */
    public String getLocalizedString(Resources resources, String packageName, String key) {
        String value = getString(key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        String name = getString(key + "_loc_key");
        int id = TextUtils.isEmpty(name) ? 0 : resources.getIdentifier(name, "string", packageName);
        if (id == 0) {
            return null;
        }
        JSONArray args = getJsonArray(key + "_loc_args");
        if (args == null) {
            return resources.getString(id);
        }
        Object[] values = new Object[args.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = args.opt(i);
        }
        // A format with more placeholders than arguments throws here, unlike Firebase Messaging,
        // which catches that error and returns null.
        return resources.getString(id, values);
    }

    /** The analytics entries of the message ("google.c.a." keys and "from"). */
    public Bundle getAnalyticsData() {
        Bundle analytics = new Bundle();
        for (String key : data.keySet()) {
            if (key.startsWith("google.c.a.") || key.equals("from")) {
                analytics.putString(key, data.getString(key));
            }
        }
        return analytics;
    }

}
