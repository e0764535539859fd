package app.packages;

import android.content.Context;

// Stands in for GMS Wrappers.packageManager: a context to look packages up with.
public final class PackageUtils {

    public final Context context;

    public PackageUtils(Context context) {
        this.context = context;
    }

    public static PackageUtils forContext(Context context) {
        return new PackageUtils(context);
    }

}
