package util;

import android.os.Parcel;

import com.google.android.gms.internal.wearable.j_2;

// Stands in for two GMS helpers the app build folded under one name: a string joiner and the
// exception a binder stub throws for a call it does not implement.
public final class Joiner {

    public static String join(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static RuntimeException createException(Parcel parcel) {
        j_2.b(parcel);
        return new UnsupportedOperationException();
    }

}
