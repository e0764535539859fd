/*
 * Static helpers that each wrap a single Android view or preferences call, or a string
 * concatenation, so callers need not repeat it. None of them keeps state; each works only on its
 * arguments.
 */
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

// Small shared helpers the app's code calls.
public final class SharedHelpers {

    /**
     * Color.rgb gives a fully opaque colour from the three components.
     */
    public static void setColoredText(TextView view, String text, int red, int green, int blue) {
        view.setText(text);
        view.setTextColor(Color.rgb(red, green, blue));
    }

    /** The page name a tab has in the web app's /app?tab= parameter. */
    public static String tabPageName(int tab) {
        // Tabs 1 to 4 map to their own pages. Any other value, including 0 or a negative number,
        // falls through to settings.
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

    /**
     * Each remove is only queued on the editor, which is returned for chaining. Nothing is written
     * until the caller applies or commits it.
     */
    public static SharedPreferences.Editor removeKeys(SharedPreferences.Editor editor, String key1, String key2, String key3, String key4) {
        return editor.remove(key1).remove(key2).remove(key3).remove(key4);
    }

    public static LinearLayout newLinearLayout(Context context, int orientation) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        return layout;
    }

    public static String withPrefix(long value, String prefix) {
        return prefix + value;
    }

    /**
     * For example, wrapNumber(42, "(", ")") gives "(42)".
     */
    public static String wrapNumber(long value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    /**
     * Leading and trailing whitespace is dropped, so a field holding only spaces yields an empty
     * string.
     */
    public static String trimmedText(EditText input) {
        return input.getText().toString().trim();
    }

    public static String doubled(String text) {
        return text + text;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    public static String appendAndBuild(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    /**
     * The LinkedHashMap copy keeps the source's iteration order, and later changes to the source
     * do not show through. The wrapper makes the copy read-only.
     */
    public static Map unmodifiableCopy(Map map) {
        return Collections.unmodifiableMap(new LinkedHashMap(map));
    }

    public static void addWeighted(int width, int height, float weight, LinearLayout parent, View child) {
        parent.addView(child, new LinearLayout.LayoutParams(width, height, weight));
    }

    /**
     * apply writes in the background and reports no failure, unlike commit.
     */
    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
