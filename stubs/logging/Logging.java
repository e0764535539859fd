package logging;

import android.util.Log;

// Stands in for datatransport's Logging (renamed by the app build): tags prefixed "TRuntime.".
public final class Logging {

    public static String tag(String name) {
        return "TRuntime." + name;
    }

    public static void debug(String name, String format, Object argument) {
        String tag = tag(name);
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(format, argument));
        }
    }

    public static void error(String name, String message, Throwable error) {
        String tag = tag(name);
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, message, error);
        }
    }

}
