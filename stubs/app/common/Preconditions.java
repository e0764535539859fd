package app.common;

import java.util.Objects;

// Stands in for GMS Preconditions and Objects.equal.
public final class Preconditions {

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException("null reference");
        }
        return value;
    }

    public static boolean equal(Object first, Object second) {
        return Objects.equals(first, second);
    }

}
