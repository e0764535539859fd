package androidx.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

// Small shared helpers the app's code calls by short names.
public final class g_2 {

    public static void A(TextView view, String text, int red, int green, int blue) {
        view.setText(text);
        view.setTextColor(Color.rgb(red, green, blue));
    }

    /** The page name a tab has in the web app's /app?tab= parameter. */
    public static String d(int tab) {
        switch (tab) {
            case 1:
                return "posts";
            case 2:
                return "chat";
            case 3:
                return "friends";
            case 4:
                return "groups";
            default:
                return "settings";
        }
    }

    public static SharedPreferences.Editor i(SharedPreferences.Editor editor, String key1, String key2, String key3, String key4) {
        return editor.remove(key1).remove(key2).remove(key3).remove(key4);
    }

    public static LinearLayout j(Context context, int orientation) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        return layout;
    }

    public static String l(long value, String prefix) {
        return prefix + value;
    }

    public static String n(long value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String o(EditText input) {
        return input.getText().toString().trim();
    }

    public static String p(String text) {
        return text + text;
    }

    public static String q(String first, String second) {
        return first + second;
    }

    public static String r(String first, String second, String third) {
        return first + second + third;
    }

    public static String s(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static Map u(Map map) {
        return Collections.unmodifiableMap(new LinkedHashMap(map));
    }

    public static void w(int width, int height, float weight, LinearLayout parent, View child) {
        parent.addView(child, new LinearLayout.LayoutParams(width, height, weight));
    }

    public static void z(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
