package platform;

import android.os.Build;

// Stands in for GMS PlatformVersion: true from Android 8 (O) on.
public final class PlatformVersion {

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 26;
    }

}
